/*
 * A form with no component list, no form properties and no log updates; its constructor sets the
 * system, code, code string and resources directly instead of loading them.
 */
package wfr.com;

import java.util.List;

import wfr.database.DBConnection;

public class WFRCustomForm extends WFRForm
{
	private static final long serialVersionUID = 5031870524615146789L;

	@Override
	protected List<WFRComponent> createComponentsList() throws Exception
	{
		return null;
	}

	@Override
	protected WebrunProperties createFormProperties() throws Exception
	{
		return null;
	}

	@Override
	public void updateLog(boolean insert, DBConnection connection) throws Exception
	{
	}

	public WFRCustomForm(WFRSystem sys, int code) throws Exception
	{
		this.sys = sys;
		this.code = code;
		this.codeStr = String.valueOf(code);
		resources = sys.getResources();
	}
}
