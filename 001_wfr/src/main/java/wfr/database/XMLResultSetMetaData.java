/*
 * Keeps an in-memory copy of JDBC column metadata and answers the ResultSetMetaData getters from
 * that copy. The copy comes either from a live ResultSetMetaData or from an XML file parsed with
 * JDOM through Functions.parseXML. Both constructors fill a map from column index to an
 * XMLResultSetMetaDataItem and set columnCount. The per-column getters then read one field of the
 * item returned by getItem. After construction nothing calls back into the source, so later reads
 * need no database access.
 */
package wfr.database;

import java.io.File;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.util.Functions;

public class XMLResultSetMetaData implements ResultSetMetaData{

  /**
   * Maps a column index to its copied attributes. When copied from a live source the keys are the
   * 1-based JDBC indexes; when read from XML they are whatever each column's "int" element holds.
   */
  private Map<Integer, XMLResultSetMetaDataItem> data = new HashMap<Integer, XMLResultSetMetaDataItem>();
  /**
   * Stored apart from the map rather than taken from data.size(). In the XML case it is read from
   * the file, so it need not match the number of entries.
   */
  private int columnCount;
  public String getColumnClassName(int column) throws SQLException {
    return getItem(column).columnClassName;
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return getItem(column).isCaseSensitive;
  }

  public boolean isCurrency(int column) throws SQLException {
    return getItem(column).isCurrency;
  }

  /**
   * Returns null for an index that was never stored, so every per-column getter then throws
   * NullPointerException instead of SQLException.
   */
  private XMLResultSetMetaDataItem getItem(int column) {
    return data.get(column);
  }

  public String getColumnTypeName(int column) throws SQLException {
    return getItem(column).columnTypeName;
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return getItem(column).isDefinitelyWritable;
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    return getItem(column).columnDisplaySize;
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    return getItem(column).isAutoIncrement;
  }

  public boolean isReadOnly(int column) throws SQLException {
    return getItem(column).isReadOnly;
  }

  public int getColumnType(int column) throws SQLException {
    return getItem(column).columnType;
  }

  public String getCatalogName(int column) throws SQLException {
    return getItem(column).catalogName;
  }

  public String getColumnName(int column) throws SQLException {
    return getItem(column).columnName;
  }

  /**
   * Answers false for any interface, so callers never go on to unwrap this object.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  public boolean isWritable(int column) throws SQLException {
    return getItem(column).isWritable;
  }

  public int getScale(int column) throws SQLException {
    return getItem(column).scale;
  }

  public int getPrecision(int column) throws SQLException {
    return getItem(column).precision;
  }

  public String getTableName(int column) throws SQLException {
    return getItem(column).tableName;
  }

  public boolean isSearchable(int column) throws SQLException {
    return getItem(column).isSearchable;
  }

  public int isNullable(int column) throws SQLException {
    return getItem(column).isNullable;
  }

  /**
   * Copies every attribute of each column eagerly, so the source can be discarded once this
   * returns.
   */
  public XMLResultSetMetaData(ResultSetMetaData data) throws SQLException{
    for (int i = 1 ; i <= data.getColumnCount(); i++){
      XMLResultSetMetaDataItem item = new XMLResultSetMetaDataItem();
      item.catalogName = data.getCatalogName(i);
      item.columnClassName = data.getColumnClassName(i);
      item.columnDisplaySize = data.getColumnDisplaySize(i);
      item.columnLabel = data.getColumnLabel(i);
      item.columnName = data.getColumnName(i);
      item.columnType = data.getColumnType(i);
      item.columnTypeName = data.getColumnTypeName(i);
      item.precision = data.getPrecision(i);
      item.scale = data.getScale(i);
      item.schemaName = data.getSchemaName(i);
      item.tableName = data.getTableName(i);
      item.isAutoIncrement = data.isAutoIncrement(i);
      item.isCaseSensitive = data.isCaseSensitive(i);
      item.isCurrency = data.isCurrency(i);
      item.isDefinitelyWritable = data.isDefinitelyWritable(i);
      item.isNullable = data.isNullable(i);
      item.isReadOnly = data.isReadOnly(i);
      item.isSearchable = data.isSearchable(i);
      item.isSigned = data.isSigned(i);
      item.isWritable = data.isWritable(i);
      // Keyed by the same 1-based i the source was read with, so getters take the usual JDBC
      // index; a source with 3 columns yields keys 1, 2 and 3.
      this.data.put(i, item);
    }
    this.columnCount = data.getColumnCount();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return null;
  }

  public boolean isSigned(int column) throws SQLException {
    return getItem(column).isSigned;
  }

  public int getColumnCount() throws SQLException {
    return this.columnCount;
  }

  public String getColumnLabel(int column) throws SQLException {
    return getItem(column).columnLabel;
  }

  /**
   * If parseXML returns null, nothing is filled: the map stays empty and getColumnCount returns 0.
   * A missing element fails with NullPointerException and a non-numeric value with
   * NumberFormatException; both escape through the throws Exception clause.
   */
  public XMLResultSetMetaData(File xmlFile) throws Exception{
    Document doc;
    if((doc = Functions.parseXML(xmlFile.getAbsolutePath(), null, false))!=null){
      Element rmd = doc.getRootElement().getChild(a.a(""));
      // Each child of this element describes one column, and its fields are read from child
      // elements looked up by name.
      List<Element> columns = rmd.getChild(a.a("")).getChildren();
      for (int i = 0; i < columns.size(); i++){
        XMLResultSetMetaDataItem item = new XMLResultSetMetaDataItem();
        Element col = columns.get(i);
        Element field = col.getChild("");
        item.catalogName = field.getChild(a.a("")).getValue();
        item.columnClassName = field.getChild(a.a("")).getValue();
        // Numeric attributes must hold plain decimal integers, or Integer.parseInt throws and
        // construction stops partway.
        item.columnDisplaySize = Integer.parseInt(field.getChild(a.a("")).getValue());
        item.columnLabel = field.getChild(a.a("")).getValue();
        item.columnName = field.getChild(a.a("")).getValue();
        item.columnType = Integer.parseInt(field.getChild(a.a("")).getValue());
        item.columnTypeName = field.getChild(a.a("")).getValue();
        item.precision = Integer.parseInt(field.getChild(a.a("")).getValue());
        item.scale = Integer.parseInt(field.getChild(a.a("")).getValue());
        item.schemaName = field.getChild(a.a("")).getValue();
        item.tableName = field.getChild(a.a("")).getValue();
        // Boolean.parseBoolean yields true only for "true" in any letter case; an empty or
        // absent-looking value reads as false rather than failing.
        item.isAutoIncrement = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        item.isCaseSensitive = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        item.isCurrency = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        item.isDefinitelyWritable = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        // Kept as an int, unlike the other flags, because ResultSetMetaData.isNullable reports one
        // of its int constants.
        item.isNullable = Integer.parseInt(field.getChild(a.a("")).getValue());
        item.isReadOnly = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        item.isSearchable = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        item.isSigned = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        item.isWritable = Boolean.parseBoolean(field.getChild(a.a("")).getValue());
        // The key comes from the column's "int" element, not the loop position, so the order of
        // the elements in the file does not decide the index.
        this.data.put(Integer.parseInt(col.getChild("int").getValue()), item);
      }
      // The count is read from its own element rather than from columns.size().
      this.columnCount = Integer.parseInt(rmd.getChild(a.a("")).getValue());
    }
  }

  public String getSchemaName(int column) throws SQLException {
    return getItem(column).schemaName;
  }

}
