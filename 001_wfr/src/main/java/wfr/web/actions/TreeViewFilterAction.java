/*
 * Filters a tree-view component of the current form by a value taken from the request. The form
 * definition, the component named in a request parameter and the form's current result set are
 * gathered first. They are then handed to an HTMLTreeview, which writes its filtered output to
 * this action's writer.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLTreeview;
import wfr.web.Action;

public class TreeViewFilterAction extends Action {

	private static final long serialVersionUID = -194483397959528697L;
	
	@Override
	protected void beforeExecute() throws Exception {
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}
	
	public TreeViewFilterAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}		

	@Override
	protected void execute() throws Exception {
		final WFRForm wfrForm = this.system.getForm(this.form, this.htmlInterface.getData().connection());
		final WFRComponent component = wfrForm.getComponent(this.getParameter(a.a("")));
		final ResultSet result = this.data.getFormResultSet(this.form, request);
		final String filterValue = this.getParameter(a.a(""));
		final HTMLTreeview treeView = new HTMLTreeview(this.htmlInterface,this.data,this.system,component,result,this.out);
		// Request and response are attached before filter runs, so the filter call has them
		// available.
		treeView.setHttpServletRequest(this.request);
		treeView.setHttpServletResponse(this.response);
		treeView.filter(filterValue);
	}
}
