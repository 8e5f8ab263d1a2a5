/*
 * Opens a report by name, for callers with or without a login. A data connection is opened only
 * when the report is not loaded yet or says it needs one. Anonymous callers may open only reports
 * named in a configuration list or among the system's external reports, while logged-in callers go
 * through checkAccess. HTMLReport renders the result, and the finally block always releases the
 * connection for sessions without a login.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.com.WFRReport;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLReport;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class ReportOpenExternalAction extends Action {
	private static final long serialVersionUID = -5801715475043664777L;

	public ReportOpenExternalAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		final String name=getParameter(Texts.get(""));
		try{		
			DBConnection connection=null;
			// When the report is already loaded, connection stays null and getReport is called
			// without a connection.
			if(!system.reportIsLoaded(name)){
				htmlInterface.connect(dataConnection);
				connection=htmlInterface.getData().connection();
			}
			WFRReport report=system.getReport(name,connection);

			if(report.needsConnection()) htmlInterface.connect(dataConnection);
			if((htmlInterface.getUser()==null)||(htmlInterface.getUser().trim().length()==0)){
				if((WFRConfig.config().getList(Texts.get(""),Texts.get("")).indexOf(name)==-1)&&(system.getExternalReports().indexOf(report.getName())==-1)) throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT,report.getName());
			}else htmlInterface.checkAccess(true);
			new HTMLReport(htmlInterface,htmlInterface.getData(),report,out).openReport(request,response);
		}finally{htmlInterface.disconnectIfNotLogged();}
	}
}
