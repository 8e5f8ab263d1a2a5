/*
 * Issues random GUID request ids and maps each one to a file name, kept in one static HashMap that
 * every caller shares.
 */
package wfr.sys.HTMLInterface;

import java.util.HashMap;

import wfr.util.RandomGUID;

public class HTMLDownload {

	private static HashMap<String, String> requests;
	
	public HTMLDownload()
	{
	}
	
	public static String createRequest(String fileName)
	{
		String requestId = new RandomGUID().toString();
		
		requests.put(requestId, fileName);
		
		return requestId;
	}
	
	public static String getRequest(String id)
	{
		return requests.get(id);
	}	
	
	static
	{
		requests = new HashMap<String, String>();
	}
	
}
