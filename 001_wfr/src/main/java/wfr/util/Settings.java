/*
 * Static, non-final settings holding JRE, charset and page-extension strings.
 */
package wfr.util;

public class Settings {
	public static String JRE = "6";
	public static String CHARSET = "UTF-8";

	public static String PAGES_EXTENSION = ".do";
}
