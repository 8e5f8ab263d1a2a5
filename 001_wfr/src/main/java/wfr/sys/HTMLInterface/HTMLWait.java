/*
 * Writes the client-side object for a wait element as one script line. The line holds the
 * component code, the class's simple name, the system, form and component codes, the position and
 * size, and then either the bound value or the description. designJsObject builds and prints that
 * line, then initializeComponent prints one more line keyed by the component code. The constructor
 * marks the element as not tabable.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLWait extends HTMLElement
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getWidth()
	{
		return component.getWidth();
	}

	@Override
	public void designJsObject() throws Exception
	{
		StringBuilder strWait = new StringBuilder();

		strWait.append( a.a("")).append(component.getCode()).append( a.a("")).append(getClass().getSimpleName()).append( a.a(""));
		strWait.append( component.getForm().getSystem().getCode() ).append( a.a(""));
		strWait.append( component.getForm().getCode() ).append( a.a(""));
		strWait.append( component.getCode() ).append( a.a(""));
		strWait.append( getX() + a.a("") );
		strWait.append( getY() + a.a("") );
		strWait.append( getWidth() + a.a("") );
		strWait.append( getHeight() + a.a("") );
		// Data-bound components show their bound value through getJsShowValue; the others show
		// their description.
		if ( component.isDBAware() )
		{
			strWait.append( this.getJsShowValue() + a.a("") );
		}
		else
		{
			strWait.append( getDescription() + a.a("") );
		}
		strWait.append( a.a("") );

		out.println( strWait );

		initializeComponent( out );
	}

	public HTMLWait( HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out )
			throws Exception
	{
		super( htmli, data, sys, component, rs, out );

		tabable = false;
	}

	public void initializeComponent( PrintWriter out )
	{
		out.println( a.a("") + component.getCode()
					 + a.a("") );
	}

}
