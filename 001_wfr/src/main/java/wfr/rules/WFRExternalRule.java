/*
 * Runs a named rule of the system whose code is in the system field, called from Java code outside
 * a rule, inside its own data session and transaction.
 */
package wfr.rules;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import wfr.com.WFRSystem;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;

public class WFRExternalRule {
	public String system = "STR";
	protected String password;
	protected String user = "master";
	
	/**
	 * Each argument is wrapped in a new Variant. The rule's client writes to an in-memory writer
	 * that is never read and takes its request from HTMLInterface.CURRENT_REQUEST. The rule runs
	 * between startTransactionIfNecessary and commitTransaction; any exception rolls back and is
	 * rethrown unchanged. The WFRData is closed in every case once it has been created.
	 */
	protected Variant callRule(String name, Object... parameters) throws Exception {  //calls a WFR rule and return value
		Variant input[];
		int i;
		Variant result = Variant.VARIANT_NULL;
		WFRSystem sys;
		PrintWriter out;
		WFRData data = null;
		WFRRule rule;
		WFRRuleClient client;
		
		input = new Variant[parameters.length];
		for (i = 0; i < parameters.length; i++) 
			input[i] = new Variant(parameters[i]);
		
		try {
			sys = WFRLoader.getWFR(system).getSystem();
			out = new PrintWriter(new CharArrayWriter());
			data = new WFRData(sys);
			client = new WFRRuleClient(sys, data, out, HTMLInterface.CURRENT_REQUEST.get());
			rule = sys.getRuleManager().getRuleClass(name, client, data.connection(), new WFRFormData(), false);
			
			try {
				data.connection().startTransactionIfNecessary();
				result = rule.start(input);
				data.connection().commitTransaction();
			}
			catch (Exception e) {
				data.connection().rollbackTransaction();
				throw e; //throws exception upward
			}
		}
		finally {			
			if (data != null) data.close();
		}
		
		return result;
	}

	public WFRExternalRule() {
		password = "1";		
	}
}
