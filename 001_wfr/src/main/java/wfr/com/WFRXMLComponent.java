/*
 * Builds a form component from a JDOM element. The constructor takes a code from a shared counter,
 * reads the type from the first character of an attribute, then builds properties from one kind of
 * child element and actions from another. Both are passed to the inherited create. Actions are
 * keyed by a name attribute, so groups that share a name merge into one list.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import unnamed.a;

public class WFRXMLComponent extends WFRComponent {

	/**
	 * Shared counter for generated codes: the first component built gets 100000001.
	 */
	private static int maxXMLCode = 100000000;

	private static final long serialVersionUID = -740108140627706904L;

	private Element element;

	@Override
	protected Map<String, List<WFRAction>> createComponentActions() throws Exception {
		Element actionGroup, action;
		List<WFRAction> actionList;
		// Replaces the inherited actions map and dependentFields list each time this runs.
		actions = new HashMap<String, List<WFRAction>>();
		dependentFields = new ArrayList<String>();
		List<?> actionGroups = element.getChildren(a.a("RMK"));
		int nActionGroups = actionGroups.size();
		for (int i = 0; i < nActionGroups; i++) {
			actionGroup = (Element) actionGroups.get(i);
			actionList = actions.get(actionGroup.getAttribute(a.a("NoZGZ0")).getValue());
			if (actionList == null) {
				actionList = new ArrayList<WFRAction>();
				actions.put(actionGroup.getAttribute(a.a("NoZGZ0")).getValue(), actionList);
			}
			// This local list shadows the actions field inside the loop body, so the field is
			// reached only before and after it.
			List<?> actions = actionGroup.getChildren(a.a("RYK"));
			int nActions = actions.size();
			for (int k = 0; k < nActions; k++) {
				action = (Element) actions.get(k);
				actionList.add(new WFRXMLAction(actionGroup.getAttribute(a.a("NoZGZ0")).getValue(),
						action));
			}
		}
		return actions;
	}

	public WFRXMLComponent(WFRForm parentForm, Element element) throws Exception {
		this.element = element;
		this.code = getXMLGenCode();
		// A missing attribute throws NullPointerException; an empty value throws
		// StringIndexOutOfBoundsException from charAt(0).
		this.type = element.getAttribute(a.a("NiYK")).getValue().charAt(0);
		super.formCode = parentForm.getCode();
		super.form = parentForm;
		WebrunProperties formProperties = createComponentProperties();
		create(db, parentForm, formProperties, createComponentActions());
	}

	/**
	 * Synchronized so two components built at the same time never receive the same code.
	 */
	protected static synchronized int getXMLGenCode() {
		maxXMLCode++;
		return maxXMLCode;
	}

	@Override
	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties properties = new WebrunProperties();
		String val = new String();
		Element ElementProperty;
		Iterator<?> children = element.getChildren(a.a("D2ZGVkHRM5EjM4ATO")).iterator();
		while (children.hasNext()) {
			ElementProperty = (Element) children.next();
			val = "";

			val = ElementProperty.getValue();

			if (val == null)
				val = "";

			// A property whose name equals this constant, ignoring case, has its text replaced by
			// the system's GUID code for that text, stored as a string.
			if (ElementProperty.getAttribute(a.a("NoZGZ0")).getValue().equalsIgnoreCase(a.a(""))) {
				val = String.valueOf(form.getSystem().getGuidCode(ElementProperty.getValue()));
			}

			properties.put(ElementProperty.getAttribute(a.a("NoZGZ0")).getValue(), val);

		}
		return properties;
	}
}
