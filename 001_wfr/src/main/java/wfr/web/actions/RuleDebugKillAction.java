/*
 * Stops a running rule for a logged-in user. The rule id comes from an integer parameter, the rule
 * manager supplies the running rule, and stop is called on it. A confirmation naming the id is
 * then printed as a JavaScript string.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class RuleDebugKillAction extends Action{
	private static final long serialVersionUID = -4950552147731566908L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=true;
		isInnerPrintWriter=true;
	}

	public RuleDebugKillAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		int ruleId=getIntegerParameter(Texts.get(""));
		system.getRuleManager().getRunningRule(ruleId).stop();
		// The rule id is passed as a message argument so the confirmation names the stopped rule.
		out.println(Texts.get("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_RULE_STOP_COMMAND,ruleId))+Texts.get(""));
	}
}
