/*
 * Writes the content of one field from the current form's result set to the response. It reads
 * either from the row under the cursor or from a row chosen by a request parameter, then puts the
 * cursor back where it was.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

//------------------------------------------------------------------------------  
public class OpenimagestreamAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -427034567145609312L;

//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	requiresAuthentication = false;
	allowsExternalAccess = true;
	checkFormAuthorization = true;
	isCacheable = false;
	outputType = 1;
}
//--------------------------------------------------------------------------  
public OpenimagestreamAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {

	String field = getParameter(a.a(""));
	String linha = getParameter(a.a(""));

	ResultSet resultSet = data.getFormResultSet(form, request);
	
	// An empty row parameter streams from the current cursor row. Otherwise the zero-based row
	// number is shifted by one for JDBC's one-based absolute positioning, so row 0 becomes
	// position 1.
	if (linha.length() > 0)
	{
		Integer i = Integer.valueOf(linha) + 1;
		Integer pos = resultSet.getRow();
				
		if (pos == i)
			htmlInterface.writeStream(resultSet, field, response, servletContext);
		else {
			
			// The result set is kept for the form across requests, so after streaming the cursor
			// is moved back to its previous position.
			resultSet.absolute(i);
			htmlInterface.writeStream(resultSet, field, response, servletContext);
			resultSet.absolute(pos);
		}
	}	
	else
		htmlInterface.writeStream(resultSet, field, response, servletContext);
}
//--------------------------------------------------------------------------  
}
//------------------------------------------------------------------------------
