/*
 * Writes JavaScript text to the stored writer `out` for a flow-type component. designJsObject
 * emits the object's construction line: system, form and component codes, geometry, description
 * and value. designJsInit and innerHTML both build a property map through
 * createComponentProperties, which copies the component's properties, adds event parameters,
 * translates the tab name and shifts position inside a detail panel. Each then serializes that map
 * with Variant.toJS. innerHTML writes nothing unless the JS manager recognizes a rule named after
 * the component class.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.rules.Variant;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLMakerFlowComponent extends HTMLElement {
	private static final long serialVersionUID = -4637853177718170701L;
	private static final String INNER_FLOW = "";
	private static final String INIT_FLOW = "";

	/**
	 * Stores its arguments directly instead of passing them to a super constructor; com and
	 * component end up referring to the same component object.
	 */
	public HTMLMakerFlowComponent(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {
		super();
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.com = this.component = com;
		this.out = out;
		this.rs = rs;
	}

	@SuppressWarnings("unchecked")
	private void defineEvents(Map properties) {
		Map events = com.getAllActions();

		if (events != null && events.size() > 0) {

			for (Iterator e = events.entrySet().iterator(); e.hasNext();) {
				Map.Entry entry = (Map.Entry) e.next();
				Map<String, Object> eventProps = new HashMap(((WFRAction) ((List) entry.getValue()).get(0)).getParameters().getMap());

				if (eventProps.get(a.a("")) == null && sys.getJSManager().isJSRule(eventProps.get(a.a("")).toString()))
					eventProps.put(a.a(""), Functions.reduceVariable(eventProps.get(a.a("")).toString()));
				else {
					// The parameter must hold integer text here, otherwise Integer.parseInt throws
					// NumberFormatException.
					if (eventProps.get(a.a("")) != null && Integer.parseInt(eventProps.get(a.a("")).toString()) == 1) {
						eventProps.put(a.a(""), Functions.reduceVariable(eventProps.get(a.a("")).toString()));
					}
				}
				properties.put(entry.getKey(), eventProps);
			}
		}
	}

	/**
	 * Result is placed between fixed fragments by innerHTML; getInitFlow plays the same role for
	 * designJsInit. Both return an empty string here.
	 */
	public String getInnerFlow() {
		return "";
	}

	public String getInitFlow() {
		return "";
	}

	@Override
	public void designJsInit(String tabContainer) throws Exception {
		// tabable can only be cleared here, never set back to true, so once false it stays false.
		if (tabable) {
			tabable = isTabable();
		}

		Map properties = createComponentProperties();
		StringBuilder content = new StringBuilder();
		content.append(a.a("")).append(com.getCode()).append(a.a("")).append(a.a("")).append(com.getProperty(ComponentProperty.CLASSE_COMPONENTE));

		content.append(a.a("")).append(getInitFlow()).append(a.a(""));

		content.append(a.a("")).append(new Variant(properties).toJS()).append(a.a(""));
		out.println(content);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> createComponentProperties() {
		// Works on a copy so the event, tab and offset changes never alter the component's own
		// property map.
		Map properties = new HashMap(com.getComponentProperties().getMap());
		defineEvents(properties);
		translateNeededProperties(properties);

		// Inside a detail panel, two stored positions are shifted by the panel offsets, e.g. 10
		// plus a top offset of 50 gives 60. Both properties must be present and numeric.
		if (HTMLDetailPanel.getisDetailPanel()) {
			properties.put(a.a(""), HTMLForm.getNameLastTab());
			properties.put(a.a(""), Integer.parseInt(properties.get(a.a("")).toString()) + HTMLDetailPanel.getTopDetailPanel());
			properties.put(a.a(""), Integer.parseInt(properties.get(a.a("")).toString()) + HTMLDetailPanel.getLetDetailPanel());
		}

		return properties;
	}

	@Override
	public void innerHTML(WFRPrintWriter htmlOut, String oldFlow) throws Exception {
		StringBuilder content = new StringBuilder();

		if (sys.getJSManager().isJSRule(com.getProperty(ComponentProperty.CLASSE_COMPONENTE) + a.a("") + "")) {
			Map properties = createComponentProperties();
			content.append(a.a("")).append(com.getCode()).append(a.a("")).append(a.a("")).append(com.getProperty(ComponentProperty.CLASSE_COMPONENTE));

			content.append(a.a("")).append(getInnerFlow()).append(a.a(""));

			// The previous flow passed in by the caller is serialized as a second JS argument
			// after the property map.
			content.append(a.a("")).append(new Variant(properties).toJS()).append(a.a("")).append(new Variant(oldFlow).toJS()).append(a.a(""));
			out.println(content);
		}
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder content = new StringBuilder();

		// Values are appended in a fixed order, each followed by a fixed separator fragment; the
		// description goes through Functions.stringToJs before output.
		content.append(a.a("")).append(com.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
		content.append(com.getForm().getSystem().getCode()).append(a.a(""));
		content.append(com.getForm().getCode()).append(a.a(""));
		content.append(com.getCode()).append(a.a(""));
		content.append(getX()).append(a.a(""));
		content.append(getY()).append(a.a(""));
		content.append(getWidth()).append(a.a(""));
		content.append(getHeight()).append(a.a(""));
		content.append(Functions.stringToJs(com.getDescription())).append(a.a(""));
		content.append(getJsValue()).append(a.a(""));
		content.append(getJsShowValue()).append(a.a(""));

		content.append(a.a(""));

		out.println(content);
	}

	@SuppressWarnings("unchecked")
	private void translateNeededProperties(Map properties) {
		// The tab property must be present and at least three characters long. The first three
		// characters are kept as a prefix, and only the trimmed remainder is translated into the
		// form's base language.
		String aba = properties.get(ComponentProperty.ABA.getDescription()).toString();
		String abaName = aba.substring(3, aba.length()).trim();

		abaName = Functions.translate(abaName, com.getForm().getProperty(ComponentProperty.IDIOMA_BASE), sys.getApplicationResources());

		properties.put(ComponentProperty.ABA.getDescription(), aba.substring(0, 3) + abaName);
	}
}
