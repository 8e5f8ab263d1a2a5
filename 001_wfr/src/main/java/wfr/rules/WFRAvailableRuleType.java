package wfr.rules;

/**
 * Kind of rules an action may write: server (Java) rules, client (JavaScript) rules or both.
 */
public enum WFRAvailableRuleType {

	JAVA,
	JS,
	JAVA_AND_JS

}
