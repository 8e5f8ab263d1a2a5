/*
 * Holds one column's ResultSetMetaData values as package-visible fields with no accessors.
 */
package wfr.database;

import java.io.Serializable;

/**
 * Metadados de uma coluna do XMLResultSetMetaData.
 */
public class XMLResultSetMetaDataItem implements Serializable {

	private static final long serialVersionUID = -5315287364915296532L;

	String catalogName;
	String columnClassName;
	int columnDisplaySize;
	String columnLabel;
	String columnName;
	int columnType;
	String columnTypeName;
	int precision;
	int scale;
	String schemaName;
	String tableName;
	boolean isAutoIncrement;
	boolean isCaseSensitive;
	boolean isCurrency;
	boolean isDefinitelyWritable;
	/**
	 * An int here, so it can hold the nullability constants rather than a plain yes or no.
	 */
	int isNullable;
	boolean isReadOnly;
	boolean isSearchable;
	boolean isSigned;
	boolean isWritable;
}
