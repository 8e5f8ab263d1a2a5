/*
 * Builds a single URL-encoded string that maps each subconnection name of the system to a download
 * URL for that subconnection's file in the memory report folder, and keeps it for getDownloadURL.
 * Entries are joined by a separator and each carries the session ID when there is one. This base
 * version creates no files, so getSubconnections is empty and deleteSubconnectionsFile does
 * nothing.
 */
package wfr.com;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ReportSubconnectionData{
	
	protected WFRSystem system;
	
	protected String downloadURL;
	
	public void execute(HttpServletRequest request) throws Exception{
		
		StringBuilder sb = new StringBuilder();
		List subconnectionsName = system.getSubConnectionsName();
		if(subconnectionsName != null && !subconnectionsName.isEmpty()){
			
			String jsession = "";
			//gets the jsessionid to pass to the subconnection file download.
			String sessionid;
			// When a session ID exists, a suffix holding it is appended to every entry so the
			// download stays in the same session.
			if((sessionid = Functions.getSessionID(request)).length() > 0){
				jsession = a.a("") + sessionid;
			}
			
			String subconnFilePath = Functions
					.getMemoryReportSubconnectionFolder(system);	
			
			//getting URL information.
			String baseUrl;
			// Falls back to the request bound to the current thread when none is passed.
			if(request == null){
				request = HTMLInterface.CURRENT_REQUEST.get();
			}
			
			baseUrl = Functions.getURL(request);
					
			//creating a string with the following format:
			//{subconnectionname}={urlparameterfilenamebyhashcode}{separator}{subconnectionname}={urlparameterfilenamebyhashcode}
			for (Iterator it = subconnectionsName.iterator(); it.hasNext();) {
				
				String subconnname = (String) it.next();
				if(sb.length() > 0){
					sb.append(a.a(""));
				}
				
				String wfreFileName = subconnFilePath + a.a("") + subconnname + a.a("");
				
				// Each entry is the name, '=', and a URL made from the base URL, a download
				// request for the file path, the path's hash and the name again.
				sb.append(subconnname).append('=').	//subconnection name			
					append(Functions.adjustReportDir(			
					baseUrl + a.a("") + HTMLDownload.createRequest(wfreFileName) + 
					a.a("") + Functions.hashCode(wfreFileName) + a.a("") + subconnname)).append(jsession);
				
			}
		}
		
		// The whole string is encoded once; with no subconnections it is empty.
		downloadURL = URLEncoder.encode(sb.toString(),Settings.CHARSET);
	}

	public List<String> getSubconnections() {
		return Collections.emptyList();
	}
	
	public String getDownloadURL(){
		return downloadURL;
	}
	
	public void deleteSubconnectionsFile(){
		//no files to delete in this implementation.
	}

	ReportSubconnectionData(HTMLInterface htmlInterface){
		this(htmlInterface.getSystem());
	}
	
	ReportSubconnectionData(WFRSystem sys){
		this.system = sys;
		
	}
}
