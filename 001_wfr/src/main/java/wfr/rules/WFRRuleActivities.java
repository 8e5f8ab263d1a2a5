/*
 * Static rule activities with a common argument list (manager, connection, client, form data,
 * inputs) that forward to the WFRRuleClient's progress bar and message methods. Only input[0] is
 * read, so calling one without inputs throws ArrayIndexOutOfBoundsException. The manager,
 * connection and form data arguments are not used.
 */
package wfr.rules;

import wfr.database.DBConnection;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;

public class WFRRuleActivities {
	public static Variant ActIncProgressBar(WFRRuleManager a_Manager, DBConnection a_Connection, WFRRuleClient data, WFRFormData a_FormData, Variant... input) throws Exception {
		// The client rounds the double to the nearest whole number before sending it, e.g. 2.5
		// becomes 3.
		data.incProgressBar(input[0].getDouble());
		return Variant.VARIANT_NULL;
	}
	
	public static Variant ActErrorMessage(WFRRuleManager a_Manager, DBConnection a_Connection, WFRRuleClient data, WFRFormData a_FormData, Variant... input) throws Exception {
		// Never returns: the message ends the rule as a WFRRuleException.
		throw new WFRRuleException(input[0].getString());
	}
	
	public static Variant ActWarningMessage(WFRRuleManager a_Manager, DBConnection a_Connection, WFRRuleClient data, WFRFormData a_FormData, Variant... input) throws Exception {
		data.showWarning(input[0].getString());
		return Variant.VARIANT_NULL;
	}
	
	/**
	 * Takes no inputs, unlike the other activities.
	 */
	public static Variant ActCloseProgressBar(WFRRuleManager a_Manager, DBConnection a_Connection, WFRRuleClient data, WFRFormData a_FormData) throws Exception {		
		data.closeProgressBar();
		return Variant.VARIANT_NULL;
	}
	
	public static Variant ActShowProgressBar(WFRRuleManager a_Manager, DBConnection a_Connection, WFRRuleClient data, WFRFormData a_FormData, Variant... input) throws Exception {
		data.showProgressBar(input[0].getString());
		return Variant.VARIANT_NULL;
	}
	
	public static Variant ActSetTextProgressBar(WFRRuleManager a_Manager, DBConnection a_Connection, WFRRuleClient data, WFRFormData a_FormData, Variant... input) throws Exception {
		data.setTextProgressBar(input[0].getString());
		return Variant.VARIANT_NULL;
	}	
}
