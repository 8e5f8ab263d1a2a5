/*
 * Static helpers for pages. Most of them pass straight through to `Functions`, `WFRSystem`,
 * `Resources` or `Settings`, while `version()` and `type()` return fixed strings.
 */
package wfr.tags;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.Language;
import wfr.util.Resources;
import wfr.util.Settings;

public class JspFunctionsTag {
	/**
	 * Passes the form and application resources unchanged to `Functions.translate`.
	 */
	public static String translate(String str,WFRForm form,ApplicationResources appResources)
    {
	    return Functions.translate(str,form,appResources);
    }
	public static String version() {
		return "3.8.0.72";
	}
	public static Boolean isStandardType() {
		return WFRSystem.isStandardType();
	}
	public static Boolean isProfessionalType() {
		return WFRSystem.isProfessionalType();
	}
	public static Boolean isExtremeType() {
		return WFRSystem.isExtremeType();
	}
	public static Boolean isEnterpriseType() {
		return WFRSystem.isEnterpriseType();
	}
	/**
	 * Returns a constant and does not consult the `WFRSystem` edition checks above.
	 */
	public static String type() {
		return "Extreme";
	}
	
	public static String toHTML(String str)
	{
		return Functions.stringToHTMLString(str);
	}
	public static String charset()
	{
		return Settings.CHARSET;
	}
	public static Map<String,Language> locales()
	{
		return Resources.getLanguages();
	}
	/**
	 * Returns the locale `Resources` chooses for this request.
	 */
	public static Locale locale(HttpServletRequest request)
	{
		return Resources.getLocale(request);
	}
	
}
