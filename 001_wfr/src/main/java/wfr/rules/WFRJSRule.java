/*
 * Builds a rule's inputs and variables from its stored definition. Instead of executing steps
 * itself, run stays blocked in a one-second polling loop until endExecution clears dummyRunning or
 * a resume flag is set. Variable writes are recorded by name so hasChanged can report them, and
 * debug resets that record first. endExecution ends and awaits child rules of this type, depth
 * first, before releasing itself.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class WFRJSRule extends WFRRule implements RulesConstants {
	private static Logger logger = Logger.getLogger(WFRJSRule.class);
	
	protected boolean dummyRunning = false;
	/**
	 * Holds names in write order; repeated writes add duplicates, and hasChanged searches the list
	 * linearly.
	 */
	protected List<String> changedVariables;
	protected Object variableSemaphore;
	
	
	private void clearChangedVariables() {
		changedVariables.clear();
	}
	
	public void setVariableValue(String name, Variant value) throws WFRRuleException {
		changedVariables.add(name);
		super.setVariableValue(name, value);
	}
	
	public Variant debug(Variant rule, Variant code) throws Exception {
		clearChangedVariables();
		return super.debug(rule, code);
	}
	
	public WFRJSRule() throws Exception {
		variableSemaphore = new Object();
		changedVariables = new ArrayList<String>();
		init();
	}
	
	public void waitEnd() {
		try {			
			while(dummyRunning) {
				try {
					Thread.sleep(1000);
				}
				catch(Exception e) {}

				// Any exception from checkInterrupt ends the wait and is only logged here, whereas
				// in run it propagates to the caller.
				checkInterrupt();

				if (resumedAll || resumedCurrent) {
					break;
				}
			}
		}
		catch (Exception e) {
			logger.error(e);
		}
	}
	
	public boolean hasChanged(String variable) {
		return changedVariables.contains(variable);
	}
	
	public WFRJSRule(WFRRuleManager a_Manager, WFRRuleClient client, String ruleName) throws Exception {
		super(a_Manager, client.getData().connection(), client, new WFRFormData());
		variableSemaphore = new Object();
		changedVariables = new ArrayList<String>();
		// Must be set before init, which looks up the rule definition by this name.
		this.ruleName = ruleName;
		init();
	}

	/**
	 * Each PARAM child gives an input name from its text and appends its TYPE attribute to
	 * metaData; each VAR child gives a variable name. The arrays are sized to the child counts and
	 * every current value starts as VARIANT_NULL.
	 */
	private void init() throws Exception {
		Element root;
		List list, list2;
		Element e;
		
		root = manager.getRuleDefinition(connection, ruleName).getRoot();
		list = root.getChildren("PARAM");
		inputNames = new String[list.size()];
		currentInputs = new Variant[list.size()];
		
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			inputNames[i] = e.getValue();
			currentInputs[i] = Variant.VARIANT_NULL;
			metaData.add(e.getAttributeValue("TYPE"));
		}
		
		list2 = root.getChildren("VAR");
		variableNames = new String[list2.size()];
		currentVariables = new Variant[list2.size()];
		
		for (int i = 0; i < list2.size(); i++) {
			e = (Element) list2.get(i);
			variableNames[i] = e.getValue();
			currentVariables[i] = Variant.VARIANT_NULL;
		}
		
	}
	
	public Variant execute(Variant... input) throws Exception {
		return execute(true, input);
	}
	
	public Variant run(Variant... input) throws Exception {
		//Controla a execução e em caso de interrupção ou erro a finaliza.
		setTimeout(Long.MAX_VALUE);
		
		// More inputs than PARAM entries throws ArrayIndexOutOfBoundsException; fewer leaves the
		// remaining slots with their current values.
		for (int i = 0; i < input.length; i++) {
			currentInputs[i] = input[i];
		}
		
		dummyRunning = true;
		while(dummyRunning) {
			try {
				Thread.sleep(1000);
			}
			catch(Exception e) {}

			checkInterrupt();

			if (resumedAll || resumedCurrent) {
				break;
			}
		}
		
		// Always returns VARIANT_NULL; results are not passed back through the return value.
		return Variant.VARIANT_NULL;
	}
	
	public void endExecution() {
		Iterator iter;
		WFRRule child;
		
		// Children are ended and awaited before this rule's flag is cleared, so a parent's run
		// returns only after its WFRJSRule children have stopped or been resumed.
		for (iter = children.iterator(); iter.hasNext();) {
			child = (WFRRule) iter.next();
			if (child instanceof WFRJSRule) {
				((WFRJSRule) child).endExecution();
				((WFRJSRule) child).waitEnd();
			}
		}
		dummyRunning = false;
	}
		
	
}
