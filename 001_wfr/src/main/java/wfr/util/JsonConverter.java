/*
 * Wraps a string-to-string map, parsed from JSON text or supplied directly, and reads its values
 * as typed results. Missing or unparsable numbers come back as zero, and a blank date comes back
 * as null.
 */
package wfr.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class JsonConverter{
    /**
     * Kept only for toString; null when the map constructor is used.
     */
    private String json;

    public Collection<String> getValues() {
        return mappings.values();
    }

    /**
     * Missing, blank or bad values give 0; "12" gives 12, while " 12" and "abc" give 0 because
     * parseInt does not trim.
     */
    public int getValueAsInt(String key)
    {
        int i = 0;
        String s = getValue(key);

        if (s != null && s.trim().length() > 0)
        {
            try {
                i = Integer.parseInt(s);
            }catch (NumberFormatException ignored) {}
        }

        return i;
    }

    /**
     * getMappings, getKeys and getValues return this map or its views directly, so changes made
     * through them reach every getter.
     */
    private Map<String, String> mappings;

    public JsonConverter(String json)
    {
        this.json = json;
        mappings = Functions.fromJson(json);
    }

    public String getValue(String key)
    {
        return mappings.get(key);
    }

    public Date getValueAsDate(String key)
    {
        // An empty pattern is handed to Functions.toDate, which decides how to read it.
        return getValueAsDate(key, "");
    }

    public Set<String> getKeys()
    {
        return mappings.keySet();
    }

    public JsonConverter(Map<String, String> mappings)
    {
        // The map is used as given, with no copy, and toString returns null.
        this.mappings = mappings;
    }

    public Map<String, String> getMappings()
    {
        return mappings;
    }

    public double getValueAsDouble(String key)
    {
        double d = 0;

        String s = getValue(key);

        if (s != null && s.trim().length() > 0)
        {
            try {
                // parseDouble trims whitespace, so " 1.5" gives 1.5 where the int and long forms
                // would give 0.
                d = Double.parseDouble(s);
            }catch (NumberFormatException ignored) {}
        }

        return d;
    }

    public long getValueAsLong(String key)
    {
        long l = 0;

        String s = getValue(key);

        if (s != null && s.trim().length() > 0)
        {
            try {
                l = Long.parseLong(s);
            }catch (NumberFormatException ignored) {}
        }

        return l;
    }

    public Date getValueAsDate(String key, String pattern)
    {
        Date date = null;
        String value = getValue(key);

        // A null or whitespace-only value gives null without calling the parser.
        if (value != null && value.trim().length() > 0)
            date = Functions.toDate(value, pattern);

        return date;
    }

    public boolean getValueAsBoolean(String key)
    {
        // Only "true", ignoring case, gives true; null or any other text gives false.
        return Boolean.parseBoolean(getValue(key));
    }
    
    @Override
    public String toString()
    {
        return json;
    }
}
