/*
 * Looks up and formats localized messages, and supplies locale-specific decimal symbols and date
 * and time patterns, for one chosen locale. Static factories pick that locale from a request
 * parameter, the session, a cookie or configuration. They store the instance in the session and in
 * a per-thread slot, which getThreadResources reads later, falling back to a shared default. A
 * static map of supported languages, seeded with four locales, is replaced by the configured list
 * on the first getInstance call. Missing keys produce a bracketed locale-and-key marker instead of
 * an exception.
 */
package wfr.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSSystemManager;

/**
 * The bundle is transient, so after deserialization getBundle reloads it for DEFAULT_LOCALE, which
 * also resets the date format and decimal symbols to that locale.
 */
public class Resources implements Serializable {
	private SimpleDateFormat dateFormat;

	/**
	 * Set by fillLanguagesMap and cleared only by reset.
	 */
	private static boolean hasFillLanguages = false;
	/**
	 * Filled by every request-based constructor and by getInstance when it reuses the session's
	 * instance; each thread reads only its own value.
	 */
	private static final ThreadLocal<Resources> CURRENT_RESOURCES = new ThreadLocal<Resources>();

	public static final Locale SPANISH = new Locale(a.a(""), a.a(""));
	private DecimalFormatSymbols decimalSymbols;
	public static Locale DEFAULT_LOCALE;

	private transient ResourceBundle bundle;
	public static final Locale BRAZIL = new Locale(a.a(""), a.a(""));

	private static final long serialVersionUID = 2054095487678069664L;
	private static Resources DEFAULT_RESOURCES;
	public static final boolean I18N_FIXED = false;

	/**
	 * Keyed by locale.toString() for the defaults but by the raw configured strings once
	 * fillLanguagesMap replaces it; constructors check membership with these keys before accepting
	 * a locale.
	 */
	private static LinkedHashMap<String, Language> languages = new LinkedHashMap<String, Language>();

	static {
		DEFAULT_LOCALE = BRAZIL;
		// The languages map is still empty at this point, so the constructor falls back to
		// DEFAULT_LOCALE, which is why that field is assigned first.
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
		defaultLanguages();
	}

	/**
	 * Uses the message's value as the bundle key and fills its {0}-style placeholders from
	 * messageArray in the bundle's locale; e.g. a pattern with one placeholder and argument 5
	 * yields the pattern with 5 in its place.
	 */
	public String getString(ExceptionMessage exceptionMessage, Object... messageArray) {
		try {
			String moduleBundleMessage = getBundle()
					.getString(exceptionMessage.getValue());
			MessageFormat moduleMessageFormat = new MessageFormat(
					moduleBundleMessage, getLocale());
			String localized = moduleMessageFormat.format(messageArray);
			return replaceUnicodeQuote(localized);
		} catch (MissingResourceException mre) {
			return replaceUnicodeQuote(handleMissingResource(exceptionMessage
					.getValue()));
		}
	}

	/**
	 * Builds the shared default instance and leaves the session and thread slot alone; a locale
	 * whose toString is not a languages key becomes DEFAULT_LOCALE.
	 */
	private Resources(Locale locale) {
		if (!languages.containsKey(locale.toString()))
			locale = DEFAULT_LOCALE;
		setBundle(locale);

	}

	public String getString(String key) {
		try {
			String resource = getBundle().getString(key);
			return replaceUnicodeQuote(resource);
		} catch (MissingResourceException mre) {
			return replaceUnicodeQuote(handleMissingResource(key));
		}
	}

	/**
	 * ResourceBundle may fall back to a parent bundle, so the bundle's locale, which getLocale
	 * reports, can differ from the one given here, while the decimal symbols and date format
	 * always use the given one.
	 */
	private void setBundle(Locale locale) {
		bundle = ResourceBundle.getBundle(a.a("wfr.util.messages"), locale);
		decimalSymbols = new DecimalFormatSymbols(locale);
		dateFormat = SimpleDateFormat.class
				.cast(DateFormat.getDateInstance(DateFormat.SHORT, locale));
	}

	/**
	 * Same as the ExceptionMessage variant but with a plain key; a missing key yields the marker
	 * and the arguments are ignored.
	 */
	public String getString(String key, Object... messageArray) {
		try {
			String moduleBundleMessage = getBundle().getString(key);
			MessageFormat moduleMessageFormat = new MessageFormat(
					moduleBundleMessage, getLocale());
			return replaceUnicodeQuote(moduleMessageFormat
					.format(messageArray));
		} catch (MissingResourceException mre) {
			return replaceUnicodeQuote(handleMissingResource(key));
		}
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * Takes the locale as Functions resolves it from the request, without checking it against the
	 * languages map; a null request skips the session step but still sets the thread slot.
	 */
	private Resources(HttpServletRequest request) {
		Locale locale = Functions.getLocale(request);
		setBundle(locale);

		if (request != null)
			request.getSession().setAttribute(SessionKeys.LOCALE, this);
		setThreadResources(this);
	}

	/**
	 * Applied to every string the getString overloads return, markers and defaults included; the
	 * input must not be null.
	 */
	private String replaceUnicodeQuote(String string) {
		return string.replace(a.a(""), a.a(""));
	}


	public String getDateTimePattern(int style) {
		return getDatePattern() + a.a("") + getTimePattern(style);
	}

	/**
	 * 13 matches no case in getTimePattern, so the final return supplies the pattern.
	 */
	public String getTimePattern() {
		return getTimePattern(13);
	}
	
	/**
	 * Falls back to the default locale's script when this locale's is null or blank; the result is
	 * trimmed.
	 */
	public String getI18NFilePath() {
		String i18njs = WFRRuleJSSystemManager.getI18NJs(this.getLocale().toString());
		if ( i18njs == null || i18njs.trim().length() == 0){
			i18njs = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString());
		} 
		return i18njs.trim();
	}
	
	/**
	 * Built from the bundle's actual locale, which may differ from the requested one, with the key
	 * inside square brackets.
	 */
	private String handleMissingResource(String key) {
		return "[" + getBundle().getLocale().toString() + a.a("") + key + "]";
	}

	/**
	 * An unsupported locale is replaced by the request's locale rather than DEFAULT_LOCALE.
	 */
	private Resources(HttpServletRequest request, Locale locale) {
		if (!languages.containsKey(locale.toString()))
			locale = Functions.getLocale(request);
		setBundle(locale);
		if (request != null)
			request.getSession().setAttribute(SessionKeys.LOCALE, this);
		setThreadResources(this);
	}

	/**
	 * Precedence runs: the locale request parameter, then the instance already in the session,
	 * then the WebrunLocale cookie, then configuration. A parameter wins over the session and the
	 * new instance replaces the session attribute, so the switch persists for later requests.
	 * fillLanguagesMap must run first so the string constructor checks the configured languages.
	 */
	public static Resources getInstance(HttpServletRequest request) {
		fillLanguagesMap();

		String requestLocale = request.getParameter("locale");
		if (requestLocale != null && requestLocale.trim().length() > 0)
			return new Resources(request, requestLocale);

		Resources resources = (Resources) request.getSession().getAttribute(
				SessionKeys.LOCALE);
		if (resources != null) {
			setThreadResources(resources);
			return resources;
		}

		String locale = Functions.getCookie(request, "WebrunLocale");

		if (locale != null && locale.trim().length() > 0)
			return new Resources(request, locale);

		return new Resources(request, WFRConfig.config().get(a.a(""), a.a("")));
	}

	public static void setThreadResources(Resources resources) {
		CURRENT_RESOURCES.set(resources);
	}

	/**
	 * Seeds four locales; the LinkedHashMap keeps this insertion order for getLanguages.
	 */
	private static void defaultLanguages() {
		languages.put(BRAZIL.toString(), new Language(BRAZIL, "Portugu\u00eas (Brasil)"));
		languages.put(Locale.US.toString(), new Language(Locale.US, "English (USA)"));
		languages.put(SPANISH.toString(), new Language(SPANISH, "Espa\u00f1ol"));
		languages.put(Locale.FRANCE.toString(), new Language(Locale.FRANCE, "Fran\u00e7ais"));
	}

	/**
	 * Each ExceptionMessage is translated first, and the resulting texts become the format
	 * arguments.
	 */
	public String getString(String key, ExceptionMessage... variables) {
		return getString(key, toObjectArray(variables));
	}

	/**
	 * Resolves the string through the languages map, e.g. "en_US" finds Locale.US while the
	 * defaults are in place; an unknown string uses the request's locale.
	 */
	private Resources(HttpServletRequest request, String locale) {
		Locale realLocale;

		if (languages.containsKey(locale))
			realLocale = languages.get(locale).getLocale();
		else
			realLocale = Functions.getLocale(request);

		setBundle(realLocale);

		if (request != null)
			request.getSession().setAttribute(SessionKeys.LOCALE, this);
		setThreadResources(this);
	}

	public DecimalFormatSymbols getDecimalSymbols() {
		return decimalSymbols;
	}

	/**
	 * A non-blank string wins over the request; a blank or null one falls back to the request.
	 */
	private static Locale getLocale(HttpServletRequest request, String locale) {
		if (locale != null && locale.trim().length() > 0)
			return Functions.getLocale(locale);
		else
			return Functions.getLocale(request);
	}

	/**
	 * Returns the live map, so callers' changes affect later membership checks.
	 */
	public static Map<String, Language> getLanguages() {
		return languages;
	}

	/**
	 * Always builds a new instance without consulting the session, and that instance replaces the
	 * session attribute.
	 */
	public static Resources getInstance(HttpServletRequest request,
			String language) {
		fillLanguagesMap();
		return new Resources(request, getLocale(request, language));
	}

	/**
	 * Goes through getInstance, so it can create and store a new instance in the session and
	 * thread slot as a side effect.
	 */
	public static Locale getLocale(HttpServletRequest request) {
		return getInstance(request).getLocale();
	}

	/**
	 * Styles 10 and 11 share one pattern; 13 and any unlisted value take the last return.
	 */
	public String getTimePattern(int style) {
		switch (style) {
		case 10:
		case 11:
			return a.a("");
		case 12:
			return a.a("");
		case 14:
		    return a.a("");
		}
		return a.a("");
	}

	/**
	 * Reports the bundle's locale, not necessarily the one requested.
	 */
	public Locale getLocale() {
		return getBundle().getLocale();
	}

	/**
	 * A null message yields a fixed constant instead of a lookup.
	 */
	public String getString(ExceptionMessage exceptionMessage) {
		return exceptionMessage == null ? a.a("")
				: getString(exceptionMessage.getValue());
	}

	/**
	 * Returns a String[] typed as Object[]; a null entry becomes the constant from
	 * getString(ExceptionMessage).
	 */
	private Object[] toObjectArray(ExceptionMessage... variables) {
		String[] messages = new String[variables.length];
		for (int i = 0; i < variables.length; i++)
			messages[i] = getString(variables[i]);

		return messages;
	}

	public String getDateTimePattern() {
		return getDateTimePattern(13);
	}

	/**
	 * Unknown names map to DEFAULT_LOCALE instead of null.
	 */
	public static Locale getLocaleByLanguage(String language) {
		Language selectedLanguage = languages.get(language);
		if (selectedLanguage == null)
			return DEFAULT_LOCALE;
		return selectedLanguage.getLocale();
	}

	public static Resources getThreadResources() {
		Resources resources = CURRENT_RESOURCES.get();
		return resources == null ? DEFAULT_RESOURCES : resources;
	}

	/**
	 * Runs once until reset, with the flag set before the configuration is read. With an empty
	 * configured list the four defaults stay; otherwise the map is cleared and rebuilt in
	 * configured order, each key's first value becoming the display name. With two entries
	 * DEFAULT_LOCALE is kept; with one it is replaced.
	 */
	private static void fillLanguagesMap() {
		if (!hasFillLanguages) {
			hasFillLanguages = true;

			Map<String, List<String>> realLanguages = WFRConfig.config()
					.getList(a.a(""));
			if (realLanguages.size() > 0) {
				// A single configured language also becomes the default locale
				boolean sizeOne = realLanguages.size() == 1;
				languages.clear();
				for (String realLanguage : realLanguages.keySet()) {
					Locale locale = Functions.getLocale(realLanguage);
					Language newLanguage = new Language(locale,
							realLanguages.get(realLanguage).get(0));
					languages.put(realLanguage, newLanguage);
					if (sizeOne)
						DEFAULT_LOCALE = locale;
				}
			}
		}
	}

	public String getString(ExceptionMessage exceptionMessage,
			ExceptionMessage... variables) {
		return getString(exceptionMessage, toObjectArray(variables));
	}

	/**
	 * Rebuilds the default instance last so it sees any DEFAULT_LOCALE set by fillLanguagesMap;
	 * DEFAULT_LOCALE itself is not restored to BRAZIL first.
	 */
	protected static void reset() {
		hasFillLanguages = false;
		languages = new LinkedHashMap<String, Language>();
		defaultLanguages();
		fillLanguagesMap();
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
	}

	/**
	 * Static form of getI18NFilePath for an explicit locale.
	 */
	public static String i18nFilePath(Locale locale) {
		String i18njs = WFRRuleJSSystemManager.getI18NJs(locale.toString());
		if ( i18njs == null || i18njs.trim().length() == 0){
			i18njs = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
		}
		return i18njs.trim();
	}

	/**
	 * A missing key returns defaultValue, passed through the same replacement, instead of the
	 * marker.
	 */
	public String getString(String key, String defaultValue) {
		try {
			String resource = getBundle().getString(key);
			return replaceUnicodeQuote(resource);
		} catch (MissingResourceException mre) {
			return replaceUnicodeQuote(defaultValue);
		}
	}

	/**
	 * Reloads for DEFAULT_LOCALE when bundle is null, as it is after deserialization.
	 */
	public ResourceBundle getBundle() {
		if (bundle == null)
			setBundle(DEFAULT_LOCALE);
		return bundle;
	}

	// Pads the short date pattern to four year digits and two month and day digits
	public String getDatePattern() {
		// Counts each letter, then inserts the missing ones where the searched text first occurs;
		// e.g. a pattern with yy, M and d gets two y, one M and one d.
		StringBuilder datePatternBuilder = new StringBuilder(dateFormat
				.toPattern());
		int yCount = 0;
		int MCount = 0;
		int dCount = 0;
		for (int i = 0; i < datePatternBuilder.length(); i++) {
			switch (datePatternBuilder.charAt(i)) {
			case 'y':
				yCount++;
				break;
			case 'M':
				MCount++;
				break;
			case 'd':
				dCount++;
				break;
			}
		}

		for (int i = 0; i < 4 - yCount; i++) {
			datePatternBuilder.insert(datePatternBuilder
					.indexOf(a.a("")), 'y');
		}
		for (int i = 0; i < 2 - MCount; i++) {
			datePatternBuilder.insert(datePatternBuilder
					.indexOf(a.a("")), 'M');
		}
		for (int i = 0; i < 2 - dCount; i++) {
			datePatternBuilder.insert(datePatternBuilder
					.indexOf(a.a("")), 'd');
		}
		return datePatternBuilder.toString();
	}
}
