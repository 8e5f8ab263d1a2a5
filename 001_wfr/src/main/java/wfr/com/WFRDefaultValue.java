/*
 * Keeps default values for a form's fields, per system, user and form, in a two-level map held by
 * htmlInterface (form code, then field name). setFieldDefaultValue takes a field's value from the
 * form's current result set, and removeFieldDefaultValue drops one. After either change, the
 * form's whole entry map is written as XML through XStream and Functions.saveDBFile.
 * loadFieldDefaultValuesMap reads that XML back with JDOM into a caller-supplied map. Dates, times
 * and doubles are stored as suffixed text by valuesToString and turned back into typed objects by
 * valuesFromString.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRDefaultValue implements Serializable {

private static final long serialVersionUID = 6538508515137509111L;

/**
 * One XStream instance is shared by all instances, so the aliases registered below apply to every
 * write.
 */
private static final XStream      stream                 = new XStream();

static{
    // These aliases set the XML element names for the list and its entries, and
    // readXmlDefaultValues reads child elements by matching names, so the two must change
    // together.
    stream.alias(a.a(""), ArrayList.class);
    stream.alias(a.a(""), WFRFieldDefaultValue.class);
}

private WFRForm                   form;

private HTMLInterface             htmlInterface;

private static Logger             logger                 = Logger.getLogger(WFRDefaultValue.class);

public void removeFieldDefaultValue(String fieldName) {
    Map<String, WFRFieldDefaultValue> fieldDefaultValuesMap;
    Map<String, Map<String, WFRFieldDefaultValue>> allDefaults = htmlInterface.getDefaultValuesMap();
    // There is no null check here, so the form must already have an entry map in the shared
    // defaults.
    fieldDefaultValuesMap = allDefaults.get(this.form.getCodeStr());
    fieldDefaultValuesMap.remove(fieldName);
    allDefaults.put(this.form.getCodeStr(), fieldDefaultValuesMap);
    // The file is rewritten from the remaining entries, so the removed field is gone from disk as
    // well as from memory.
    this.updateXML(fieldDefaultValuesMap);
}

public WFRDefaultValue(HTMLInterface htmlInterface, WFRForm form) {
    this.htmlInterface = htmlInterface;
    this.form = form;
}

public void setFieldDefaultValue(String fieldName) throws Exception {
    Map<String, WFRFieldDefaultValue> fieldDefaultValuesMap = null;
    Map<String, Map<String, WFRFieldDefaultValue>> allDefaults = this.htmlInterface.getDefaultValuesMap();
    if ((allDefaults != null) && allDefaults.containsKey(this.form.getCodeStr()))
        fieldDefaultValuesMap = allDefaults.get(this.form.getCodeStr());
    else
        fieldDefaultValuesMap = new HashMap();
    WFRFieldDefaultValue fieldDefaultValue = new WFRFieldDefaultValue();
    fieldDefaultValue.setFieldName(fieldName);
    ResultSet resultSet = this.htmlInterface.getData().getFormResultSet(this.form.getCodeStr(), HTMLInterface.CURRENT_REQUEST.get());
    // This raw object lasts only until valuesToString below replaces it with its stored text form.
    fieldDefaultValue.setFieldValue(resultSet.getObject(fieldName));
    fieldDefaultValuesMap.put(fieldName, fieldDefaultValue);
    allDefaults.put(this.form.getCodeStr(), fieldDefaultValuesMap);
    // This converts every entry of the form's map, not just the new one, so all saved defaults
    // take the current row's values before being written.
    valuesToString();
    updateXML(fieldDefaultValuesMap);
    fieldDefaultValuesMap = this.htmlInterface.getDefaultValuesMap().get(this.form.getCodeStr());
    // After the XML is written, the in-memory entries are turned back into typed objects so
    // callers see Date, Time or Double values again.
    valuesFromString(fieldDefaultValuesMap.values());
}

// Values are kept as text with a type suffix; convert them back to typed objects.
private void valuesFromString(Collection<WFRFieldDefaultValue> defaultValues) {
    WFRComponent comp;
    List<WFRComponent> list;
    String foo;
    Iterator<WFRFieldDefaultValue> it = defaultValues.iterator();
    while (it.hasNext()) {
        WFRFieldDefaultValue fieldDefaultValue = it.next();
        list = this.form.getComponentsByField2(fieldDefaultValue.getFieldName());
        // Only the first component bound to the field decides the data type used for conversion.
        comp = list.get(0);
        if (comp == null)
            continue;
        Object value = fieldDefaultValue.getFieldValue();
        if (value == null)
            continue;
        WFRDataType dt = comp.getDataField().getDataType();
        if (dt.isDate()) {
            foo = value.toString();
            // Text without the suffix marker, such as a value read as plain text, stays a String.
            if (foo.endsWith(a.a(""))) {
                // The text that Functions.getIniString returns for the marker is parsed as epoch
                // milliseconds, so a stored value built from a getTime of 1000 becomes new
                // Date(1000).
                value = new Date(Long.parseLong(Functions.getIniString(value.toString(), a.a(""))));
                fieldDefaultValue.setFieldValue(value);
            }
        } else if (dt.isTime() && (dt.getSQLType() != Types.VARCHAR)
                   && (dt.getSQLType() != Types.CHAR)) {
            foo = value.toString();
            if (foo.endsWith(a.a(""))) {
                value = new Time(Long.parseLong(Functions.getIniString(value.toString(), a.a(""))));
                fieldDefaultValue.setFieldValue(value);
            }
        } else if (dt.isDouble()) {
            foo = value.toString();
            if (foo.endsWith(a.a(""))) {
                value = Double.valueOf(Functions.getIniString(value.toString(), a.a("")));
                fieldDefaultValue.setFieldValue(value);
            }
        }
    }
}

private void valuesToString() throws Exception {
    // Values come from the form's result set for the current request, so the cursor must be on the
    // row whose values should become defaults.
    ResultSet resultSet = this.htmlInterface.getData().getFormResultSet(this.form.getCodeStr(), HTMLInterface.CURRENT_REQUEST.get());
    WFRComponent comp;
    List<WFRComponent> list;
    String fieldName;
    Map<String, WFRFieldDefaultValue> fieldDefaultValueMap;
    fieldDefaultValueMap = this.htmlInterface.getDefaultValuesMap().get(this.form.getCodeStr());
    Iterator<String> it = fieldDefaultValueMap.keySet().iterator();
    while (it.hasNext()) {
        fieldName = it.next();
        WFRFieldDefaultValue fieldDefaultValue = fieldDefaultValueMap.get(fieldName);
        list = this.form.getComponentsByField2(fieldName);
        comp = list.get(0);
        if (comp == null) {
            continue;
        }
        WFRDataType dt = comp.getDataField().getDataType();
        if (dt.isDate()) {
            Date date = resultSet.getDate(fieldName);
            // A SQL NULL date is stored as null, and anything else as its millisecond count
            // followed by the suffix marker.
            fieldDefaultValue.setFieldValue(date == null ? null : date.getTime() + a.a(""));
        } else if (dt.isTime() && (dt.getSQLType() != Types.VARCHAR)
                   && (dt.getSQLType() != Types.CHAR)) {
            Date time = resultSet.getTime(fieldName);
            fieldDefaultValue.setFieldValue(time == null ? null : time.getTime() + a.a(""));
        } else if (dt.isDouble()) {
            // getDouble returns 0 for SQL NULL, so a null double is stored as 0.0 with the suffix
            // marker.
            fieldDefaultValue.setFieldValue(resultSet.getDouble(fieldName) + a.a(""));
        } else {
            // Every other type is stored as the column's string value, with no suffix, so
            // valuesFromString leaves it unchanged.
            fieldDefaultValue.setFieldValue(resultSet.getString(fieldName));
        }
    }
}

private void updateXML(Map<String, WFRFieldDefaultValue> values) {
    ByteArrayOutputStream output = null;
    try {
        // The file name is built from the config dir, the system folder-settings code, the user
        // with backslashes replaced by underscores, and the form code, and
        // loadFieldDefaultValuesMap must build the same name.
        String fileName = WFRConfig.configDir() + a.a("") + this.htmlInterface.getSystem().getFolderSettingsCode()
                          + a.a("") + this.htmlInterface.getUser().replace('\\', '_') + a.a("")
                          + this.form.getCodeStr() + a.a("");
        output = new ByteArrayOutputStream();
        ArrayList<WFRFieldDefaultValue> list = new ArrayList();
        // The entries are copied into an ArrayList so the output uses the ArrayList alias as its
        // root element.
        list.addAll(values.values());
        list.trimToSize();
        stream.toXML(list, output);
        Functions.saveDBFile(this.htmlInterface.getSystem(), this.htmlInterface.getData().connection(),
                             fileName, output.toByteArray(),
                             this.htmlInterface.isExternalUserOrForm());
    } finally {
        if (output != null)
            try {
                output.close();
            } catch (IOException e) {}
    }
}

public void loadFieldDefaultValuesMap(Map<String, WFRFieldDefaultValue> fieldDefaultValuesMap) {
    // This path must match the one built in updateXML, or saved defaults are never found.
    String fileName = WFRConfig.configDir() + a.a("") + this.htmlInterface.getSystem().getFolderSettingsCode()
                      + a.a("") + this.htmlInterface.getUser().replace('\\', '_') + a.a("")
                      + this.form.getCodeStr() + a.a("");
    File file = Functions.getDBFile(this.htmlInterface.getSystem(), this.htmlInterface.getData().connection(), fileName,
                                    this.htmlInterface.isExternalUserOrForm());
    // If there is no stored file, the caller's map is left unchanged.
    if ((file != null) && file.exists()) {
        List<WFRFieldDefaultValue> fieldDefaultValues = this.readXmlDefaultValues(file);
        Iterator<WFRFieldDefaultValue> it = fieldDefaultValues.iterator();
        while (it.hasNext()) {
            WFRFieldDefaultValue fieldDefaultValue = it.next();
            // Entries are keyed by field name, so a repeated name in the file keeps the last one
            // read.
            fieldDefaultValuesMap.put(fieldDefaultValue.getFieldName(), fieldDefaultValue);
        }
    }
}

private List<WFRFieldDefaultValue> readXmlDefaultValues(File file) {
    ArrayList<WFRFieldDefaultValue> values = new ArrayList();
    try {
        Document doc = Functions.parseXML(file.getAbsolutePath(), null, false);
        Element rootElement = doc.getRootElement();
        // Each child of the root element holds one field, with its name and value as child texts.
        List fields = rootElement.getChildren();
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            Element fieldElement = (Element) it.next();
            WFRFieldDefaultValue fieldDefaultValue = new WFRFieldDefaultValue();
            fieldDefaultValue.setFieldName(fieldElement.getChildTextTrim(a.a("")));
            fieldDefaultValue.setFieldValue(fieldElement.getChildTextTrim(a.a("")));
            values.add(fieldDefaultValue);
        }
        values.trimToSize();
        this.valuesFromString(values);
    } catch (Exception e) {
        WFRDefaultValue.logger.error(this.htmlInterface.getUser(), this.htmlInterface.getSystem().getCode(), e);
    }
    return values;
}

}
