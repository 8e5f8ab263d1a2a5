/*
 * Turns the actions configured on a component for one command into a list of script strings.
 * getAction fetches the component's actions for that command and switches on each action's numeric
 * code to a builder: open form, function lists, report, stored procedure, rule execution or
 * digital capture. It collects the results in action order and skips some empty or null ones. The
 * builders read the action's parameters and resolve field or component names to component codes
 * through the component's form, using formID captured at construction. executeRuleType (async by
 * default) must be set before getAction to affect rule scripts, and hasRuleAction records whether
 * a rule action was processed.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Encoder;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.LogicalExpression;
import wfr.util.Resources;

public class HTMLAction implements Serializable
{
	private static final long serialVersionUID = 3958066271702799572L;
	
	private static Logger logger = Logger.getLogger(HTMLAction.class);
	private HTMLElement	elem;
	private Resources resources;
	
	private String formID;
	
	private WFRData data;
	
	private ComponentInterface component;	
	
	private static final Pattern fieldPattern;
	
	private WFRSystem sys;
	
	private ResultSet rs;

	private static final Pattern literalPattern;
	private static final Pattern fieldNoDBAwarePattern;

	/**
	 * Set by getAction when it meets a rule action (code 12), even if executeRule then returns no
	 * script; it is never reset on this instance.
	 */
	private boolean hasRuleAction = false;
	
	public HTMLAction(WFRData data,WFRSystem sys,ComponentInterface component,ResultSet rs, HTMLElement elem) throws Exception
	{
		this.data = data;
		this.sys = sys;
		this.component = component;
		this.elem = elem;
		this.rs = rs;
		
		resources = sys.getResources();
		
		// formID stays null when there is no component or form, yet translateExpression and
		// executeRule still call component.getForm(), so they need a component with a form.
		if(component!=null && component.getForm()!=null){
			this.formID = String.valueOf(component.getForm().getCode());
		}
	}
	
	/**
	 * Splits value at its first separator into a field name and a remainder, then resolves the
	 * field to a form component. It does this by name for most commands, and for one command by
	 * field through getComponentsByField2, taking the first match. When nothing resolves, result
	 * stays empty and function() drops it, except for the command wrapped at the end.
	 */
	private String translateExpression(String command, String value, boolean cmd) throws Exception{
		
		String result = "", val = "", field = "", jsValue = "";
		WFRComponent comp = null;
		
		if(value.indexOf("")!=-1){
			
			val = value.substring(value.indexOf("")+1);			
			field = value.substring(0,value.indexOf(""));
			
			if(!command.equals(a.a(""))){
				comp = component.getForm().getComponentByName(field, formID);
			}
			else{
				List<WFRComponent> comps = component.getForm().getComponentsByField2(field);
				if(comps.size()>0){
					comp = comps.get(0);
				}
			}
			
			// An optional second separator splits off jsValue, a value passed alongside the
			// expression; val keeps only what follows it.
			if(val.indexOf(a.a(""))!=-1){
				boolean quoteValue = true;
				String val2 = val.substring(val.indexOf(a.a(""))+1);
				jsValue = val.substring(0,val.indexOf(a.a("")));
				
				if(jsValue.trim().length()>0){
					if(command.equals(a.a("")) && (jsValue.toUpperCase().startsWith(a.a("")) || jsValue.toUpperCase().startsWith(a.a("")))){
						jsValue = jsValue.trim();
						//corta as extremidades da string
						jsValue = jsValue.substring(5, jsValue.length()-2);
						// The Base64 text has its newlines removed so the embedded value stays on
						// one script line. quoteValue is turned off because this result is already
						// wrapped.
						jsValue = a.a("") + Base64Encoder.encode(jsValue).replaceAll("\n","") + a.a("") + elem.getComponent().getCode() + a.a("");
						quoteValue = false;
					}
					else{
						if(command.equals(a.a(""))) {
							jsValue = WFRAppearance.getColor(jsValue);
						}
					}
				}
				val = val2;
				if(quoteValue)
					jsValue = a.a("")+jsValue+a.a("");
			}
		}
		else{
			comp = component.getForm().getComponentByName(value, formID);
			val = "";
		}
		
		if(comp!=null){
			val = val.replaceAll(a.a(""),a.a(""));
			val = data.parseSystemParams(val);
			
			/**
			 * replace field variables with component references
			 */
			LogicalExpression le = new LogicalExpression(val);
			// Each variable of the expression that matches a form field is replaced by text built
			// around that field's first component code (inserted twice), so the script refers to
			// the live component rather than the field name.
			for(int i=0;i<le.variableNames().length;i++){
				List<WFRComponent> compsList = component.getForm().getComponentsByField(le.variableNames()[i], formID);
				if(compsList!=null && compsList.size()>0){
					WFRComponent c2 = compsList.get(0);
					
					val = val.replaceAll(le.variableNames()[i], a.a("")+c2.getCode()+a.a("")+c2.getCode()+a.a(""));	
				}
			}
			
			val = val.replaceAll(a.a(""),a.a(""));
			val = val.replaceAll(a.a(""),a.a(""));
			val = val.replaceAll("",a.a(""));
			val = val.replaceAll(a.a(""),a.a(""));
			val = val.replaceAll(a.a(""),a.a(""));
			val = val.replaceAll(a.a(""),a.a(""));
			val = val.replaceAll(a.a(""),a.a(""));
			val = val.replaceAll(a.a(""),a.a(""));
			
			// cmd chooses the layout. true puts the component code, the command and the value.
			// false puts the value first, then the component code, the command and jsValue.
			if(cmd)
				result = a.a("")+comp.getCode()+a.a("")+command+a.a("")+val+a.a("");
			else
				result = a.a("")+val+a.a("")+comp.getCode()+a.a("")+command+a.a("")+jsValue+a.a("");
		}
		
		if(command.equals(a.a("")))
			result=a.a("")+result+a.a("");
		
		return result;		
	}

	/**
	 * Reads the action parameter named by the fixed prefix plus code and normalises its separators
	 * and newlines. It splits it into items, translates each with translateExpression, and keeps
	 * only non-empty translations, in their original order.
	 */
	private List<String> function(WFRAction act,String funcName,String code,boolean cmd) throws Exception {
		List<String> list1 = new ArrayList<String>();
		List<String> list2;
		
		String valueList = null;
		if((valueList = act.getParam(a.a("")+code))!=null){
			valueList = valueList.replaceAll(a.a(""),a.a(""));
			valueList = valueList.replaceAll(a.a(""),a.a(""));
			valueList = valueList.replaceAll("\n",a.a(""));
			valueList = valueList.replaceAll(a.a(""),a.a(""));
		}
		
		list2 = Functions.stringToList(valueList,a.a(""));
		for(int i=0;i<list2.size();i++){
			valueList = translateExpression(funcName,list2.get(i),cmd);
			if(valueList.length()>0) list1.add(valueList);
		}
		
		return list1;
	}
	
	/**
	 * Returns null without building anything when the rule's kind (JS or Java) does not match
	 * ruleType; JAVA_AND_JS accepts both. getAction then adds nothing.
	 */
	private String executeRule(String commandName, WFRAction action, WFRAvailableRuleType ruleType) throws Exception{
		String script = null;
		String ruleName = action.getParam(a.a(""));
		// an explicit parameter decides the rule kind; otherwise ask the JS manager
		boolean isJSFunction = (action.getParam(a.a(""))!=null ? action.getParam(a.a("")).equals("") : sys.getJSManager().isJSRule(ruleName));
		boolean writeCode = true;

		if (isJSFunction && ruleType == WFRAvailableRuleType.JAVA) {
			writeCode = false;
		} else if (!isJSFunction && ruleType == WFRAvailableRuleType.JS) {
			writeCode = false;
		}

		if (writeCode) {
			try {
				String strParams = action.getParam(a.a(""));
				// Each parameter is tried against literalPattern first, then fieldNoDBAwarePattern
				// (component looked up by name), then fieldPattern (component looked up by field).
				// A parameter matching none adds no text, though the separator is still written.
				List<String> params = Functions.stringToList(strParams, a.a(""));

				StringBuilder functionParameterAsValues = new StringBuilder("");
				for (Iterator<String> it = params.iterator(); it.hasNext(); ) {
					String el = it.next();
					Matcher matcher = literalPattern.matcher(el);
					if (matcher.find()) {
						functionParameterAsValues.append(a.a("")).append(Functions.stringToJs(matcher.group(1))).append(a.a(""));
					} else {
						matcher = fieldNoDBAwarePattern.matcher(el);
						if (matcher.find()) {
							WFRComponent component = this.component.getForm().getComponentByName(matcher.group(1));
							if (component != null) {
								functionParameterAsValues.append(component.getCode());
							} else {
								functionParameterAsValues.append(a.a(""));
							}
						} else {
							matcher = fieldPattern.matcher(el);
							if (matcher.find()) {
								String fieldName = matcher.group(1);

								if (fieldName.length() > 0) {
									List<WFRComponent> components = component.getForm().getComponentsByField2(fieldName);
									if (components != null && !components.isEmpty() && components.get(0) != null) {
										functionParameterAsValues.append(components.get(0).getCode());
									} else {
										functionParameterAsValues.append(a.a(""));
									}
								} else {
									functionParameterAsValues.append(a.a(""));
								}

							}
						}
					}
					// Separator goes only between parameters, so two parameters yield value,
					// separator, value.
					if (it.hasNext()) {
						functionParameterAsValues.append(a.a(""));
					}
				}

				functionParameterAsValues.append("");

				boolean hasForm = component.getForm() != null;

				StringBuilder componentCodes = new StringBuilder("");
				if (hasForm) {
					for (WFRComponent comp : component.getForm().getAllComponents()) {
						if (componentCodes.length() > 1) {
							componentCodes.append(a.a(""));
						}
						componentCodes.append(comp.getCode());
					}
				}
				componentCodes.append("");

				// Any executeRuleType other than ASYNC_EXECUTE_RULE keeps the synchronous prefix.
				boolean asyncExecution = (executeRuleType == ASYNC_EXECUTE_RULE);
				String syncJSAscript = a.a("");
				if (asyncExecution) {
					syncJSAscript = a.a("");
				}

				// A JS rule gets the system code, form code, reduced rule name and parameters. A
				// Java rule also gets the execution prefix and the codes of every form component.
				if (isJSFunction) {
					script = a.a("") + sys.getCode() + a.a("") + (hasForm ? component.getForm().getCode() : a.a("")) + a.a("")
							+ RulesFunctions.reduceVariable(ruleName, false) + a.a("")
							+ functionParameterAsValues + a.a("");
				} else {
					script = syncJSAscript + a.a("") + sys.getCode() + a.a("") + (hasForm ? component.getForm().getCode() : a.a("")) + a.a("")
							+ Functions.stringToJs(ruleName) + a.a("") + functionParameterAsValues + a.a("")
							+ componentCodes + a.a("");
				}

			} catch(Exception e){
				// A failure while building the script is logged and turned into a user-facing
				// error message, so the caller still receives a non-null string.
				logger.error("", sys.getCode(), a.a("")+ruleName+a.a(""), e);
				script = Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, ruleName), e, resources);
			}
		}
		return script;
	}

	public List<String> getAction(String commandName, WFRAvailableRuleType ruleType) throws Exception
	{
		List<String> result = new ArrayList<String>();
		List<WFRAction> act = null;
		
		// A null action list yields an empty result; action codes without a case are ignored.
		if((act = component.getActions(commandName))!=null){
			for(int i=0;i<act.size();i++){
				WFRAction action = act.get(i);			

				String script = null;
				
				switch(action.getCode()){
					case 1:{
						// An open-form action with no form parameter returns an empty string and
						// is skipped, while report, stored procedure and capture results are
						// always added.
						if((script = openForm(action)).length()>0)
							result.add(script);
						break;
					}
					case 3:{
						result.addAll(function(action,a.a(""),a.a(""),true));
						break;
					}
					case 4:{
						result.addAll(function(action,a.a(""),a.a(""),true));
						break;
					}
					case 5:{
						result.addAll(function(action,a.a(""),a.a(""),true));
						break;
					}
					case 6:{
						result.addAll(function(action,a.a(""),a.a(""),false));
						break;
					}
					case 7:{
						result.addAll(function(action,a.a(""),a.a(""),false));
						break;
					}
					case 8:{
						result.add(report(action));
						break;
					}
					case 2:{
						// The stored-procedure action is emitted only when rs currently holds a
						// record.
						if(data.hasData(rs)){
							result.add(storedProcedureAfterSubmit(action));
						}
						break;
					}
					case 12:{
						hasRuleAction = true;
						if((script = executeRule(commandName, action, ruleType)) != null){
							result.add(script);
						}
						break;
					}
					case 11:{
						result.add(openDigitalCapture(action));
						break;					
					}
				}
			}	
		}
				
     	return result;
	}

	/**
	 * Only ASYNC_EXECUTE_RULE is tested in executeRule, so any other value behaves as synchronous.
	 */
	public void setExecuteRuleType(int executeRuleType){
		this.executeRuleType = executeRuleType;
	}
	
	public void setExecuteRuleTypeAsDefault(){
		this.executeRuleType = ASYNC_EXECUTE_RULE;
	}
	
	public boolean hasRuleAction()
	{
		return hasRuleAction;
	}

	private String storedProcedureAfterSubmit(WFRAction act)throws Exception{
		String params = "";
		if(act.getParam(a.a(""))!=null)
			params = act.getParam(a.a("")).replaceAll("","");
		return a.a("")+sys.getCode()+a.a("")+component.getForm().getCode()+a.a("")+act.getParam(a.a(""))+a.a("")+params+a.a("");
	}

	private String report(WFRAction act)throws Exception{
		String result = "", link = "";
		// A missing or empty report parameter yields an empty string, which getAction still adds.
		if((link = act.getParam(a.a("")))==null || link.equals("") || link.equals("")){
			return "";
		}
		WFRReport r = null;
		// The report is looked up by name over the data connection; an unknown name becomes an
		// error message instead of a command.
		if((r=sys.getReport(link, data.connection()))!=null){
			result = a.a("")+sys.getCode()+a.a("")+r.getID()+a.a("")+component.getForm().getCode()+a.a("");
		}
		else{
			result = Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_REPORT_NAME_NOT_FOUND, link));
		}
		
		return result;
	}

	public List<String> getAction(String commandName) throws Exception
	{
		return getAction(commandName, WFRAvailableRuleType.JAVA_AND_JS);
	}

	private String openDigitalCapture(WFRAction act) throws Exception {			
		String formCode = act.getParam(a.a(""));
		String videoWidth = act.getParam(a.a(""));
		String videoHeight = act.getParam(a.a(""));
		String targetWidth = act.getParam(a.a(""));
		String targetHeight = act.getParam(a.a(""));
		
		String openCaptureParameters = a.a("") + sys.getCode() + a.a("") + formCode + a.a("") + videoWidth + a.a("")
					+ videoHeight + a.a("") + targetWidth + a.a("") + targetHeight + a.a("");
					
		return openCaptureParameters;
	}

	/**
	 * Defaults to asynchronous until setExecuteRuleType changes it.
	 */
	private int executeRuleType = ASYNC_EXECUTE_RULE;
	public static final int SYNC_EXECUTE_RULE = 1;
	public static final int ASYNC_EXECUTE_RULE = 2;

	private String openForm(WFRAction act) throws Exception {
		String formID = "";
		if((formID = act.getParam(a.a("")))==null || formID.equals("") || formID.equals("")){
			return "";
		}
		String layerParam = act.getParam(a.a(""));
		Integer openType = -1;
		// The layer parameter maps to open type 1 or 2; any other value, or none, leaves -1.
		if(layerParam != null && !layerParam.equals("")) {
			if(layerParam.equals("")) {
				openType = 1;
			} else if(layerParam.equals(a.a(""))) {
				openType = 2;
			}
		}
		if(formID.length()>0 && !formID.equals("")){
			// The form is opened with no filter, unlike HTMLButton, which passes one built from
			// its parameters.
			return HTMLForm.getFormOpenCommand(sys.getForm(formID, data.connection()), null, openType);
		}
		return "";
	}
	
	static{
		// The three patterns are compiled once when the class loads and are shared by every
		// instance; executeRule tries them in a fixed order.
		literalPattern = Pattern.compile(a.a(""));
		fieldPattern = Pattern.compile(a.a(""));
		fieldNoDBAwarePattern = Pattern.compile(a.a(""));
	}
}
