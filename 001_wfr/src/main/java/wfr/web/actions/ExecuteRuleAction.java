/*
 * Executes a named rule with positional parameters taken from request fields and writes the
 * outcome as script output. Field names matching one pattern supply parameters indexed by a
 * captured number; when a form is active, names matching a second pattern load component values
 * into a WFRFormData that the rule receives. The rule runs in a transaction committed on success,
 * after which changed components are re-rendered and the rule's return value is written. A
 * WFRRuleStopException only shows its message; any other exception is logged, rolled back and
 * formatted as the final error.
 */
package wfr.web.actions;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.database.WFRResultSet;
import wfr.exceptions.WFRRuleStopException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleMetaData;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.web.Action;

public class ExecuteRuleAction extends Action {

	private static final long serialVersionUID = 7223487945493127699L;

	private static final Logger logger = Logger.getLogger(ExecuteRuleAction.class);
	
	public ExecuteRuleAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		int countParams = 0;
		boolean hasForm = this.form.length() > 0;
		WFRFormData formData = null;
		try {
			String ruleName = this.getParameter(a.a(""));
			WFRResultSet rs = null;
			// The TreeMap keys parameters by their captured index; when two fields give the same
			// index, the one enumerated last wins.
			Map<Integer, String> params = new TreeMap<Integer, String>();
			// Group 1 of this pattern must parse as an int, otherwise Integer.parseInt throws and
			// the generic catch handles it.
			Pattern FL_Pattern = Pattern.compile(a.a(""));
			if (hasForm) {
				WFRForm form = this.system.getForm(this.form, this.data.connection());
				rs = (WFRResultSet) this.data.getFormResultSet(this.form, this.request);
				formData = new WFRFormData(rs, this.request, form, this.data, this.out);
				Pattern patternCOMP = Pattern.compile(a.a(""));
				@SuppressWarnings("unchecked")
				Enumeration<String> names = this.request.getParameterNames();
				while (names.hasMoreElements()) {
					String nameFL = names.nextElement();
					Matcher matcherFL = FL_Pattern.matcher(nameFL);
					Matcher matcherCOMP = patternCOMP.matcher(nameFL);
					// A name matching the parameter pattern is never treated as a component field.
					if (matcherFL.find()) {
						countParams++;
						int aux = Integer.parseInt(matcherFL.group(1));
						String str = this.getParameter(nameFL);
						params.put(aux, str);
					} else if (matcherCOMP.find()) {
						// Group 2 names the component; names with no such component, or with a
						// component that is not DB-aware, are ignored.
						String componentName = matcherCOMP.group(2);
						String str = this.getParameter(nameFL);
						WFRComponent component = null;
						if ((component = form.getComponent(componentName)) != null) {
							if (component.isDBAware()) {
								if (component.isMultipleField()) {
									// A multiple-field component carries a composite value split
									// by field name; a field missing from it passes null to
									// getUpdateObjectValue.
									Map<String, String> values = Functions.extractCompositeValue(str);
									for (WFRField field : component.getDataFields()) {
										String value = values.get(field.getField());
										Object obj = field.getDataType().getUpdateObjectValue(value);
										// The changed flag is cleared right after adding, so
										// values loaded from the request are not themselves marked
										// as changed.
										formData.add(field.getField(), obj, component, false).changed = false;
									}
								} else {
									WFRField field = component.getDataField();
									if (field != null) {
										Object obj = field.getDataType().getUpdateObjectValue(str);
										formData.add(field.getField(), obj, component, false).changed = false;
									}
								}
							}
						}
					}
				}
			} else {
				// Without a form, an empty WFRFormData is passed to the rule and only positional
				// parameters are read.
				formData = new WFRFormData();
				@SuppressWarnings("unchecked")
				Enumeration<String> names = this.request.getParameterNames();
				while (names.hasMoreElements()) {
					String nameFL = names.nextElement();
					Matcher matcherFL = FL_Pattern.matcher(nameFL);
					if (matcherFL.find()) {
						int aux = Integer.parseInt(matcherFL.group(1));
						String str = this.getParameter(nameFL);
						params.put(aux, str);
					}
				}
			}
			WFRRuleClient client = new WFRRuleClient(this.system, this.data, this.out, this.request);
			WFRRuleManager ruleManager = this.system.getRuleManager();
			WFRRule rule = ruleManager.getRuleClass(ruleName, client, this.data.connection(), formData, this.htmlInterface.isDevelopmentMode());
			WFRRuleMetaData metadata = rule.getMetaData();
			Variant[] variants = new Variant[metadata.size()];
			// Lookup is by key i, so indexes should start at 0 and be contiguous. Example: fields
			// at indexes 0 and 1 holding "5" and "" against three metadata entries give a typed
			// variant, VARIANT_NULL and VARIANT_NULL.
			for (int i = 0; i < metadata.size(); i++) {
				if (i < params.size()) {
					String param = params.get(i);
					if ("".equals(param)) {
						variants[i] = Variant.VARIANT_NULL;
					} else {
						variants[i] = new Variant(metadata.get(i), params.get(i));
					}
				} else {
					variants[i] = Variant.VARIANT_NULL;
				}
			}
			// The transaction starts before the rule runs so its database work is committed
			// together below, or rolled back in the generic catch.
			this.data.connection().startTransactionIfNecessary();
			// The parent rule link is optional; failures to find or attach it are ignored.
			if (this.getParameter(a.a("")).length() > 0) {
				try {
					WFRRule parentRule = ruleManager.getRunningRule(this.getIntegerParameter(a.a("")));
					rule.addParentRunningRule(parentRule);
				} catch (Exception e) {
				}
			}
			Variant response = rule.execute(variants);
			this.data.connection().commitTransaction();
			if (hasForm) {
				// After the commit, changed form values are written back through the data layer,
				// which returns the components to re-render.
				List<WFRComponent> updateComponents = formData.updateResultSetWithChanged(this.data);
				// The wrapper lines around the output are skipped when out is an InnerPrintWriter;
				// only the core lines are written then.
				if (!(out instanceof InnerPrintWriter)) {
					this.out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
					this.out.println(a.a(""));
				}
				for (int i = 0; i < updateComponents.size(); i++) {
					// Each component is rendered by the element HTMLElementFactory builds for it,
					// with the current request and response, into a WFRPrintWriter over out.
					HTMLElement field = HTMLElementFactory.getInstance(this.htmlInterface, this.data, updateComponents.get(i), this.system, rs, this.out);
					field.setHttpServletRequest(this.request);
					field.setHttpServletResponse(this.response);
					field.innerHTML(new WFRPrintWriter(this.out), "");
				}
				if (!(out instanceof InnerPrintWriter)) {
					this.out.println(a.a(""));
				}
			}
			if (!(out instanceof InnerPrintWriter)) {
				this.out.println("");
				this.out.println(a.a(""));
				if (hasForm) {
					this.out.println(a.a(""));
				}
			}
			// The rule's return value is serialized with toJS and written whatever the writer
			// type.
			this.out.println(a.a("") + response.toJS() + a.a(""));
			this.out.println(a.a(""));
			if (!(out instanceof InnerPrintWriter)) {
				this.out.println(a.a(""));
				this.out.println("");
			}
		} catch (WFRRuleStopException e) {
			String message = e.getShowMessage(this.resources);
			if (message != null && message.length() > 0) {
				if (!(out instanceof InnerPrintWriter)) {
					this.out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
					this.out.println("");
					this.out.println(a.a(""));
				}
				this.out.println(a.a("") + Functions.stringToJs(message) + a.a(""));
				if (!(out instanceof InnerPrintWriter)) {
					this.out.println(a.a(""));
					this.out.println("");
				}
			}
		} catch (Exception e) {
			// The error is logged with user and system code; the rollback runs only when data
			// exists, and the form is passed to the formatter only when formData was built.
			logger.error(this.htmlInterface.getUser(), system.getCode(), e);
			if (this.data != null) {
				this.data.connection().rollbackTransaction();
			}
			if (formData == null) {
				Functions.formatFinalException(e, this.out, this.response, this.resources, null, this.system.getApplicationResources());
			} else {
				Functions.formatFinalException(e, this.out, this.response, this.resources, formData.getForm(), this.system.getApplicationResources());
			}
			if (!(out instanceof InnerPrintWriter)) {
				this.out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
				this.out.println("");
				this.out.println(a.a(""));
			}
			// This line is written whenever a form is active, regardless of writer type, unlike
			// the surrounding wrapper lines.
			if (hasForm) {
				this.out.println(a.a(""));
			}
			if (!(out instanceof InnerPrintWriter)) {
				this.out.println(a.a(""));
				this.out.println("");
			}
		}
	}

	@Override
	protected void beforeExecute() throws Exception {
		searchURLMethodType();
		// GET requests switch to the inner print writer and disable caching; other methods keep
		// the defaults.
		if (isGetMethod()) {
			this.isInnerPrintWriter = true;
			this.isCacheable = false;
		}
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
		// Rule authorization is checked only for systems using security version 1.
		if (this.system.isSecurityVersion1()) {
			this.checkRuleAuthorization = true;
		}
	}
}
