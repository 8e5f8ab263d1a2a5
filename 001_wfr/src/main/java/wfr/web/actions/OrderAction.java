/*
 * Toggles column sorting on a grid. The interface keeps one WFRGridOrder per grid and form,
 * holding each sorted field with a flag, plus the order in which fields were added. From this the
 * action rebuilds an order clause and re-sorts the form's result set. It stores the sorted set
 * back with the form's filter and link criteria, then writes a response naming the grid, form and
 * field.
 */
package wfr.web.actions;

import java.net.URLEncoder;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.database.CachedResultSet;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Settings;
import wfr.web.Action;

//------------------------------------------------------------------------------
public class OrderAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = 8416984207923968951L;

//--------------------------------------------------------------------------  
public OrderAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {

	String field = getParameter(a.a(""));
	String grade = getParameter(a.a(""));

	// The map key joins a fixed prefix, the grid name and the form code, so each grid of each form
	// keeps its own sort state across requests.
	HTMLInterface.WFRGridOrder gradeOrder = htmlInterface.getOrders().get(a.a("") + grade + form);
	if (gradeOrder == null)
	{
		gradeOrder = htmlInterface.new WFRGridOrder();
		htmlInterface.getOrders().put(a.a("") + grade + form, gradeOrder);
	}
	
	String order = "";
	// One fixed field value clears all sorting instead of toggling a single field.
	if (!field.equalsIgnoreCase(a.a("")))
	{
		// A field not yet in the map is added with an empty flag. A field whose flag is empty
		// receives the fixed flag. A field with a non-empty flag is removed from both the map and
		// the order list.
		if (gradeOrder.fields.containsKey(field))
		{
			String value = (String) gradeOrder.fields.get(field);

			if (value.length() == 0)
			{
				gradeOrder.fields.remove(field);
				gradeOrder.fields.put(field, a.a(""));
			}
			else
			{
				gradeOrder.fields.remove(field);
				gradeOrder.order.remove(field);
			}
		}
		else
		{
			gradeOrder.fields.put(field, "");
			gradeOrder.order.add(field);	
		}
		
		// Fields are joined in the order they were added, with a separator between them. Each
		// field is followed by a suffix when its flag is non-empty.
		for (int i = 0; i < gradeOrder.order.size(); i++) 
		{
			if (order.length() > 0) 
				order += a.a("");

			String value = (String) gradeOrder.fields.get(gradeOrder.order.get(i));
			order += gradeOrder.order.get(i);
			if (value.length() > 0) 
				order += a.a("");
		}
	}
	else
	{
		gradeOrder.fields.clear();
		gradeOrder.order.clear();
	}


	// The cast requires the stored form result set to be a CachedResultSet.
	CachedResultSet resultSet = (CachedResultSet)data.getFormResultSet(form, request);
	ResultSet aux = data.order(resultSet, order);
	
	// The filter and link criteria are captured before the sorted result set is stored and set
	// again right afterwards, keeping them paired with the new set.
	Criteria filtros = data.getFormFilter(form);
	Criteria filtrosRelacionamento = data.getFormLink(form);
	
	data.setFormResultSet(form, aux);
	data.setFormFilter(form, filtros);
	data.setFormLink(form, filtrosRelacionamento);
	
	out.println("");
	out.println(a.a(""));
	// The grid name and field are URL-encoded in the configured charset; the form code is inserted
	// as is.
	out.println(a.a("") + URLEncoder.encode(grade, Settings.CHARSET) + a.a("") +  form + a.a("") +  URLEncoder.encode(field, Settings.CHARSET) + a.a(""));
	out.println(a.a(""));
	out.println("");
}
//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	requiresAuthentication = false;
	checkFormAuthorization = true;
	allowsExternalAccess = true;
}
//--------------------------------------------------------------------------  
}
//------------------------------------------------------------------------------
