/*
 * Session attribute names; LOCALE stores the session's Resources instance.
 */
package wfr.util;

public interface SessionKeys {
	public static final String AUTHENTICATION_DATA = "AuthenticationData";
	public static final String RULE_PROGRESS_BAR = "ruleProgressBar";
	public static final String LOCALE = "locale";
}
