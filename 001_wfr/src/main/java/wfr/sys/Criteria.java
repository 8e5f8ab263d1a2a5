/*
 * Parses a ';'-separated link string into a map of keys to typed CriteriaItem values, then
 * resolves those values against a ResultSet, a form request or form field metadata. parseLink runs
 * first in the string constructors: it strips an optional join-type prefix and turns suffix-tagged
 * values into Long, Double, Boolean, Date or Timestamp. Other values stay strings that act as
 * references. A parseValues overload then swaps those strings for column or request values.
 * toString rebuilds a string from the current map and join type, and compareTo and equals compare
 * through it. With JOIN_TYPE_IGNORE_NULL, null-valued keys are left out of getKeys, size and
 * toString.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * Set of key/value conditions parsed from a ';'-separated link string.
 */
public class Criteria implements Comparable<Criteria>, Serializable {

    private static final long serialVersionUID = -6519269293656705280L;

    public static final int JOIN_TYPE_AND = 1;

    public static final int JOIN_TYPE_OR = 2;

    public static final int JOIN_TYPE_IGNORE_NULL = 3;

    /**
     * Shared instance with no items and the default AND join.
     */
    public static final Criteria BLANK_CRITERIA = new Criteria();

    public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""));

    /**
     * Changed only by resolveJoinType from the link prefix; defaults to AND.
     */
    private int joinType = JOIN_TYPE_AND;

    /**
     * Contain criterias
     */
    private HashMap<String, CriteriaItem> criteria = new HashMap<String, Criteria.CriteriaItem>();;

    private boolean emptyData = false;

    /**
     * One criterion value with an int type code: parseLink uses 5, addItem(key, value) uses 15 and
     * the metadata constructor uses 1.
     */
    public class CriteriaItem implements Serializable {

        public Object value;

        public int type;

        @Override
        public String toString() {
            // Null renders as the empty string, and other values get a per-type suffix after them.
            if (value == null) {
                return "";
            } else if (Functions.isLong(value)) {
                return value.toString() + a.a("");
            } else if (Functions.isDouble(value)) {
                return value.toString() + a.a("");
            } else if (Functions.isBoolean(value)) {
                return value.toString() + a.a("");
            } else if (isTimestamp(value)) {
                SimpleDateFormat df = new SimpleDateFormat(a.a(""));
                return df.format(value) + a.a("");
            } else if (isDate(value)) {
                SimpleDateFormat df = new SimpleDateFormat(a.a(""));
                return df.format(value) + a.a("");
            } else {
                return value.toString();
            }
        }

        public CriteriaItem(Object value, int type) {
            this.value = value;
            this.type = type;
        }

        public boolean isNull() {
            return (this.value == null);
        }
    }

    /**
     * Stands in for a null auto-increment column value and keeps the column name and ResultSet, so
     * getObject can re-read the column later from the same ResultSet.
     */
    public class AutoincValue {

        private String field;

        private ResultSet rs;

        public AutoincValue(String df, ResultSet rs) {
            this.field = df;
            this.rs = rs;
        }

        @Override
        public String toString() {
            return a.a("") + this.field + "" + rs;
        }

        public Object getObject() throws SQLException {
            return rs.getObject(field);
        }
    }

    public void addItem(String key, Object value, int type) {
        criteria.put(key, new CriteriaItem(value, type));
    }

    public Criteria(String criteriaData, ResultSet rs, WFRData data, HttpServletRequest request) throws Exception {
        this(criteriaData, rs, data, request, true);
    }

    /**
     * fix decides whether a component reference is always replaced by its request parameter, or
     * only when the request carries that parameter.
     */
    public Criteria(String criteriaData, ResultSet rs, WFRData data, HttpServletRequest request, boolean fix) throws Exception {
        parseLink(criteriaData);
        parseValues(rs, data, request, fix);
    }

    @Override
    public int compareTo(Criteria anotherCriteria) {
        // Compares the toString forms, so the result depends on the join flag, the keys and the
        // rendered values.
        return this.toString().compareTo(anotherCriteria.toString());
    }

    private boolean isTimestamp(Object value) {
        return value instanceof java.sql.Timestamp;
    }

    private boolean isDate(Object value) {
        return (value instanceof java.util.Date) || (value instanceof java.sql.Date);
    }

    /**
     * With the IGNORE_NULL join type only keys with non-null values are returned.
     */
    public Iterator<String> getKeys() {
        // This is the single key source for toString, updateFieldsType and, through getKeyList,
        // size, so IGNORE_NULL filtering applies to all three.
        if (joinType == JOIN_TYPE_IGNORE_NULL) {
            return getKeyList().iterator();
        } else {
            return criteria.keySet().iterator();
        }
    }

    /**
     * 
     * @param criteriaData - row string presentation of criteria
     * @param rs - resultset
     * @throws Exception
     */
    public Criteria(String criteriaData, ResultSet rs) throws Exception {
        // Each string value is resolved as a column name in rs; see parseValues(ResultSet).
        parseLink(criteriaData);
        parseValues(rs);
    }

    private void parseLink(String criteriaData) throws Exception {
        criteriaData = resolveJoinType(criteriaData);

        // Semicolons become newlines so the list split works on a single separator.
        List<String> parts = Functions.stringToList(criteriaData.replace(';', '\n'), "\n");
        for (int i = 0; i < parts.size(); i++) {
            String item = parts.get(i);
            String key = "";
            String value = "";
            int pos = 0;

            if ((pos = item.indexOf("")) != -1) {
                key = item.substring(0, pos);
                value = item.substring(pos + 1);
            } else {
                key = item;
            }

            // Parts that yield an empty key are skipped.
            if (key.length() > 0) {
                // Unless the config flag is true, the key is rebuilt from only the pattern's
                // matches joined together, and any other characters are dropped.
                if (!Functions.stringToBoolean(WFRConfig.config().get(a.a(""), a.a("")))) {
                    Pattern pattern = Pattern.compile(a.a(""));
                    Matcher m = pattern.matcher(key);
                    key = "";

                    while (m.find()) {
                        key += m.group(0);
                    }
                }

                Object val = null;

                // An empty value becomes null; after that the prefix check comes first and gives
                // an empty string, then the suffix picks the type and is removed before parsing.
                if (value.equals("")) {
                    val = null;
                } else if (value.startsWith(a.a(""))) {
                    val = "";
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    // A malformed number throws from valueOf, and the exception leaves the
                    // constructor.
                    val = Long.valueOf(value);
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    Resources r = Resources.getThreadResources();
                    // The thread locale's grouping separator is removed and its decimal separator
                    // replaced before Double.valueOf, so the text follows the user's number
                    // format.
                    String group = String.valueOf(r.getDecimalSymbols().getGroupingSeparator());
                    String dec = String.valueOf(r.getDecimalSymbols().getDecimalSeparator());
                    value = value.replaceAll(a.a("") + group, "").replaceAll(a.a("") + dec, a.a(""));
                    val = Double.valueOf(value);
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    val = Boolean.valueOf(value);
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    // Dates are parsed with the thread's Resources, then wrapped as java.sql.Date
                    // or Timestamp for JDBC.
                    val = new java.sql.Date(Functions.toDate(value, Resources.getThreadResources()).getTime());
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    val = new java.sql.Timestamp(Functions.toDate(value, Resources.getThreadResources()).getTime());
                } else {
                    // An untagged value stays a String, which the parseValues overloads later
                    // treat as a column or component reference.
                    val = value;
                }

                // A repeated key overwrites the earlier one, so the last occurrence wins.
                criteria.put(key, new CriteriaItem(val, 5));
            }
        }
    }

    /**
     * The three prefixes are checked in order, and each is cut by a fixed count (4, 5 or 13); with
     * no prefix the data and the AND join stay unchanged.
     */
    private String resolveJoinType(String criteriaData) {
        if (criteriaData.startsWith(a.a(""), 0)) {
            joinType = JOIN_TYPE_OR;
            return criteriaData.substring(4);
        } else if (criteriaData.startsWith(a.a(""), 0)) {
            joinType = JOIN_TYPE_AND;
            return criteriaData.substring(5);
        } else if (criteriaData.startsWith(a.a(""), 0)) {
            joinType = JOIN_TYPE_IGNORE_NULL;
            return criteriaData.substring(13);
        } else {
            return criteriaData;
        }
    }

    /**
     * Every non-null String value is looked up as a column. A null result from an auto-increment
     * column becomes an AutoincValue. If the lookup throws, for example because there is no such
     * column, the original string is kept, so literal strings survive. Typed values from parseLink
     * are not touched.
     */
    public void parseValues(ResultSet rs) throws Exception {
        for (Iterator<String> i = criteria.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            CriteriaItem item = getItem(key);
            if ((item.value != null) && (item.value instanceof String)) {
                String v = item.value.toString();

                try {
                    item.value = rs.getObject(v);
                    if ((item.value == null) && rs.getMetaData().isAutoIncrement(rs.findColumn(v))) {
                        item.value = new AutoincValue(v, rs);
                    }
                } catch (Exception e) {
                    item.value = v;
                }
            }
        }
    }

    /**
     * Matching uses equals, so Long 5 does not match Integer 5; a null argument never matches.
     */
    public boolean hasValue(Object value) throws Exception {
        if (value == null) {
            return false;
        }

        for (Iterator<String> i = criteria.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            CriteriaItem item = getItem(key);
            if ((item.value != null) && item.value.equals(value)) {
                return true;
            }
        }

        return false;
    }

    private List<String> getKeyList() {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> i = criteria.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (!criteria.get(key).isNull()) { // ignore null value for IGNORE_NULL join type
                keys.add(key.toString());
            }
        }
        return keys;
    }

    public boolean isEmptyData() {
        return this.emptyData;
    }

    public void parseValues(ResultSet rs, WFRData data, HttpServletRequest request) throws Exception {
        parseValues(rs, data, request, true);
    }

    public void addItem(String key, Object value) {
        criteria.put(key, new CriteriaItem(value, 15));
    }

    /**
     * @return row presentation of this criteria
     */
    @Override
    public String toString() {
        // The join flag is written only for non-AND types; items are then written as the key
        // followed by the item's text, with ';' between items and none after the last.
        Iterator<String> keys = getKeys();
        StringBuffer sb = new StringBuffer();
        if (joinType != JOIN_TYPE_AND) {
            sb.insert(0, getJoinTypeFlag() + a.a(""));
        }

        for (String key; keys.hasNext();) {
            key = keys.next();
            sb.append(key + "" + criteria.get(key));
            if (keys.hasNext()) {
                sb.append(';');
            }
        }

        return sb.toString();
    }

    /**
     * Converts string criteria values to the data types of the matching form fields.
     */
    public void updateFieldsType(WFRForm form) throws Exception {
        // The field name is the part of the key after the last separator. Only the first component
        // bound to that field, and its first metadata, are used. A value matching
        // COMPONENT_PATTERN gets the type text inserted by replace. Any other string is converted
        // by the field's data type. Keys with no component, metadata or type are left as they are.
        for (Iterator<String> keys = getKeys(); keys.hasNext();) {
            String key = keys.next();
            String name = null;
            int pos = 0;

            if ((pos = key.lastIndexOf(a.a(""))) > -1) {
                name = key.substring(pos + 1);
            } else {
                name = key;
            }

            List<WFRComponent> components = form.getComponentsByField2(name);

            if (!components.isEmpty()) {
                WFRComponent cmp = components.get(0);

                if (cmp != null) {
                    if ((cmp.getMetaDatas() != null) && (cmp.getMetaDatas().length > 0)) {
                        WFRMetaData metaData = cmp.getMetaDatas()[0];

                        if (metaData != null) {

                            String type = metaData.getDataTypeAsString();

                            if (type.length() > 0) {
                                CriteriaItem item = getItem(key);
                                if ((item.value != null) && (item.value instanceof String)) {

                                    Matcher m = Criteria.COMPONENT_PATTERN.matcher(item.value.toString());
                                    if (m.find()) {
                                        item.value = item.value.toString().replace(a.a(""), a.a("") + type + a.a(""));
                                    } else {
                                        if ((metaData.getDataField() != null) && (metaData.getDataField().getDataType() != null)) {
                                            item.value = metaData.getDataField().getDataType().getUpdateObjectValue(item.value.toString());
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Resolving mode - without data and form
     */
    public Criteria(String criteriaData) throws Exception {
        // Only parses the link; string values stay unresolved references until a parseValues call.
        parseLink(criteriaData);
    }

    /**
     * Builds an AND criteria from the current row: each metadata's real field is the key and the
     * value of its field column is the value, with type code 1.
     */
    public Criteria(List<WFRMetaData> metaDatas, ResultSet rs) throws Exception {
        for (Iterator<WFRMetaData> iter = metaDatas.iterator(); iter.hasNext();) {
            WFRMetaData metaData = iter.next();
            criteria.put(metaData.getRealField(), new CriteriaItem(rs.getObject(metaData.getField()), 1));
        }
    }

    public String getJoinType() {
        // IGNORE_NULL joins with AND because its null-valued keys are already dropped from the key
        // set.
        switch (joinType) {
        case JOIN_TYPE_AND:
            return "AND";
        case JOIN_TYPE_OR:
            return a.a("");
        case JOIN_TYPE_IGNORE_NULL:
            return "AND";
        default:
            return "AND";
        }
    }

    /**
     * For each String value, a COMPONENT_PATTERN match with both data and request given is handled
     * as a form reference. Group 1 names a component on the form chosen by a request parameter.
     * The request parameter built from the component code replaces the value, or, when fix is
     * false and that parameter is absent, a placeholder built from the component name and the form
     * GUID does. An unknown form or component leaves the string. Other values are read as columns.
     */
    public void parseValues(ResultSet rs, WFRData data, HttpServletRequest request, boolean fix) throws Exception {
        for (Iterator<String> i = criteria.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            CriteriaItem item = getItem(key);
            if ((item.value != null) && (item.value instanceof String)) {
                try {
                    String v = item.value.toString();
                    Matcher m = COMPONENT_PATTERN.matcher(v);

                    if (m.find() && (data != null) && (request != null)) {
                        String componentName = m.group(1);

                        WFRForm form = data.getSystem().getForm(request.getParameter(a.a("")), data.connection());
                        if (form != null) {
                            WFRComponent component = form.getComponentByName(componentName);
                            if (component != null) {
                                if (fix || (request.getParameterMap().containsKey(a.a("") + component.getCode()))) {
                                    item.value = request.getParameter(a.a("") + component.getCode());
                                } else {
                                    item.value = a.a("") + component.getName() + a.a("") + form.getGuid() + a.a("");
                                }

                                // An empty parameter is stored as null, so the auto-increment
                                // check and IGNORE_NULL treat it as missing.
                                if ((item.value != null) && (item.value.toString().length() == 0)) {
                                    item.value = null;
                                }
                            }
                        }
                    } else {
                        item.value = rs.getObject(v);
                    }

                    if ((item.value == null) && rs.getMetaData().isAutoIncrement(rs.findColumn(v))) {
                        item.value = new AutoincValue(v, rs);
                    }
                } catch (Exception e) {
                    // Unlike parseValues(ResultSet), a failed lookup sets null instead of keeping
                    // the string; a null rs on the column path ends here as well.
                    item.value = null;
                }
            }
        }
    }

    public Criteria() {
        super();
    }

    /**
     * Returns null for an unknown key.
     */
    public CriteriaItem getItem(String key) {
        return criteria.get(key);
    }

    public void setEmptyData(boolean b) {
        this.emptyData = b;
    }

    public int size() {
        // Counts only non-null items for IGNORE_NULL, matching what getKeys iterates.
        if (joinType == JOIN_TYPE_IGNORE_NULL) {
            return getKeyList().size();
        } else {
            return criteria.size();
        }
    }

    public boolean equals(Criteria obj) {
        // Two criteria are equal when their toString forms match.
        return toString().equals(obj.toString());
    }

    public String getJoinTypeFlag() {
        // The prefix toString writes for non-AND join types.
        switch (joinType) {
        case JOIN_TYPE_AND:
            return a.a("");
        case JOIN_TYPE_OR:
            return a.a("");
        case JOIN_TYPE_IGNORE_NULL:
            return a.a("");
        default:
            return a.a("");
        }
    }
}
