/*
 * Walks a Rule's jdom XML tree and writes the generated code for it into StringBuilders.
 * getJsFunction is the entry point. It stores the rule and fills referenceMethods from REFERENCE
 * elements, collects ebfTranslate calls, and writes the header, parameters and variables. It then
 * hands the ACTION element to parseAction, which dispatches each statement to a parseX method;
 * those recurse through parseFunction, parseVariable, parseConstant and parseCallRuleForParams for
 * nested values. Code after a reference point is generated separately by parseMethod. Errors
 * thrown while the body is built are logged, and the output is replaced by the result of
 * generateErrorFunction.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Compila uma regra de negócio para função javascript
 */
@SuppressWarnings("unchecked")
public class WFRRuleJSCompiler implements RulesConstants {

	/**
	 * Used only in getJsFunction's catch block, to log the exception before the error function
	 * replaces the output.
	 */
	private static Logger logger = Logger.getLogger(WFRRuleJSCompiler.class);
	/**
	 * When true, parseAction, parseMethod and parseLoop emit a parseDebug line per component, and
	 * getJsFunction adds extra blocks around the body and variables; set it before calling
	 * getJsFunction.
	 */
	private boolean debugMode;

	/**
	 * REALNAME that parseFunction handles with its own multi-line branch, and that makes
	 * parseExpression skip the text it normally appends after each child.
	 */
	protected static final String EBF_CATCH = "ebfCatch";

	/**
	 * Source of the resources, the application resources used for translation, and the JS manager
	 * whose isJSRule picks how a called rule is emitted.
	 */
	private WFRSystem sys;

	/**
	 * Matches FUNCTION elements whose REALNAME equals ebfTranslate ignoring case; getJsFunction
	 * uses it to gather every translate call anywhere under the rule's ACTION.
	 */
	private static final Filter TRANSLATE_METHODS_FILTER = new Filter() {
		private static final long serialVersionUID = -3284148973111107129L;

		@Override
		public boolean matches(Object obj) {
			if (!(obj instanceof Element))
				return false;
			Element elem = (Element) obj;
			if (elem != null && elem.getName().equals("FUNCTION")) {
				return elem.getAttributeValue("REALNAME")
						.equalsIgnoreCase(EBF_TRANSLATE);
			}
			return false;
		}
	};

	/**
	 * Set at the start of each getJsFunction call; gerarMensagemErro reads its original name, so
	 * the parse methods need getJsFunction to have run first.
	 */
	private Rule rule;

	/**
	 * Matches every element named REFERENCE, at any depth below the element it is applied to.
	 */
	private static final Filter REFERENCE_FILTER = new Filter() {
		private static final long serialVersionUID = -3284148973111107129L;

		@Override
		public boolean matches(Object obj) {
			if (!(obj instanceof Element))
				return false;
			Element elem = (Element) obj;
			if (elem != null && elem.getName().equals("REFERENCE")) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Captured once in the constructor and used only by generateErrorFunction; getResources
	 * instead asks sys again on every call.
	 */
	private Resources resources;

	protected static final String EBF_TRY = "";

	protected static final String EBF_TRANSLATE = "ebfTranslate";

	/**
	 * Keys are trimmed COMPONENTNAME values of REFERENCE elements. The value is true only when the
	 * reference sits inside some WHILE and the sibling list holding the first element with that
	 * name does not end in RULERETURN. Rebuilt by each getJsFunction call, which parseAction,
	 * parseMethod and parseReference depend on.
	 */
	protected Map<String, Boolean> referenceMethods;

	private void parseLoop(StringBuilder buffer, Element element, String tab)
			throws Exception {
		Element whileChild;
		// The loop's description is written as a comment before the loop itself.
		String insertComment = element
				.getAttributeValue("DESCRIPTION");
		insertComment(buffer, insertComment, tab);
		whileChild = element.getChild("CONDITION");
		buffer.append(tab);
		buffer.append(a.a(""));
		// Only the first child of CONDITION is compiled; further children are ignored. An empty
		// CONDITION writes no condition and raises no error, unlike parseDecision.
		if (whileChild != null) {
			List children = whileChild.getChildren();
			if (!children.isEmpty()) {
				Element elem = (Element) children.get(0);
				if ("FUNCTION".equals(elem.getName())) {
					parseFunction(buffer, elem, tab, false, false);
				} else if ("VARIABLE".equals(elem.getName())) {
					parseVariable(buffer, elem, tab);
				} else if ("CONSTANT".equals(elem.getName())) {
					parseConstant(buffer, elem, tab);
				} else if ("CALLRULE".equals(elem.getName())) {
					parseCallRuleForParams(buffer, elem, false);
				} else {
					gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}
			}
		} else {
			// The error is thrown after the loop opening has been written, but getJsFunction
			// discards the partial buffer in that case.
			gerarMensagemErro(element,
					ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
		}
		buffer.append(a.a(""));
		appendNewLine(buffer);
		Element action = element.getChild("ACTION");
		if (action != null) {
			// The body is indented two spaces deeper than the loop line.
			parseAction(buffer, action, tab + "  ");
		}
		// In debug mode the loop's own debug line is placed after the body, just before the loop
		// is closed.
		if (isDebugMode()) {
			parseDebug(buffer, element, tab);
		}
		buffer.append(tab);
		buffer.append(a.a(""));
		appendNewLine(buffer);
	}

	private String parseTranslateMethod(Rule rule, Element element)
			throws Exception {
		// Emits one line per translated language. With a language list of [en, es] and a constant
		// "Save", it writes two lines, each pairing the escaped "Save" with its translation from
		// the base language.
		StringBuilder buffer = new StringBuilder();
		Element params = element.getChild("PARAMS");
		if (params != null && params.getChildren() != null) {
			// Only the first PARAMS child is read, and its text is used only when it is a
			// CONSTANT; any other kind leaves the key text empty. An empty PARAMS makes get(0)
			// throw, and since this runs outside getJsFunction's try block, that exception reaches
			// the caller.
			Element param = ((List<Element>) params.getChildren()).get(0);
			String texto = "";
			if (param.getName().equals("CONSTANT")) {
				texto = param.getValue();
			}
			String baseLanguage = sys.getApplicationResources()
					.getBaseLanguage();
			List<String> languageList = sys.getApplicationResources()
					.getTranslatedLangList();
			for (String language : languageList) {
				String translate = sys.getApplicationResources().translate(
						texto, baseLanguage, language);
				translate = Functions.stringToJs(translate);
				String chave = Functions.stringToJs(texto);
				appendTab(buffer);
				buffer.append(a.a(""));
				buffer.append(language).append(a.a(""));
				buffer.append(chave).append(a.a("")).append(translate)
						.append(a.a(""));
				appendNewLine(buffer);
			}
		}
		return buffer.toString();
	}

	private void parseDecision(StringBuilder buffer, Element element,
			String tab) throws Exception {
		// The description comment is written even when CONDITION is missing, although in that case
		// nothing else is emitted for the decision.
		String insertComment = element
				.getAttributeValue("DESCRIPTION");
		insertComment(buffer, insertComment, tab);
		Element condition = element.getChild("CONDITION");
		if (condition != null) {
			buffer.append(tab);
			buffer.append(a.a(""));
			List children = condition.getChildren();
			// As in parseLoop, only the first condition child counts. Here, however, an empty
			// condition throws ERROR_RULE_INVALID_DECISION.
			if (!children.isEmpty()) {
				Element elem = (Element) children.get(0);
				if ("FUNCTION".equals(elem.getName())) {
					parseFunction(buffer, elem, tab, false);
				} else if ("VARIABLE".equals(elem.getName())) {
					parseVariable(buffer, elem, tab);
				} else if ("CONSTANT".equals(elem.getName())) {
					parseConstant(buffer, elem, tab);
				} else if ("CALLRULE".equals(elem.getName())) {
					parseCallRuleForParams(buffer, elem, false);
				} else {
					gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}
			} else {
				gerarMensagemErro(element,
						ExceptionMessage.ERROR_RULE_INVALID_DECISION);
			}
			buffer.append(a.a(""));
			appendNewLine(buffer);
			// The true branch is indented by two extra spaces. The false branch is handed the
			// outer tab and writes nothing when IFFALSE is absent or its ACTION has no children.
			parseIfTrue(buffer, element, tab + "  ");
			appendNewLine(buffer);
			buffer.append(tab);
			buffer.append(a.a(""));
			parseIfFalse(buffer, element, tab);
		}
	}

	protected Resources getResources() {
		// Reads sys on every call, so it follows any change in the system's resources, unlike the
		// resources field.
		return sys.getResources();
	}

	public String parseMethod(Element reference, String componentName, String tab)
			throws Exception {
		String resultado = "";
		// Finds the first descendant of the reference's ACTION, in document order, whose
		// COMPONENTNAME matches exactly. Generation starts from that element, so the block covers
		// it and its later siblings. Returns an empty string when nothing matches.
		Filter componentNameFilter = getReferenceNameFilter(componentName);
		Element action = reference.getChild("ACTION");
		Iterator it = action.getDescendants(componentNameFilter);
		if (it.hasNext()) {
			Element firstReference = (Element) it.next();
			resultado = parseMethod(firstReference, tab);
		}
		return resultado;
	}

	private void parseAction(StringBuilder buffer, Element action, String tab)
			throws Exception {
		// Children are handled in order until the first reference point. That is a REFERENCE
		// element, or any element whose COMPONENTNAME is a referenceMethods key. A call is emitted
		// for it and the method returns, so its later siblings are produced only in the separate
		// block built by parseMethod.
		List children = action.getChildren();
		if (children != null) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				Element element = (Element) it.next();
				String elementName = element.getName();

				String componentName = element
						.getAttributeValue("COMPONENTNAME");

				// Elements without COMPONENTNAME look up null, which is simply absent from the
				// map, so they fall through to the normal statement types.
				boolean isReference = referenceMethods.containsKey(componentName)
						|| "REFERENCE".equals(elementName);

				if (isReference) {
					parseReference(buffer, element, tab);
					return;
				} else {
					// Debug lines precede every statement except REMARK, so comments never get a
					// debug entry.
					if (this.isDebugMode()
							&& !"REMARK".equals(elementName)) {
						parseDebug(buffer, element, tab);
					}
					if ("EXPRESSION".equals(elementName)) {
						parseExpression(buffer, element, tab);
						continue;
					}
					if ("DECISION".equals(elementName)) {
						parseDecision(buffer, element, tab);
						continue;
					}
					if ("WHILE".equals(elementName)) {
						parseLoop(buffer, element, tab);
						continue;
					}
					if ("ACTIVITY".equals(elementName)) {
						parseActivity(buffer, element, tab);
						continue;
					}
					if ("CALLRULE".equals(elementName)) {
						parseCallRule(buffer, element, tab);
						continue;
					}
					if ("RULERETURN".equals(elementName)) {
						parseReturn(buffer, element, tab);
						continue;
					}
					if ("REMARK".equals(elementName)) {
						parseRemark(buffer, element, tab);
						continue;
					}
					// Any element name not handled above aborts compilation of the rule with
					// ERROR_RULE_UNKNOWN_TYPE.
					gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
			}
		}
	}

	public void parseDebug(StringBuilder sb, Element e, String tab)
			throws Exception {
		// Elements without COMPONENTNAME produce no debug output at all.
		Attribute at = e.getAttribute("COMPONENTNAME");
		if (at != null) {
			String description = e.getAttributeValue("DESCRIPTION");
			// A null description becomes empty and a present one is trimmed. The comment is
			// written only when text remains, but the escaped description still goes into the
			// debug line itself.
			if (description == null) {
				description = "";
			} else {
				description = description.trim();
			}
			if (description.length() > 0) {
				insertComment(sb, a.a("") + description, tab);
			}
			String componentName = at.getValue();
			sb.append(tab);
			sb.append(a.a("")).append(componentName).append(a.a(""));
			sb.append(a.a(""))
					.append(Functions.stringToJs(description) + a.a(""));
			appendNewLine(sb);
		}
	}

	public void parseReference(StringBuilder buffer, Element element, String tab)
			throws Exception {
		String componentName = element
				.getAttributeValue("COMPONENTNAME");
		appendNewLine(buffer);
		buffer.append(tab);
		// The name must be present as a key exactly as written: getJsFunction stores trimmed keys
		// and skips a REFERENCE with no COMPONENTNAME, and a missing key yields null, which throws
		// on unboxing. A true flag, meaning inside a loop with no closing return, emits a
		// four-line form with a nested line indented two more spaces; a false flag emits one line.
		if (referenceMethods.get(componentName)) {
			buffer.append(a.a("")).append(componentName)
					.append(a.a("")).append(componentName)
					.append(a.a(""));
			appendNewLine(buffer);
			buffer.append(tab);
			buffer.append(a.a("")).append(componentName)
					.append(a.a(""));
			appendNewLine(buffer);
			buffer.append(tab).append("  ");
			buffer.append(a.a("")).append(componentName)
					.append(a.a(""));
			appendNewLine(buffer);
			buffer.append(tab);
			buffer.append(a.a(""));
		} else {
			buffer.append(a.a("")).append(componentName)
					.append(a.a(""));
		}
		appendNewLine(buffer);
	}

	/**
	 * Monta os argumentos passados na chamada a outra regra (CALLRULE).
	 * Quando "recursive" é verdadeiro e há argumentos, eles são envolvidos
	 * em colchetes.
	 */
	private void parseRuleParams(StringBuilder buffer, Element elem,
			boolean parent, boolean recursive) throws Exception {
		// When PARAMS is missing, nothing at all is written, not even brackets.
		List params = new ArrayList();
		Element paramsElem = elem.getChild("PARAMS");
		if (paramsElem != null) {
			List subParams = paramsElem.getChildren();
			if (subParams != null) {
				params = subParams;
			}
			// The prefix used when the rule is not a JS rule is written only when at least one
			// argument exists, so a call without arguments has no leading separator.
			if (parent && params != null && !params.isEmpty()) {
				buffer.append(a.a(""));
			}
			boolean addBrackets = false;
			Iterator it = params.iterator();
			// Square brackets are added only for recursive calls that have arguments. For example,
			// two arguments give "[", the first, a separator, the second, then "]".
			if (!it.hasNext()) {
				addBrackets = false;
			} else if (recursive) {
				buffer.append("[");
				addBrackets = true;
			}
			while (it.hasNext()) {
				Element paramElem = (Element) it.next();
				// Null or nameless children are skipped silently, while a child of an unknown kind
				// throws, with the error reported against the CALLRULE element.
				if (paramElem != null && paramElem.getName() != null) {
					String elemName = paramElem.getName();
					if ("VARIABLE".equals(elemName)) {
						parseVariable(buffer, paramElem, "");
					} else if ("CONSTANT".equals(elemName)) {
						parseConstant(buffer, paramElem, "");
					} else if ("FUNCTION".equals(elemName)) {
						parseFunction(buffer, paramElem, "", false);
					} else if ("CALLRULE".equals(elemName)) {
						parseCallRuleForParams(buffer, paramElem, false);
					} else {
						gerarMensagemErro(elem,
								ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}
					// The separator is decided by hasNext, so it goes between arguments and never
					// after the last one.
					if (it.hasNext()) {
						buffer.append(a.a(""));
					}
				}
			}
			if (addBrackets) {
				buffer.append("]");
			}
		}
	}

	private Filter getReferenceNameFilter(String componentName) {
		// Matches any element whose COMPONENTNAME equals the given name exactly and
		// case-sensitively. getDescendants with this filter yields matches in document order,
		// which callers use to take the first one.
		final String cmpName = componentName;
		return new Filter() {
			private static final long serialVersionUID = -1305757376895372238L;

			@Override
			public boolean matches(Object obj) {
				if (!(obj instanceof Element))
					return false;
				Element elem = (Element) obj;
				if (elem != null) {
					return cmpName.equals(elem
							.getAttributeValue("COMPONENTNAME"));
				}
				return false;
			}
		};
	}

	private void appendTab(StringBuilder buffer, int times) {
		// Each level adds two spaces, so times = 2 writes four spaces, and zero or a negative
		// count writes nothing.
		int i = times;
		while (i-- > 0) {
			buffer.append("  ");
		}
	}

	private void appendNewLine(StringBuilder buffer, int times) {
		// Writes one line break per count; zero or a negative count writes nothing.
		while (times-- > 0) {
			buffer.append("\n");
		}
	}

	private void appendTab(StringBuilder buffer) {
		appendTab(buffer, 1);
	}

	private void parseVariable(StringBuilder buffer, Element elem, String tab)
			throws Exception {
		String variableName = elem.getAttributeValue("NAME");
		// A missing or blank NAME aborts before anything is appended; otherwise the name is
		// escaped with stringToJs before it is written.
		if (variableName == null || variableName.trim().length() == 0) {
			gerarMensagemErro(elem, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}
		String variableNameJS = Functions.stringToJs(variableName);
		buffer.append(a.a("")).append(variableNameJS)
				.append(a.a(""));
	}

	private boolean isReturnLastReferenceElement(Element rule,
			String componentName) {
		// Looks at the list holding the first element named componentName. For ACTION[EXPRESSION,
		// REFERENCE(x), RULERETURN] it returns true, which makes that reference's flag false in
		// getJsFunction. Returns false when no element matches.
		Filter componentNameFilter = getReferenceNameFilter(componentName);
		Element action = rule.getChild("ACTION");
		Iterator it = action.getDescendants(componentNameFilter);
		if (it.hasNext()) {
			Element firstReference = (Element) it.next();
			Element absoluteParent = firstReference.getParentElement();
			List actions = absoluteParent.getChildren();
			Element lastElement = (Element) actions.get(actions.size() - 1);
			return lastElement.getName().equals("RULERETURN");
		}
		return false;
	}

	private void gerarMensagemErro(Element element, ExceptionMessage error)
			throws Exception {
		// Always throws, so code after any call to it never runs for the bad element. The error
		// carries the current rule's original name plus the element's COMPONENTNAME and
		// DESCRIPTION, either of which may be null.
		String description = element
				.getAttributeValue("DESCRIPTION");
		String componentName = element
				.getAttributeValue("COMPONENTNAME");
		throw new WFRRuleException(error, rule.getNomeOriginal(),
				componentName, description);
	}

	private void parseIfFalse(StringBuilder buffer, Element element, String tab)
			throws Exception {
		Element e = element.getChild("IFFALSE");
		if (e != null) {
			Element action = e.getChild("ACTION");
			// An IFFALSE whose ACTION is missing or empty emits nothing, so a decision without an
			// else part gets no else block.
			if (action != null && action.getChildren().size() > 0) {
				buffer.append(a.a(""));
				appendNewLine(buffer);
				parseAction(buffer, action, tab + "  ");
				appendNewLine(buffer);
				buffer.append(tab);
				buffer.append(a.a("")).append("\n");
			}
		}
	}

	private String parseHour(String time) {
		// Fields come from a Calendar in the default time zone and are appended as plain ints
		// without padding, so 9:05:03.007 gives 9, 5, 3 and 7 rather than zero-padded text.
		Date d = Functions.toDate(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		StringBuilder hour = new StringBuilder();
		hour.append(a.a(""));
		hour.append(calendar.get(Calendar.HOUR_OF_DAY));
		hour.append(a.a(""));
		hour.append(calendar.get(Calendar.MINUTE));
		hour.append(a.a(""));
		hour.append(calendar.get(Calendar.SECOND));
		hour.append(a.a(""));
		hour.append(calendar.get(Calendar.MILLISECOND));
		hour.append(a.a(""));
		return hour.toString();
	}

	private void parseExpression(StringBuilder buffer, Element element,
			String tab) throws Exception {
		String insertComment = element
				.getAttributeValue("DESCRIPTION");
		insertComment(buffer, insertComment, tab);
		boolean isCallRule = false;
		List children = element.getChildren();
		// Each child of the expression is emitted as its own statement, in order.
		if (children != null && !children.isEmpty()) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				String localReturn;
				Element elem = (Element) it.next();
				// RETURN is read from the EXPRESSION element itself, so with several children each
				// of them gets the same assignment prefix.
				boolean gravarReturn = (localReturn = element
						.getAttributeValue("RETURN")) != null
						&& !localReturn.equals("");
				if (gravarReturn) {
					buffer.append(tab);
					buffer.append(a.a(""))
							.append(Functions.stringToJs(localReturn))
							.append(a.a("")).append(a.a(""));
				}
				if ("VARIABLE".equals(elem.getName())) {
					parseVariable(buffer, elem, tab);
				} else if ("CONSTANT".equals(elem.getName())) {
					parseConstant(buffer, elem, tab);
				} else if ("FUNCTION".equals(elem.getName())) {
					// When an assignment prefix was written, the tab is already in place, so
					// parseFunction is told not to write it again.
					parseFunction(buffer, elem, tab, !gravarReturn);
					String functionName = elem.getAttributeValue("REALNAME");
					// Once set, isCallRule is not reset, so it stays in force for later children
					// of the same expression.
					isCallRule = "".equals(functionName) || EBF_CATCH.equals(functionName);
				} else if ("CALLRULE".equals(elem.getName())) {
					parseCallRule(buffer, elem, tab);
				} else {
					gerarMensagemErro(elem,
							ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}
				// CALLRULE children are skipped here because parseCallRule finishes its own line,
				// including the newline.
				if (!isCallRule) {
					if (!"CALLRULE".equals(elem.getName())) {
						buffer.append(a.a(""));
					}
				}
			}
		}
		appendNewLine(buffer);
	}

	private void parseReturn(StringBuilder buffer, Element element, String tab)
			throws Exception {
		String insertComment = element
				.getAttributeValue("DESCRIPTION");
		insertComment(buffer, insertComment, tab);
		// Only the first child is compiled as the return value. A return with no child writes its
		// own alternative text instead, and an unknown child kind is reported against the
		// RULERETURN element.
		List children = element.getChildren();
		buffer.append(tab);
		buffer.append(a.a(""));
		if (children == null || children.isEmpty()) {
			buffer.append(a.a(""));
		} else {
			Element elem = (Element) children.iterator().next();
			if ("VARIABLE".equals(elem.getName())) {
				parseVariable(buffer, elem, tab);
			} else if ("CONSTANT".equals(elem.getName())) {
				parseConstant(buffer, elem, tab);
			} else if ("FUNCTION".equals(elem.getName())) {
				parseFunction(buffer, elem, tab, false);
			} else if ("CALLRULE".equals(elem.getName())) {
				parseCallRule(buffer, elem, tab);
			} else {
				gerarMensagemErro(element,
						ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
		}
		buffer.append(a.a(""));
		appendNewLine(buffer);
	}

	private void parseConstant(StringBuilder buffer, Element element, String tab)
			throws Exception {
		// Boolean.valueOf is true only for "true" in any letter case, so a missing or other NULL
		// attribute counts as not null.
		boolean isNull = Boolean
				.valueOf(element.getAttributeValue("NULL"));
		if (isNull) {
			buffer.append(a.a(""));
		} else {
			// TYPE is normalised by RulesFunctions.reduceVariable before the checks, so the
			// comparisons below see the reduced form.
			String type = RulesFunctions.reduceVariable(
					element.getAttributeValue("TYPE"), true);
			String value = element.getValue();
			if ("DATA".equals(type)) {
				buffer.append(parseDate(value));
			} else if ("HORA".equals(type)) {
				buffer.append(parseHour(value));
			} else {
				if ("LETRAS".equals(type) || "CAMPO".equals(type)
						|| "COMPONENTE".equals(type) || "".equals(type)
						|| "FORMULARIO".equals(type) || "".equals(type)) {
					buffer.append(a.a("")).append(Functions.stringToJs(value))
							.append(a.a(""));
				} else if ("INTEIRO".equals(type)) {
					buffer.append(a.a("")).append(value).append(a.a(""));
				} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
					// Fractional values go through a regex rewrite before being written unescaped.
					value = value.replaceAll(a.a(""), a.a(""));
					buffer.append(a.a("")).append(value).append(a.a(""));
				} else if ("LOGICO".equals(type)) {
					// Logical values are only lowercased, so "TRUE" becomes "true"; any other text
					// passes through as is.
					buffer.append(value.toLowerCase());
				} else if ("PROPRIEDADE".equals(type)) {
					// Property values are escaped and then have their first regex match removed.
					buffer.append(a.a(""))
							.append(Functions.stringToJs(value).replaceFirst(
									a.a(""), ""))
							.append(a.a(""));
				} else {
					// An unrecognised type aborts with ERROR_RULE_UNKNOWN_TYPE instead of guessing
					// a form.
					gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
			}
		}
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Gera código para escopo da referencia
	 */
	public String parseMethod(Element referencia, String tab) throws Exception {
		StringBuilder buffer = new StringBuilder();
		Element rule = referencia.getParentElement();
		// Finds the position of referencia among its parent's children. If it is not there, i
		// equals the list size and nothing is emitted.
		List actions = rule.getChildren();
		int i = 0;
		for (Iterator it = actions.iterator(); it.hasNext();) {
			Element action = (Element) it.next();
			if (action.equals(referencia)) {
				break;
			}
			i++;
		}

		boolean isPrecedingReference = false;
		for (int x = i; x < actions.size(); x++) {
			Element action = (Element) actions.get(x);
			String elementName = action.getName();

			String componentName = action
					.getAttributeValue("COMPONENTNAME");

			// Because && binds tighter than ||, the starting element counts as a reference only if
			// it is itself named REFERENCE. Any later element counts if its COMPONENTNAME is a
			// key. For [E0, X, E2, C3] starting at X, where C3's name is a key, X and E2 are
			// generated, C3 is emitted as a reference call, and generation stops.
			boolean isReference = referenceMethods.containsKey(componentName)
					&& x > i
					|| "REFERENCE".equals(elementName);

			if (isReference) {
				parseReference(buffer, action, tab);
				// Stopping at the next keyed reference leaves the code after it to that key's own
				// block. A REFERENCE without a key lets generation continue.
				if (referenceMethods.containsKey(componentName)) {
					break;
				} else {
					isPrecedingReference = true;
				}
			} else {
				if (isDebugMode() && !"REMARK".equals(elementName)) {
					parseDebug(buffer, action, tab);
				}
				if ("EXPRESSION".equals(elementName)) {
					parseExpression(buffer, action, tab);
				} else if ("DECISION".equals(elementName)) {
					parseDecision(buffer, action, tab);
				} else if ("WHILE".equals(elementName)) {
					parseLoop(buffer, action, tab);
				} else if ("ACTIVITY".equals(elementName)) {
					parseActivity(buffer, action, tab);
				} else if ("CALLRULE".equals(elementName)) {
					parseCallRule(buffer, action, tab);
				} else if ("RULERETURN".equals(elementName)) {
					// A RULERETURN directly after an unkeyed reference is dropped. Any other
					// statement clears the flag again.
					if (!isPrecedingReference) {
						parseReturn(buffer, action, tab);
					}
				} else if ("REMARK".equals(elementName)) {
					parseRemark(buffer, action, tab);
				} else {
					gerarMensagemErro(action,
							ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
				isPrecedingReference = false;
			}
		}

		return buffer.toString();
	}

	private StringBuilder generateErrorFunction(Rule rule, Exception e) {

		// Builds a fresh buffer, and getJsFunction discards whatever partial output it had in
		// favour of this one. The header reuses the rule's description, name and original name, as
		// getJsFunction does.
		StringBuilder buffer = new StringBuilder();

		appendNewLine(buffer);
		insertComment(buffer, rule.getDescricao(), "");
		appendNewLine(buffer);
		buffer.append(a.a("")).append(rule.getNome())
				.append(a.a(""));
		appendNewLine(buffer);
		appendTab(buffer);
		buffer.append(a.a(""))
				.append(Functions.stringToJs(rule.getNomeOriginal()))
				.append(a.a(""));
		appendNewLine(buffer);
		appendTab(buffer);
		buffer.append(a.a(""))
				.append(rule.getNome()).append(a.a(""));
		appendNewLine(buffer);
		appendTab(buffer);
		buffer.append(a.a(""));
		appendNewLine(buffer);
		appendTab(buffer);
		buffer.append(a.a(""));
		appendNewLine(buffer);
		buffer.append(a.a(""));

		appendNewLine(buffer);
		appendNewLine(buffer);

		buffer.append(rule.getNome()).append(a.a(""));
		appendNewLine(buffer);
		appendNewLine(buffer);

		buffer.append(rule.getNome()).append(a.a(""));
		appendNewLine(buffer);
		appendTab(buffer);
		buffer.append(a.a(""))
				.append(Functions.stringToJs(rule.getNomeOriginal()))
				.append(a.a(""));
		appendNewLine(buffer);
		appendTab(buffer);
		buffer.append(a.a(""));

		appendNewLine(buffer, 2);

		StringBuilder msg = new StringBuilder();

		msg.append(a.a("")).append(rule.getNomeOriginal())
				.append("\n");

		// Only WFRRuleException gets a composed message. It holds the original rule name, then
		// component name and description when present, then the exception message. Any other
		// exception is passed with the cached resources to getInteractionErrorMessage.
		if (e instanceof WFRRuleException) {
			if (((WFRRuleException) e).getComponentName() != null) {
				msg.append(a.a(""))
						.append(((WFRRuleException) e).getComponentName())
						.append("\n");
			}
			if (((WFRRuleException) e).getComponentDescription() != null) {
				msg.append(a.a(""))
						.append(((WFRRuleException) e).getComponentDescription())
						.append("\n");
			}
			// The separator before the message is added when any of rule name, component name or
			// description is non-null.
			if (((WFRRuleException) e).getRuleName() != null
					|| ((WFRRuleException) e).getComponentName() != null
					|| ((WFRRuleException) e).getComponentDescription() != null) {
				msg.append(a.a(""));
			}
			msg.append(e.getMessage());
		}

		appendTab(buffer);
		if (e instanceof WFRRuleException) {
			buffer.append(Functions.getInteractionErrorMessage(msg.toString()
					.trim()));
		} else {
			buffer.append(Functions.getInteractionErrorMessage(e, resources));
		}
		appendNewLine(buffer, 2);
		appendTab(buffer);
		buffer.append(a.a("")).append("\n");
		buffer.append(a.a("")).append("\n");

		appendNewLine(buffer, 2);

		return buffer;
	}

	/**
	 * Processar bloco "se true"
	 */
	private void parseIfTrue(StringBuilder buffer, Element node, String tab)
			throws Exception {
		Element e = node.getChild("IFTRUE");
		if (e != null) {
			Element action = e.getChild("ACTION");
			if (action != null) {
				// Writes the extra indentation only once, before the first statement. Each
				// statement written by parseAction then adds its own tab.
				buffer.append(tab);
				appendTab(buffer);
				parseAction(buffer, action, tab);
			}
		}
	}

	private String parseDate(String date) {
		// Calendar.MONTH is zero-based, so a March date is written with month 2. Fields are
		// unpadded ints in the default time zone.
		Date d = Functions.toDate(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		StringBuilder dateBF = new StringBuilder();
		dateBF.append(a.a(""));
		dateBF.append(calendar.get(Calendar.YEAR));
		dateBF.append(a.a(""));
		dateBF.append(calendar.get(Calendar.MONTH));
		dateBF.append(a.a(""));
		dateBF.append(calendar.get(Calendar.DATE));
		dateBF.append(a.a(""));
		dateBF.append(calendar.get(Calendar.HOUR_OF_DAY));
		dateBF.append(a.a(""));
		dateBF.append(calendar.get(Calendar.MINUTE));
		dateBF.append(a.a(""));
		dateBF.append(calendar.get(Calendar.SECOND));
		dateBF.append(a.a(""));
		return dateBF.toString();
	}

	/**
	 * Processar chamada a outra regra usada como parâmetro ou condição
	 * 
	 * @param isEbfAssociate
	 *            define se o método EbfAssociate está sendo mandado como
	 *            parâmetro
	 */
	private void parseCallRuleForParams(StringBuilder buffer, Element elem,
			boolean isEbfAssociate) throws Exception {

		String originalName = elem
				.getAttributeValue("NAME");
		// The reduced name decides whether the rule is treated as a JS rule. A blank reduced name
		// aborts, which also covers NAME values that reduce to nothing.
		String name = RulesFunctions.reduceVariable(originalName);
		if (name.trim().length() == 0) {
			gerarMensagemErro(elem,
					ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		// The EBFEVENTASSOCIATE form is chosen by parseFunction when that function's argument is a
		// rule call. A JS rule closes its arguments with a literal bracket here.
		if (isEbfAssociate) {
			if (sys.getJSManager().isJSRule(name)) {
				buffer.append(a.a("")).append(name)
						.append(a.a(""));
				parseRuleParams(buffer, elem, false, false);
				buffer.append("]");
			} else {
				// Rules that are not JS rules are written with their original NAME. Their
				// arguments get the parent prefix and the bracket wrapping from parseRuleParams.
				buffer.append(a.a("")).append(originalName)
						.append(a.a(""));
				parseRuleParams(buffer, elem, true, true);
				buffer.append(a.a(""));
			}
		} else {
			if (sys.getJSManager().isJSRule(name)) {
				buffer.append(a.a(""))
						.append(name).append(a.a(""));
				parseRuleParams(buffer, elem, false, false);
				buffer.append(a.a(""));
			} else {
				buffer.append(a.a("")).append(originalName)
						.append(a.a(""));
				parseRuleParams(buffer, elem, true, true);
				buffer.append(a.a(""));
			}
		}
	}

	public void parseActivity(StringBuilder buffer, Element element, String tab)
			throws Exception {
		String functionName = element
				.getAttributeValue("REALNAME");
		// An activity with a missing or blank REALNAME is skipped entirely, including its
		// description, and raises no error.
		if (functionName != null && functionName.trim().length() > 0) {
			String insertComment = element
					.getAttributeValue("DESCRIPTION");
			insertComment(buffer, insertComment, tab);

			buffer.append(tab);

			// An assignment needs both a RETURN child with text and a RETURN attribute. If the
			// child has text but the attribute is missing or empty, the rule aborts with
			// ERROR_RULE_INVALID_VARIABLE.
			if (element.getChild("RETURN") != null
					&& element.getChild("RETURN").getValue() != null
					&& !element.getChild("RETURN").getValue()
							.equals("")) {
				String variableName = element
						.getAttributeValue("RETURN");
				if (variableName != null && !variableName.equals("")) {
					buffer.append(a.a("")).append(
							Functions.stringToJs(variableName)).append(
							a.a("")).append(a.a(""));
				} else {
					gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
				}
			}

			// The function name is written as stored in REALNAME, without escaping.
			buffer.append(functionName).append(a.a(""));

			Element params = element.getChild("PARAMS");

			if (params != null) {
				List paramList = params.getChildren();
				if (paramList != null && !paramList.isEmpty()) {
					for (Iterator it = paramList.iterator(); it.hasNext();) {
						Element paramter = (Element) it.next();
						if ("FUNCTION".equals(paramter.getName())) {
							parseFunction(buffer, paramter, tab, false);
						} else if ("VARIABLE".equals(paramter
								.getName())) {
							parseVariable(buffer, paramter, tab);
						} else if ("CONSTANT".equals(paramter
								.getName())) {
							parseConstant(buffer, paramter, tab);
						} else if ("CALLRULE".equals(paramter
								.getName())) {
							parseCallRuleForParams(buffer, paramter, false);
						} else {
							gerarMensagemErro(element,
									ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
						}
						// The separator is written between arguments only. An unknown argument
						// kind is reported against the activity, not the argument.
						if (it.hasNext()) {
							buffer.append(a.a(""));
						}
					}
				}
			}
			buffer.append(a.a("")).append("\n");
		}
	}

	public void setDebugMode(boolean debugMode) {
		// Takes effect only for getJsFunction calls made after it.
		this.debugMode = debugMode;
	}

	private void parseFunction(StringBuilder buffer, Element elem, String tab,
			boolean appendTab, boolean firstParam) throws Exception {
		// A catch function writes its own multi-line block. When the XPath lookup below elem finds
		// non-blank text, five indented lines are added, the last holding the escaped variable
		// name. It then returns without reading PARAMS.
		String functionName = elem.getAttributeValue("REALNAME");
		if ("".equals(functionName)) {
			buffer.append(tab).append(a.a(""));
			return;
		}
		if (EBF_CATCH.equals(functionName)) {
			buffer.append(tab).append(a.a("")).append("\n");
			XPath xPath = XPath.newInstance(a.a(""));
			Element returnElement = (Element) xPath.selectSingleNode(elem);
			if (returnElement != null && returnElement.getTextTrim().length() > 0) {
				String variableName = returnElement.getTextTrim();
				buffer.append(tab).append("  ").append(a.a("")).append("\n");
				buffer.append(tab).append("  ").append(a.a(""))
						.append("\n");
				buffer.append(tab).append("  ").append(a.a("")).append("\n");
				buffer.append(tab).append("  ").append(a.a(""))
						.append("\n");
				buffer.append(tab)
						.append("  ")
						.append(a.a(""))
						.append(Functions.stringToJs(variableName))
						.append(a.a(""));
				buffer.append("\n");
			}
			buffer.append(tab).append(a.a("")).append("\n");
			return;
		}
		// Operator names are compared ignoring case, while the catch name above is case-sensitive.
		// OPRIF is kept apart from the other operators because its separators depend on position.
		boolean oprif = functionName.equalsIgnoreCase("OPRIF");
		boolean opwl = functionName.equalsIgnoreCase("OPRAND");
		boolean opor = functionName.equalsIgnoreCase("OPROR");
		boolean opxor = functionName.equalsIgnoreCase("OPRXOR");
		boolean opwnand = functionName.equalsIgnoreCase("OPRANDBIT");
		boolean opwnor = functionName.equalsIgnoreCase("OPRORBIT");
		boolean opwcl = functionName.equalsIgnoreCase("OPRSHIFTLEFT");
		boolean opwcr = functionName
				.equalsIgnoreCase("OPRSHIFTRIGHT");
		boolean opwcur = functionName
				.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");

		boolean is_operator = opwl || opor || opxor || opwnand || opwnor
				|| opwcl || opwcr || opwcur;

		boolean isEbfAssociate = functionName.equalsIgnoreCase("EBFEVENTASSOCIATE");

		if (appendTab) {
			buffer.append(tab);
		}

		// Operators and OPRIF share one opening, EBFEVENTASSOCIATE has its own, and any other name
		// is written raw, followed by its opening.
		if (is_operator || oprif) {
			buffer.append(a.a(""));
		} else if (isEbfAssociate) {
			buffer.append(a.a(""));
		} else if (!oprif) {
			buffer.append(functionName).append(a.a(""));
		}

		// A missing or empty PARAMS closes the call right away, so a call without arguments still
		// ends up balanced.
		Element paramsElem = elem.getChild("PARAMS");
		if (paramsElem == null) {
			buffer.append(a.a(""));
			return;
		}

		List params = paramsElem.getChildren();

		if (params == null || params.isEmpty()) {
			buffer.append(a.a(""));
			return;
		}

		// Only plain function calls get this extra text before their first argument; operators and
		// OPRIF do not.
		if (!is_operator) {
			if (!oprif) {
				buffer.append(a.a(""));
			}
		}

		// separador do primeiro parâmetro do OPRIF difere dos demais
		boolean isFirst = true;
		Iterator it = params.iterator();
		while (it.hasNext()) {
			Element paramElem = (Element) it.next();
			if (paramElem != null && paramElem.getName() != null) {
				String elemName = paramElem.getName();
				if ("VARIABLE".equals(elemName)) {
					parseVariable(buffer, paramElem, tab);
				} else if ("CONSTANT".equals(elemName)) {
					parseConstant(buffer, paramElem, tab);
				} else if ("FUNCTION".equals(elemName)) {
					parseFunction(buffer, paramElem, tab, false);
				} else if ("CALLRULE".equals(elemName)) {
					// Only EBFEVENTASSOCIATE passes true, so a rule call used as its argument
					// takes the associate form in parseCallRuleForParams.
					parseCallRuleForParams(buffer, paramElem, isEbfAssociate);
				} else {
					gerarMensagemErro(elem,
							ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}
				if (it.hasNext()) {
					// The separator follows the function kind. For OPRIF with three arguments the
					// output is p1, the first separator, p2, the other separator, p3. Plain
					// functions use the final else.
					if (oprif) {
						if (isFirst) {
							buffer.append(a.a(""));
						} else {
							buffer.append(a.a(""));
						}
					} else if (opwl) {
						buffer.append(a.a(""));
					} else if (opor) {
						buffer.append(a.a(""));
					} else if (opxor) {
						buffer.append(a.a(""));
					} else if (opwnand) {
						buffer.append(a.a(""));
					} else if (opwnor) {
						buffer.append(a.a(""));
					} else if (opwcl) {
						buffer.append(a.a(""));
					} else if (opwcr) {
						buffer.append(a.a(""));
					} else if (opwcur) {
						buffer.append(a.a(""));
					} else {
						buffer.append(a.a(""));
					}
				}
			} else {
				// A null or nameless argument aborts compilation here, whereas parseRuleParams
				// skips such entries.
				gerarMensagemErro(elem,
						ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
			}
			isFirst = false;
		}
		buffer.append(a.a(""));
	}

	private void appendNewLine(StringBuilder buffer) {
		appendNewLine(buffer, 1);
	}

	/**
	 * Processa o nome da regra destino<br>
	 */
	public void parseCallRule(StringBuilder buffer, Element elem, String tab)
			throws Exception {
		String insertComment = elem
				.getAttributeValue("DESCRIPTION");
		insertComment(buffer, insertComment, tab);
		buffer.append(tab);
		String var;
		// Any non-empty RETURN, even whitespace, triggers the escaped assignment prefix.
		boolean var_name = (var = elem.getAttributeValue("RETURN")) != null
				&& var.length() > 0;
		if (var_name) {
			buffer.append(a.a("")).append(Functions.stringToJs(var))
					.append(a.a(""));
		}

		String originalName = elem
				.getAttributeValue("NAME");
		String name = RulesFunctions.reduceVariable(originalName);
		if (name.trim().length() == 0) {
			gerarMensagemErro(elem,
					ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		// Same JS-rule choice as parseCallRuleForParams without the associate form. This version
		// also writes the description, the tab and the trailing newline, so it works as a whole
		// statement.
		if (sys.getJSManager().isJSRule(name)) {
			buffer.append(a.a("")).append(name)
					.append(a.a(""));
			parseRuleParams(buffer, elem, false, false);
			buffer.append(a.a(""));
		} else {
			buffer.append(a.a("")).append(originalName)
					.append(a.a(""));
			parseRuleParams(buffer, elem, true, true);
			buffer.append(a.a(""));
		}

		appendNewLine(buffer);
	}

	public WFRRuleJSCompiler(WFRSystem sys) {
		// sys must be non-null, and the resources are taken from it once here.
		this.sys = sys;
		this.resources = sys.getResources();
	}

	private void insertComment(StringBuilder buffer, String insertComment,
			String tab) {
		String comment = insertComment;
		if (tab == null) {
			tab = "";
		}
		// A null or blank comment writes nothing, not even the surrounding line breaks.
		if (comment != null && comment.trim().length() == 0) {
			return;
		} else if (comment == null) {
			return;
		}
		comment = comment.trim();
		// The trimmed text goes through a regex removal before being split into lines on "\n".
		comment = comment.replaceAll(a.a(""), "");
		String[] split = comment.split("\n");
		int count = 1;
		appendNewLine(buffer);
		buffer.append(tab).append(a.a(""));
		appendNewLine(buffer);
		for (String string : split) {
			buffer.append(tab).append(a.a("")).append(string);
			// A text of "a\nb" gives two comment lines, with extra text appended only after "a",
			// because count exceeds the line count on the last line.
			if (count++ < split.length) {
				buffer.append(a.a(""));
			}
			appendNewLine(buffer);
		}
		buffer.append(tab).append(a.a("")).append("\n");
	}

	private boolean descendantFromLoop(Element element) {
		// Checks every ancestor, not just the parent, so a reference inside a DECISION inside a
		// WHILE still counts as being in a loop.
		Element parent = element.getParentElement();
		while (parent != null) {
			if ("WHILE".equals(parent.getName())) {
				return true;
			}
			parent = parent.getParentElement();
		}
		return false;
	}

	private void parseFunction(StringBuilder buffer, Element elem, String tab,
			boolean appendTab) throws Exception {
		// Calls from places that use four arguments pass firstParam as true; parseLoop passes
		// false explicitly.
		parseFunction(buffer, elem, tab, appendTab, true);
	}

	/**
	 * Compila a regra para função javascript
	 * 
	 * @throws Exception
	 */
	public String getJsFunction(Rule rule) throws Exception {
		// Stored first so that gerarMensagemErro can name the rule in errors raised anywhere
		// below.
		this.rule = rule;
		Element core = rule.getRoot();
		List params = core.getChildren("PARAM");

		// regras usadas no escopo reference
		referenceMethods = Collections
				.synchronizedMap(new HashMap<String, Boolean>());

		Element action = core.getChild("ACTION");

		// Runs before the try block, so a rule without ACTION fails to the caller rather than
		// producing the error function.
		for (Iterator it = action.getDescendants(REFERENCE_FILTER); it
				.hasNext();) {
			Element referencia = (Element) it.next();
			String componentName = referencia
					.getAttributeValue("COMPONENTNAME");
			// A REFERENCE without COMPONENTNAME gets no key and no separate block.
			if (componentName == null) {
				continue;
			}
			// A repeated name overwrites the earlier entry, so each name yields one block, flagged
			// by its last occurrence. The flag is true only for a reference nested in a loop whose
			// branch does not end in RULERETURN.
			referenceMethods
					.put(componentName.trim(), descendantFromLoop(referencia)
							&& !isReturnLastReferenceElement(core, componentName));
		}

		List translateMethods = Collections
				.synchronizedList(new ArrayList<Element>());

		for (Iterator it = action.getDescendants(TRANSLATE_METHODS_FILTER); it
				.hasNext();) {
			Element referencia = (Element) it.next();
			// Each translate call is kept once, in document order.
			if (!translateMethods.contains(referencia)) {
				translateMethods.add(referencia);
			}
		}

		StringBuilder buffer = new StringBuilder();

		appendNewLine(buffer);

		insertComment(buffer, rule.getDescricao(), "");

		buffer.append(a.a(""));

		appendNewLine(buffer);

		appendTab(buffer);

		buffer.append(a.a("")).append(
				Functions.stringToJs(rule.getNomeOriginal())).append(
				a.a(""));

		appendNewLine(buffer);

		appendTab(buffer);

		buffer.append(a.a("")).append(rule.getNome()).append(a.a(""));

		appendNewLine(buffer);

		appendTab(buffer);
		buffer.append(a.a(""));

		appendNewLine(buffer);

		appendTab(buffer);
		buffer.append(a.a(""));

		appendNewLine(buffer);

		appendTab(buffer);
		buffer.append(a.a(""));

		appendNewLine(buffer);

		// The translation table is written only when at least one translate call exists, with one
		// line per translated language and then one entry per call and language.
		if (translateMethods.size() > 0) {
			appendNewLine(buffer);
		}

		appendTab(buffer);

		buffer.append(a.a(""));

		if (translateMethods.size() > 0) {
			List languageList = sys.getApplicationResources()
					.getTranslatedLangList();
			for (Iterator itLang = languageList.iterator(); itLang.hasNext();) {
				String lang = (String) itLang.next();
				appendNewLine(buffer);
				appendTab(buffer);
				buffer.append(a.a("")).append(lang).append(a.a(""));
			}
			appendNewLine(buffer, 2);
			for (Iterator it = translateMethods.iterator(); it.hasNext();) {
				Element elem = (Element) it.next();
				buffer.append(parseTranslateMethod(rule, elem));
			}
		} else {
			appendNewLine(buffer);
		}
		buffer.append(a.a(""));

		appendNewLine(buffer);
		appendNewLine(buffer);
		buffer.append(a.a(""));
		appendNewLine(buffer);
		appendNewLine(buffer);
		buffer.append(a.a(""));
		appendNewLine(buffer);

		// The localized message embeds the escaped original rule name.
		buffer.append(a.a("")).append(
				getResources().getString(
						ExceptionMessage.INFO_COMPILER_FUNCTION_EXECUTE_RULE,
						Functions.stringToJs(rule.getNomeOriginal())));

		// Each declared PARAM gets a documentation line built from its text and the localized
		// input label.
		if (params.size() > 0) {
			appendNewLine(buffer);
			for (int i = 0; i < params.size(); i++) {
				Element parameterElem = (Element) params.get(i);
				buffer.append(a.a("")).append(
						parameterElem.getValue());
				buffer.append(a.a(""))
						.append(
								getResources()
										.getString(
												ExceptionMessage.INFO_COMPILER_INPUT_EQUAL,
												a.a("")
														+ parameterElem
																.getValue() + a.a("")))
						.append(a.a("")).append("\n");
			}
		} else {
			appendNewLine(buffer);
		}

		// Author and date lines appear only when HEADER holds non-blank values, written trimmed.
		Element headerElem = core.getChild("HEADER");
		if (headerElem != null) {
			Element _elem = headerElem.getChild("AUTHOR");
			String text;
			if (_elem != null
					&& (text = _elem.getValue()) != null
					&& text.trim().length() > 0) {
				buffer.append(a.a("")).append(text.trim());
				appendNewLine(buffer);
			}
			_elem = headerElem.getChild("DATE");
			if (_elem != null
					&& (text = _elem.getValue()) != null
					&& text.trim().length() > 0) {
				buffer.append(a.a("")).append(text.trim());
				appendNewLine(buffer);
			}
		}

		buffer.append(a.a(""));
		appendNewLine(buffer);

		buffer.append(a.a(""));
		appendNewLine(buffer);

		if (isDebugMode()) {
			appendNewLine(buffer);
			appendTab(buffer);
			buffer.append(a.a(""));
			appendNewLine(buffer);
			appendTab(buffer);
			buffer.append(a.a(""));
			appendNewLine(buffer, 2);
		}

		appendTab(buffer);
		buffer.append(a.a(""))
				.append(Functions.stringToJs(rule.getNomeOriginal()))
				.append(a.a(""));
		appendNewLine(buffer);

		appendTab(buffer);
		buffer.append(a.a(""));

		appendNewLine(buffer, 2);

		// Everything from here on is inside the try block, so any failure in the body, variables
		// or reference blocks replaces the whole output with the error function.
		try {
			// A rule marked with a compressed error is never compiled; it goes straight to the
			// error function with ERROR_RULE_SAVE_AGAIN_FOR_UPDATE.
			if (rule.getCompressedError()) {
				throw new WFRRuleException(ExceptionMessage.ERROR_RULE_SAVE_AGAIN_FOR_UPDATE,
						rule.getNomeOriginal());
			}
			if (params.size() > 0) {
				appendTab(buffer);

				buffer.append(a.a("")).append(
						getResources()
								.getString(
										ExceptionMessage.LABEL_INPUT_PARAMETERS));

				appendNewLine(buffer);

				for (int i = 0; i < params.size(); i++) {
					Element parameterElem = (Element) params.get(i);
					String inputValue = parameterElem.getValue();
					appendTab(buffer);
					buffer.append(a.a("")).append(
							Functions.stringToJs(inputValue)).append(a.a(""));
					// Each parameter is bound by its zero-based position i together with its TYPE,
					// so the order of the PARAM elements defines the argument order.
					buffer.append(a.a(""))
							.append(i)
							.append(
									a.a("")
											+ parameterElem
													.getAttributeValue("TYPE")
											+ a.a(""));
					appendNewLine(buffer, 2);
				}
			}

			List vars = core.getChildren("VAR");
			if (vars != null && !vars.isEmpty()) {
				appendTab(buffer);
				buffer.append(a.a("")).append(
						getResources().getString(
								ExceptionMessage.LABEL_VARIABLES));
				appendNewLine(buffer);

				for (Iterator it = vars.iterator(); it.hasNext();) {
					Element parameterElem = (Element) it.next();

					String type = RulesFunctions.reduceVariable(parameterElem
							.getAttributeValue("TYPE"), true);
					String variableName = parameterElem.getValue();
					appendTab(buffer);

					buffer.append(a.a("")).append(
							Functions.stringToJs(variableName)).append(
							a.a(""));

					// Each variable starts with a value chosen by its reduced type; for example,
					// INTEIRO starts at "0". Unknown types get the final default instead of an
					// error.
					if ("INTEIRO".equals(type)) {
						buffer.append("0");
					} else if ("FRACIONADO".equals(type)
							|| "NUMERO".equals(type)) {
						buffer.append(a.a(""));
					} else if ("DATA".equals(type) || "HORA".equals(type)) {
						buffer.append(a.a(""));
					} else if ("LOGICO".equals(type)) {
						buffer.append(a.a(""));
					} else if ("LETRAS".equals(type) || "CAMPO".equals(type)
							|| "COMPONENTE".equals(type) || "".equals(type)
							|| "FORMULARIO".equals(type) || "".equals(type)) {
						buffer.append(a.a(""));
					} else {
						buffer.append(a.a(""));
					}

					buffer.append(a.a(""));

					appendNewLine(buffer, 2);
				}
			}

			if (isDebugMode()) {
				appendTab(buffer);
				buffer.append(a.a(""));
				appendNewLine(buffer, 2);
			}

			Element ruleAction = core.getChild("ACTION");
			// The body starts at one indent level, two spaces.
			parseAction(buffer, ruleAction, "  ");

			if (isDebugMode()) {
				appendNewLine(buffer);
				appendTab(buffer);
				buffer.append(a.a(""));
				appendNewLine(buffer);
				appendTab(buffer);
				buffer.append(a.a(""));
				appendNewLine(buffer);
			}

			appendNewLine(buffer);
			buffer.append(a.a(""));

			if (referenceMethods.size() > 0) {
				appendNewLine(buffer, 2);

				// Key order follows the HashMap, which has no defined order, so the order of the
				// reference blocks can differ from the order in the rule.
				for (Iterator itKeys = referenceMethods.keySet().iterator(); itKeys
						.hasNext();) {
					String key = (String) itKeys.next();
					buffer.append(a.a("")).append(key)
							.append(a.a(""));
					appendNewLine(buffer);
					// Each block is generated from the first element carrying that name, at two
					// indent levels.
					String parseMethod = parseMethod(core, key, "    ");
					buffer.append(parseMethod);
					// Keys flagged true get an extra line after their body, which pairs with the
					// longer call form parseReference writes for them.
					if (referenceMethods.get(key)) {
						appendNewLine(buffer);
						appendTab(buffer, 2);
						buffer.append(a.a(""));
						appendNewLine(buffer);
					}
					appendTab(buffer);
					buffer.append(a.a(""));
					appendNewLine(buffer, 2);
				}
			} else {
				appendNewLine(buffer);
			}
		} catch (Exception e) {
			// The failure is logged and the partial buffer is discarded. The caller receives the
			// generated error function instead of an exception.
			logger.error("SYSTEM", "", e.getMessage(), e);
			buffer = generateErrorFunction(rule, e);
		}
		return buffer.toString();
	}

	public void parseRemark(StringBuilder buffer, Element elem, String tab) {
		// getValue gathers all text under the REMARK element, and a blank remark writes nothing.
		String commentStr = elem.getValue();
		insertComment(buffer, commentStr, tab);
	}
}
