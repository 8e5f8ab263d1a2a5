/*
 * Logs a user on from a fingerprint reading. The reading comes from a request parameter, and the
 * system's digital capture service turns it into a numeric code. Codes -1 and -2 are reported as
 * an unregistered fingerprint and an unreachable fingerprint server. A positive code is looked up
 * with a prepared query, and the matching row is passed to the interface's logon. Each handled
 * outcome is written as script blocks into the response, followed by one more script block once
 * the try block completes or its exception has been handled.
 */
package wfr.web.actions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.web.Action;

//------------------------------------------------------------------------------
public class LogondigitalcaptureAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = 4287594881031481148L;

//--------------------------------------------------------------------------
public LogondigitalcaptureAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------
@Override
protected void execute() throws Exception {

	String fingerprint = getParameter(a.a(""));

	// A non-empty data connection name means the WFRData is built on that connection right away.
	// Otherwise a default WFRData is opened later, and only when the fingerprint resolves to a
	// positive code.
	boolean generalData = dataConnection != null && dataConnection.length() > 0;
	if (generalData)
		data = new WFRData(system, htmlInterface, dataConnection);

	// Codes -1 and -2 are handled as errors below. Zero or any other negative code matches no
	// branch, so only the closing script block is written.
	int code = system.getDigitalCapture().query(fingerprint);
	PreparedStatement ps = null;
	ResultSet rs = null;
	
	try {
		if (code == -1)
		{
			// Tratando usuário não cadastrado.
			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			out.println(a.a("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
			out.println("</script>");
		}
		else if (code == -2)
		{
			// Tratando server não encontrado.
			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			out.println(a.a("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
			out.println("</script>");
		}
		else if (code > 0)
		{
			// Without a named connection, any existing data object is closed with the session
			// before a default one replaces it, so the query runs on that new object.
			if (!generalData) {
				
				if (data != null) {
					data.close(session);
				}
				data = new WFRData(system, htmlInterface);
			}
	    	
	    	ps = data.connection().getConnection().prepareStatement(a.a(""));
	    	// The positive code from the fingerprint service is the only bound parameter. No
	    	// matching row means the code maps to nobody, and that is reported the same way as an
	    	// unregistered fingerprint.
	    	ps.setInt(1, code);
			rs = ps.executeQuery();
			if (rs.next()) {
				
				// The string read from the matching row is the first argument to logonSys,
				// together with the literal "SYSTEM" and the connection name; the response
				// argument is null here.
				htmlInterface.logonSys(out, rs.getString(a.a("")), "SYSTEM", dataConnection, request, null, false, false);
				out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
				out.println
				(	a.a("") + system.getCode() + a.a("")
				);
				out.println("</script>");
			}
			else
			{
				// Tratando usuário não cadastrado.
				out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
				out.println(a.a("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
				out.println("</script>");
			}
			
			// The data object built at the start for the named connection is closed here, on the
			// path where the query ran.
			if (generalData) {
				data.close();
			}
		}
	}
	catch (Exception ex) {
		
		// On any failure, the data object, if one exists, is closed with the session before the
		// error is written as a script.
		if (data != null) {
			data.close(session);
		}

		out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
		out.println(a.a("") + Functions.getInteractionErrorMessage(ex, resources));
		out.println("</script>");
	}
	finally
	{
		// The statement and result set are released whether or not the query ran; both are still
		// null when the code was not positive.
		DBConnection.close(ps);
		DBConnection.close(rs);
	}	

	out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
	out.println
	(	a.a("") 
	);
	out.println("</script>");
}
//--------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
