/*
 * For each subconnection, creates a new file named by a random GUID, writes it from the
 * subconnection's properties through WFREFile, attaches it to that connection and records its
 * path, so deleteSubconnectionsFile can remove it later. The request variant builds download URLs
 * that are encoded one entry at a time, and the no-argument variant lists raw file paths. Both
 * need a WFRData; without one no files are made and downloadURL is empty.
 */
package wfr.com;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;

public class ReportSubconnectionMemoryData extends ReportSubconnectionData{

	/**
	 * Starts as an immutable empty list and is replaced on each execute, so paths from an earlier
	 * call are no longer tracked.
	 */
	private List<String> subconnections;
	
	private WFRData data;

	@Override
	public void execute(HttpServletRequest request) throws Exception{
		StringBuilder sb = new StringBuilder();
		List subconnectionsName = system.getSubConnectionsName();
		if(subconnectionsName != null && !subconnectionsName.isEmpty()){

			String jsession = "";
			//gets the jsessionid to pass to the subconnection file download.
			String sessionid;
			if((sessionid = Functions.getSessionID(request)).length() > 0){
				jsession = a.a("") + sessionid;
			}
			
			// A list sized to the number of names is created before the data check, so with no
			// data it stays empty.
			subconnections = new ArrayList<String>(subconnectionsName.size());
			String subconnFilePath = Functions.getMemoryReportSubconnectionFolder(system);			
			if(data != null){
				if(request == null){
					request = HTMLInterface.CURRENT_REQUEST.get();
				}
				
				String baseUrl = Functions.getURL(request);
				//creating a string with the following format:
				//{subconnectionname}{idhashfile}{separator}{subconnectionname}{idhashfile}
				for (Iterator it = subconnectionsName.iterator(); it.hasNext();) {
					
					String subconnname = (String) it.next();
					if(sb.length() > 0){
						sb.append(a.a(""));
					}
					
					//creating file will have the guid name assigned
					//it will compose the subconnFilePath + GUID 
					String guidName = RandomGUID.newGUID() + a.a("");
					String filename = subconnFilePath + a.a("") + guidName; 
					DBConnection conn = data.connection().getSubconnection(subconnname);
					
					WFREFile wfreFile = new WFREFile(system,conn.getProperties());
					// The file is written before it is attached to the connection and recorded for
					// deletion.
					wfreFile.saveNewWFREFile(subconnFilePath,guidName);
					
					conn.setWfreFile(wfreFile);
					
					subconnections.add(filename);
					
					String tmpDownloadUrl = Functions.adjustReportDir(baseUrl + a.a("") +
							HTMLDownload.createRequest(filename) + a.a("") +
							Functions.hashCode(filename) + a.a("") +
							subconnname) + jsession;
					// Unlike the base class, each URL is encoded separately while the separators
					// between entries stay raw.
					String encodedDownloadUrl = URLEncoder.encode(tmpDownloadUrl, Settings.CHARSET);
					
					// Appending "" adds nothing, so the encoded URL follows the name directly.
					sb.append(subconnname).append("").append(encodedDownloadUrl);
				}
			}
			
		}
		
		downloadURL = sb.toString();
	}	
	
	/**
	 * Same file creation as the request variant, but the string pairs each name with the plain
	 * file path and includes no session ID.
	 */
	public void execute()throws Exception{
		StringBuilder sb = new StringBuilder();
		List subconnectionsName = system.getSubConnectionsName();
		if(subconnectionsName != null && !subconnectionsName.isEmpty()){			
			String subconnFilePath = Functions.getMemoryReportSubconnectionFolder(system);			
			subconnections = new ArrayList<String>(subconnectionsName.size());
			if(data != null){
				for (Iterator it = subconnectionsName.iterator(); it.hasNext();) {
					
					String subconnname = (String) it.next();
					if(sb.length() > 0){
						sb.append(a.a(""));
					}
					
					//creating file will have the guid name assigned
					//it will compose the subconnFilePath + GUID 
					String guidName = RandomGUID.newGUID() + a.a("");
					String filename = subconnFilePath + a.a("") + guidName; 
					DBConnection conn = data.connection().getSubconnection(subconnname);
					
					WFREFile wfreFile = new WFREFile(system,conn.getProperties());
					wfreFile.saveNewWFREFile(subconnFilePath,guidName);
					
					conn.setWfreFile(wfreFile);
					
					subconnections.add(filename);
					
					sb.append(subconnname).append("").append(filename);
				}
			}
			
		}
		
		downloadURL = sb.toString();
		
	}

	/**
	 * Returns the live list, so callers see the paths of the latest execute.
	 */
	@Override
	public List<String> getSubconnections() {
		return subconnections;
	}	
	
	ReportSubconnectionMemoryData(WFRSystem sys, WFRData data){
		super(sys);		
		this.data = data;
		subconnections = Collections.emptyList();		
	}
	
	/**
	 * Deletes each recorded path and ignores the result; before any execute the list is empty and
	 * nothing is deleted.
	 */
	@Override
	public void deleteSubconnectionsFile() {
		
		File file;
		for (Iterator it = getSubconnections().iterator(); it.hasNext();) {
			file = new File((String) it.next());
			file.delete();
		}
	}
	
	
	
}
