/*
 * Pairs a Locale with a display description, prints as the locale's string, and orders by
 * description ignoring case.
 */
package wfr.util;

import java.io.Serializable;
import java.util.Locale;

public class Language implements Serializable, Comparable<Language>
{
    private static final long serialVersionUID = -1978276323282942717L;

    /**
     * Fixed description strings, with non-ASCII letters written as Unicode escapes.
     */
    public final static String SPANISH = "Espa\u00f1ol";

    public final static String ENGLISH = "English (USA)";

    public final static String FRENCH = "Fran\u00e7ais";

    public final static String PORTUGUESE = "Portugu\u00eas (Brasil)";

    private Locale locale;

    public Locale getLocale() {
        return locale;
    }

    private String description;

    public String getDescription()
    {
        return description;
    }
    
    private static final String UNDEFINED_LOCALE = "Undefined Locale";

    @Override
    public String toString()
    {
        // A null locale prints a fixed label instead of throwing.
        if (locale == null)
            return UNDEFINED_LOCALE;

        return locale.toString();
    }

    public Language(Locale locale, String description)
    {
        this(locale);
        this.description = description;
    }

    /**
     * The description stays null here, but compareTo needs non-null descriptions on both sides.
     */
    public Language(Locale locale)
    {
        this.locale = locale;
    }

    @Override
    public int compareTo(Language language) {
        // Null sorts before any language; otherwise only descriptions count, e.g. "English (USA)"
        // before "Español".
        if (language == null)
            return 1;
        return getDescription().compareToIgnoreCase(language.getDescription());
    }
}
