/*
 * Exposes a table's column layout through the JDBC ResultSet interface without any rows. Either
 * constructor builds an XMLResultSetMetaData, from a live ResultSet's metadata or from a File, and
 * stores it in the single metadata field; getMetaData and findColumn are the only methods that
 * read it. Every other method returns a fixed null, 0 or false, or does nothing. Because next
 * returns false, a caller that loops over rows runs zero iterations and can only learn column
 * names, labels and count. close changes nothing, so no call order is required and all methods
 * behave the same before and after it.
 */
package wfr.database;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Every ResultSet method is written out here rather than passed on to another ResultSet. The
 * source passed to a constructor is used once to build the metadata and is not kept in any field
 * of this class.
 */
public class XMLResultSet implements ResultSet {

	/**
	 * Like every update method in this class, this returns without throwing. A caller that checks
	 * only for exceptions sees success, yet the value is kept nowhere and a later getter still
	 * returns null, 0 or false.
	 */
	@Override
	public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Each stream and reader getter returns null rather than an empty stream. Callers must
	 * null-check before reading, or they get a NullPointerException on the first read.
	 */
	@Override
	public InputStream getAsciiStream(final String s) throws SQLException {

		return null;

	}

	@Override
	public void updateSQLXML(final int columnIndex, final SQLXML xmlObject) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public SQLXML getSQLXML(final String s) throws SQLException {

		return null;

	}

	@Override
	public void updateCharacterStream(final String columnLabel, final Reader reader, final int length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Each date, time and timestamp getter returns null, whether it takes an index or a label. In
	 * the overloads that take a Calendar, the Calendar argument is never read.
	 */
	@Override
	public Date getDate(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateBinaryStream(final String columnLabel, final InputStream x, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Timestamp getTimestamp(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateLong(final int columnIndex, final long x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Blob getBlob(final String columnLabel) throws SQLException {

		return null;

	}

	/**
	 * Only the source's column description is taken. Its rows, its cursor position and its
	 * Statement are left untouched. An SQLException thrown by resultset.getMetaData() propagates
	 * out of this constructor, so no instance is created.
	 */
	public XMLResultSet(final ResultSet resultset) throws SQLException {

		metadata = new XMLResultSetMetaData(resultset.getMetaData());

	}

	@Override
	public void updateNCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateClob(final String columnLabel, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateDate(final int columnIndex, final Date x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Each numeric getter returns 0 and wasNull returns false, so a zero here can't be told apart
	 * from SQL NULL. The index is not checked against metadata.getColumnCount(), so index 0, a
	 * negative index or one past the last column also yield 0 with no SQLException.
	 */
	@Override
	public double getDouble(final int columnIndex) throws SQLException {

		return 0;

	}

	@Override
	public void updateByte(final int columnIndex, final byte x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * The file is handed straight to XMLResultSetMetaData. Because this constructor declares
	 * Exception, any checked or unchecked failure raised while building the metadata reaches the
	 * caller unchanged rather than wrapped in an SQLException.
	 */
	public XMLResultSet(final File file) throws Exception {

		metadata = new XMLResultSetMetaData(file);

	}

	@Override
	public Time getTime(final String columnLabel, final Calendar cal) throws SQLException {

		return null;

	}

	@Override
	public void updateRef(final String columnLabel, final Ref x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * No changes are ever pending, because the update methods store nothing, so there is nothing
	 * to discard.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public InputStream getUnicodeStream(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateString(final String columnLabel, final String x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateFloat(final int columnIndex, final float x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Time getTime(final int columnIndex, final Calendar cal) throws SQLException {

		return null;

	}

	@Override
	public byte[] getBytes(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateRowId(final int columnIndex, final RowId x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public RowId getRowId(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * The hint is not stored anywhere. getFetchDirection returns 0 whatever value was passed here.
	 */
	@Override
	public void setFetchDirection(final int direction) throws SQLException {

		// do nothing

	}

	@Override
	public void updateShort(final int columnIndex, final short x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateNCharacterStream(final String columnLabel, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Each cursor-position query, including isBeforeFirst, isAfterLast and isLast, answers false.
	 * With next never moving onto a row, there is no position to report.
	 */
	@Override
	public boolean isFirst() throws SQLException {

		return false;

	}

	@Override
	public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Blob getBlob(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public long getLong(final int columnIndex) throws SQLException {

		return 0;

	}

	@Override
	public void updateClob(final int columnIndex, final Clob x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * The requested size is dropped. getFetchSize keeps returning 0, so a caller can't read back
	 * what it set.
	 */
	@Override
	public void setFetchSize(final int rows) throws SQLException {

		// do nothing

	}

	@Override
	public void updateAsciiStream(final int columnIndex, final InputStream x, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public double getDouble(final String columnLabel) throws SQLException {

		return 0;

	}

	/**
	 * No insert row is created. insertRow, called afterwards, is also a no-op, so the sequence
	 * moveToInsertRow, update calls, insertRow, moveToCurrentRow completes without error and adds
	 * nothing.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public boolean isLast() throws SQLException {

		return false;

	}

	@Override
	public int getFetchDirection() throws SQLException {

		return 0;

	}

	@Override
	public Date getDate(final String columnLabel, final Calendar cal) throws SQLException {

		return null;

	}

	@Override
	public Ref getRef(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public boolean getBoolean(final int columnIndex) throws SQLException {

		return false;

	}

	@Override
	public Array getArray(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateAsciiStream(final String columnLabel, final InputStream x, final int length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateClob(final int columnIndex, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateNClob(final String columnLabel, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Returns 0. getConcurrency and getHoldability return 0 as well, so code that branches on
	 * these values takes the same path for every instance.
	 */
	@Override
	public int getType() throws SQLException {

		return 0;

	}

	@Override
	public void updateClob(final String columnLabel, final Clob x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateRowId(final String columnLabel, final RowId x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * The type map is never read, and the result is null for any label, exactly as in the overload
	 * without a map.
	 */
	@Override
	public Object getObject(final String columnLabel, final Map<String, Class<?>> map) throws SQLException {

		return null;

	}

	@Override
	public String getNString(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public BigDecimal getBigDecimal(final String columnLabel, final int scale) throws SQLException {

		return null;

	}

	@Override
	public Reader getNCharacterStream(final String columnLabel) throws SQLException {

		return null;

	}

	/**
	 * There is no positioned-update cursor, so no name is returned.
	 */
	@Override
	public String getCursorName() throws SQLException {

		return null;

	}

	/**
	 * The warning chain is always empty. clearWarnings has nothing to clear, and this keeps
	 * returning null after it.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {

		return null;

	}

	@Override
	public void updateDouble(final int columnIndex, final double x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateTimestamp(final String columnLabel, final Timestamp x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateCharacterStream(final String columnLabel, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateObject(final int columnIndex, final Object x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public String getString(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateFloat(final String columnLabel, final float x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public int getConcurrency() throws SQLException {

		return 0;

	}

	@Override
	public void updateBlob(final String columnLabel, final InputStream inputStream) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Both typed getObject overloads below call this method or its label twin. Whatever this
	 * returns is what they cast, so a change here changes their results too.
	 */
	@Override
	public Object getObject(final int columnIndex) throws SQLException {

		return null;

	}

	/**
	 * Goes through getObject(columnIndex) and then Class.cast. A null from that call casts to null
	 * for any type; a non-null value of the wrong class would raise ClassCastException. A null
	 * type causes a NullPointerException before any cast.
	 */
	@Override
	public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {

		return type.cast(getObject(columnIndex));

	}

	/**
	 * Same path as the index overload, through getObject(columnLabel). The label is not passed
	 * through findColumn, so an unknown label does not raise an SQLException here.
	 */
	@Override
	public <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException {

		return type.cast(getObject(columnLabel));

	}

	@Override
	public boolean rowInserted() throws SQLException {

		return false;

	}

	@Override
	public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {

		return null;

	}

	@Override
	public boolean isAfterLast() throws SQLException {

		return false;

	}

	/**
	 * Returns null for every interface, including ResultSet and this class itself, and
	 * isWrapperFor answers false. Code that calls unwrap must handle a null result instead of
	 * expecting an SQLException.
	 */
	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {

		return null;

	}

	@Override
	public void updateObject(final String columnLabel, final Object x, final int scaleOrLength) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public short getShort(final String columnLabel) throws SQLException {

		return 0;

	}

	@Override
	public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBinaryStream(final String columnLabel, final InputStream x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void clearWarnings() throws SQLException {

		// do nothing

	}

	@Override
	public void updateNull(final int columnIndex) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Stays false even after close, because close changes no state.
	 */
	@Override
	public boolean isClosed() throws SQLException {

		return false;

	}

	@Override
	public NClob getNClob(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateLong(final String columnLabel, final long x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Time getTime(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateBoolean(final String columnLabel, final boolean x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {

		return false;

	}

	@Override
	public boolean rowUpdated() throws SQLException {

		return false;

	}

	@Override
	public Timestamp getTimestamp(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateCharacterStream(final int columnIndex, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * The only lookup that consults the metadata. It returns the 1-based position of the first
	 * column whose name or label matches columnName, ignoring case. For example, with columns ID
	 * and Name, asking for "name" fails at i = 1, matches at i = 2 and returns 2.
	 */
	@Override
	public int findColumn(final String columnName) throws SQLException {

		// JDBC column indexes start at 1, so the scan starts there and not at 0.
		int i = 1;

		// The bound is inclusive and getColumnCount is called again on every pass. With zero
		// columns the body never runs and the method goes straight to the exception.
		while (i <= metadata.getColumnCount()) {

			// The name is tested before the label at each index. With duplicate names, the lowest
			// index wins. A null columnName never matches, because equalsIgnoreCase(null) is
			// false, so it ends in the exception below.
			if ((metadata.getColumnName(i).equalsIgnoreCase(columnName)) || (metadata.getColumnLabel(i).equalsIgnoreCase(columnName))) {

				return i;

			}
			else {

				// Advances only on a miss; a hit leaves the method at once.
				i++;

			}

		}

		// Reached only when no index from 1 to the column count matched. The message is the text
		// returned by StringDecoder.decode followed by the requested name as given, so callers can
		// see which lookup failed.
		throw new SQLException(StringDecoder.decode("") + columnName);

	}

	@Override
	public void updateSQLXML(final String columnLabel, final SQLXML xmlObject) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateArray(final int columnIndex, final Array x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * There is no current row to reload from any source.
	 */
	@Override
	public void refreshRow() throws SQLException {

		// do nothing

	}

	@Override
	public void moveToCurrentRow() throws SQLException {

		// do nothing

	}

	@Override
	public void updateAsciiStream(final String columnLabel, final InputStream x, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public String getString(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void insertRow() throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBinaryStream(final String columnLabel, final InputStream x, final int length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public short getShort(final int columnIndex) throws SQLException {

		return 0;

	}

	/**
	 * The cursor does not move, so isAfterLast still returns false afterwards.
	 */
	@Override
	public void afterLast() throws SQLException {

		// do nothing

	}

	@Override
	public Reader getCharacterStream(final String columnLabel) throws SQLException {

		return null;

	}

	/**
	 * Returns false on the very first call. A while (next()) loop therefore runs zero times, and
	 * the row getters are never reached by normal iteration.
	 */
	@Override
	public boolean next() throws SQLException {

		return false;

	}

	@Override
	public void updateInt(final String columnLabel, final int x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateTime(final int columnIndex, final Time x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateDate(final String columnLabel, final Date x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateTime(final String columnLabel, final Time x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void deleteRow() throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateNull(final String columnLabel) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBytes(final String columnLabel, final byte[] x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateShort(final String columnLabel, final short x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Date getDate(final int columnIndex, final Calendar cal) throws SQLException {

		return null;

	}

	@Override
	public byte getByte(final String columnLabel) throws SQLException {

		return 0;

	}

	@Override
	public void updateArray(final String columnLabel, final Array x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public boolean getBoolean(final String columnLabel) throws SQLException {

		return false;

	}

	@Override
	public RowId getRowId(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Object getObject(final int columnIndex, final Map<String, Class<?>> map) throws SQLException {

		return null;

	}

	@Override
	public void updateCharacterStream(final int columnIndex, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public byte[] getBytes(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public Clob getClob(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public boolean isBeforeFirst() throws SQLException {

		return false;

	}

	@Override
	public void updateByte(final String columnLabel, final byte x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public int getFetchSize() throws SQLException {

		return 0;

	}

	/**
	 * Returns the object built in the constructor. The field is assigned only there, so every call
	 * returns that same instance.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {

		return metadata;

	}

	@Override
	public void updateCharacterStream(final int columnIndex, final Reader reader, final int length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateNClob(final String columnLabel, final NClob nClob) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws SQLException {

		return null;

	}

	@Override
	public void updateNClob(final int columnIndex, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateAsciiStream(final String columnLabel, final InputStream x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Returns null with either constructor. The ResultSet constructor reads only getMetaData from
	 * its argument and does not record that ResultSet's Statement.
	 */
	@Override
	public Statement getStatement() throws SQLException {

		return null;

	}

	@Override
	public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public InputStream getBinaryStream(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public InputStream getUnicodeStream(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public URL getURL(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateObject(final int columnIndex, final Object x, final int scaleOrLength) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public float getFloat(final String columnLabel) throws SQLException {

		return 0;

	}

	@Override
	public void updateObject(final String columnLabel, final Object x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	/**
	 * Returns false for any row number, including 1 and -1, and moves nothing. first, last and
	 * relative behave the same way.
	 */
	@Override
	public boolean absolute(final int row) throws SQLException {

		return false;

	}

	@Override
	public InputStream getAsciiStream(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public Array getArray(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public String getNString(final String columnLabel) throws SQLException {

		return null;

	}

	/**
	 * A no-op. isBeforeFirst remains false afterwards.
	 */
	@Override
	public void beforeFirst() throws SQLException {

		// do nothing

	}

	@Override
	public void updateBinaryStream(final int columnIndex, final InputStream x, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public boolean last() throws SQLException {

		return false;

	}

	@Override
	public void updateBlob(final String columnLabel, final Blob x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Object getObject(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateNClob(final String columnLabel, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateRef(final int columnIndex, final Ref x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public int getInt(final int columnIndex) throws SQLException {

		return 0;

	}

	@Override
	public boolean first() throws SQLException {

		return false;

	}

	@Override
	public void updateString(final int columnIndex, final String x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBlob(final int columnIndex, final InputStream inputStream, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public BigDecimal getBigDecimal(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public byte getByte(final int columnIndex) throws SQLException {

		return 0;

	}

	@Override
	public boolean rowDeleted() throws SQLException {

		return false;

	}

	@Override
	public NClob getNClob(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public void updateRow() throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBlob(final int columnIndex, final Blob x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public long getLong(final String columnLabel) throws SQLException {

		return 0;

	}

	/**
	 * Releases nothing and leaves the metadata in place. getMetaData and findColumn keep working
	 * after this call, and calling it more than once has no further effect.
	 */
	@Override
	public void close() throws SQLException {

		// do nothing

	}

	/**
	 * Always false, including after a getter has returned null or 0 for a column. A caller can't
	 * use it to detect SQL NULL here.
	 */
	@Override
	public boolean wasNull() throws SQLException {

		return false;

	}

	@Override
	public InputStream getBinaryStream(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {

		return null;

	}

	@Override
	public void updateNClob(final int columnIndex, final NClob nClob) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBlob(final String columnLabel, final InputStream inputStream, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateCharacterStream(final String columnLabel, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateNString(final String columnLabel, final String nString) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public URL getURL(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public Ref getRef(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public int getHoldability() throws SQLException {

		return 0;

	}

	@Override
	public void updateNCharacterStream(final int columnIndex, final Reader x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Clob getClob(final String columnLabel) throws SQLException {

		return null;

	}

	@Override
	public boolean previous() throws SQLException {

		return false;

	}

	@Override
	public void updateNCharacterStream(final String columnLabel, final Reader reader, final long length) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateClob(final String columnLabel, final Reader reader) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public int getInt(final String columnLabel) throws SQLException {

		return 0;

	}

	@Override
	public void updateNString(final int columnIndex, final String nString) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Date getDate(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public Reader getCharacterStream(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public Reader getNCharacterStream(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public SQLXML getSQLXML(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {

		return null;

	}

	@Override
	public void updateInt(final int columnIndex, final int x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public float getFloat(final int columnIndex) throws SQLException {

		return 0;

	}

	@Override
	public boolean relative(final int rows) throws SQLException {

		return false;

	}

	@Override
	public void updateDouble(final String columnLabel, final double x) throws SQLException {

		// do nothing, XMLResultSet is read-only

	}

	@Override
	public Time getTime(final int columnIndex) throws SQLException {

		return null;

	}

	/**
	 * Returns 0, which JDBC defines as having no current row. This matches next never moving onto
	 * one.
	 */
	@Override
	public int getRow() throws SQLException {

		return 0;

	}

	/**
	 * The only state the class holds. It is set once by either constructor and read by getMetaData
	 * and findColumn; if it were null, findColumn would fail on its first getColumnCount call.
	 */
	private XMLResultSetMetaData metadata;

}
