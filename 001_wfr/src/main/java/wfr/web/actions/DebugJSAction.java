/*
 * Serves step debugging of client-side rules through the session's DebugManager, choosing among
 * three actions by a request parameter. The first builds a WFRJSRule from a request parameter,
 * binds inputs from a JSON parameter, links an optional parent running rule, executes it, and
 * writes its RID with the breakpoints and status. The second finds that running rule by id,
 * reloads inputs and variables from JSON, calls debug, and writes either the error message or the
 * variables that changed. The third ends the running rule's execution.
 */
package wfr.web.actions;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.WebrunException;
import wfr.rules.DebugManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRJSRule;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.util.Functions;
import wfr.util.JsonConverter;
import wfr.web.Action;

public class DebugJSAction extends Action {

	private static final long serialVersionUID = -1254033777422657559L;

	public DebugJSAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		// The manager is obtained per session id and system, so breakpoints and status are shared
		// by the calls of the same session.
		DebugManager debugManager = DebugManager.getDebugManager(this.session.getId(), this.system);
		String action = this.getParameter(a.a(""));
		if (action.equals(a.a(""))) {
			WFRJSRule rule = new WFRJSRule(this.system.getRuleManager(), new WFRRuleClient(this.system, this.data, this.out, this.request), this.getParameter(a.a("")));
			rule.setDevelopmentMode(this.htmlInterface.isDevelopmentMode());
			JsonConverter converter = new JsonConverter(this.getParameter(a.a("")));
			// Each input is typed by the metadata entry at the same index and valued from the JSON
			// under its name, so metadata order must match getInputNames.
			Variant[] inputs = new Variant[rule.getInputNames().length];
			for (int i = 0; i < rule.getInputNames().length; i++) {
				String variable = rule.getInputNames()[i];
				inputs[i] = new Variant(rule.getMetaData().get(i), converter.getValue(variable));
			}
			// Attaching a parent is optional; any failure to find or attach it is swallowed and
			// the rule runs without one.
			if (this.getParameter(a.a("")).length() > 0) {
				try {
					WFRRule parentRule = this.system.getRuleManager().getRunningRule(this.getIntegerParameter(a.a("")));
					rule.addParentRunningRule(parentRule);
				} catch (Exception e) {
				}
			}
			rule.execute(inputs);
			// Variable values from the same JSON are set only after execute returns.
			for (int i = 0; i < rule.getVariableNames().length; i++) {
				String variable = rule.getVariableNames()[i];
				rule.setVariableValue(variable, new Variant(converter.getValue(variable)));
			}
			this.out.println(a.a("") + rule.getRID() + a.a("") + debugManager.getJsonBreakPoints() + a.a("") + debugManager.getCurrentStatus() + a.a(""));
		} else if (action.equals(a.a(""))) {
			WFRJSRule rule = null;
			try {
				// A failed lookup or cast leaves rule null, and the request writes nothing.
				rule = (WFRJSRule) this.system.getRuleManager().getRunningRule(this.getIntegerParameter(a.a("")));
			} catch (Exception e) {
			}
			if (rule != null) {
				JsonConverter converter = new JsonConverter(this.getParameter(a.a("")));
				// Values sent by the client replace the rule's current inputs and variables before
				// stepping.
				for (int i = 0; i < rule.getInputNames().length; i++) {
					String variable = rule.getInputNames()[i];
					rule.setVariableValue(variable, new Variant(converter.getValue(variable)));
				}
				for (int i = 0; i < rule.getVariableNames().length; i++) {
					String variable = rule.getVariableNames()[i];
					rule.setVariableValue(variable, new Variant(converter.getValue(variable)));
				}
				String exception = null;
				try {
					// Both debug arguments are request parameters resolved through
					// VariantPool.get.
					rule.debug(VariantPool.get(this.getParameter(a.a(""))), VariantPool.get(this.getParameter(a.a(""))));
				} catch (Exception e) {
					// A WebrunException yields its localized show message, any other exception its
					// getMessage; if that is null, exception stays null and the success branch
					// runs.
					if (e instanceof WebrunException) {
						exception = (WebrunException.class.cast(e).getShowMessage(this.resources));
					} else {
						exception = e.getMessage();
					}
				}
				if (exception != null) {
					this.out.println(a.a("") + Functions.stringToJs(exception) + a.a(""));
				} else {
					// Only names whose hasChanged is true are reported; a name present in both
					// lists keeps the value from the variable loop.
					Map<String, String> modified = new HashMap<String, String>();
					for (int i = 0; i < rule.getInputNames().length; i++) {
						String variable = rule.getInputNames()[i];
						if (rule.hasChanged(variable)) {
							String value = rule.getVariableValueByName(variable).getString();
							modified.put(variable, value);
						}
					}
					for (int i = 0; i < rule.getVariableNames().length; i++) {
						String variable = rule.getVariableNames()[i];
						if (rule.hasChanged(variable)) {
							String value = rule.getVariableValueByName(variable).getString();
							modified.put(variable, value);
						}
					}
					this.out.println(a.a("") + Functions.toJson(modified) + a.a("") + debugManager.getJsonBreakPoints() + a.a("") + debugManager.getCurrentStatus() + a.a(""));
				}
			}
		} else if (action.equals(a.a(""))) {
			WFRJSRule rule = null;
			try {
				rule = (WFRJSRule) this.system.getRuleManager().getRunningRule(this.getIntegerParameter(a.a("")));
				// Any failure here, including a missing rule, is swallowed and nothing is written.
				rule.endExecution();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void beforeExecute() throws Exception {
		// Output goes through the inner print writer, and form authorization is checked.
		this.isInnerPrintWriter = true;
		this.checkFormAuthorization = true;
	}
}
