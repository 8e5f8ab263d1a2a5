/*
 * Presents a query result as one scrollable, updatable JDBC result set whose rows are loaded page
 * by page from a PagedResultSet into a list of CachedRowSetImpl2 pages, with `rs` pointing at the
 * page the cursor is on. `open()` or `open(ResultSet)` must run before any other call, because it
 * creates the page list, the change map and the row snapshot and loads the first page. Movement
 * methods switch between cached pages and fetch further pages from the source when the cursor runs
 * past the last cached one. Before each value update is passed to the current page, the column's
 * prior value is saved in `old`, so callers can ask which columns changed and what they held.
 * `storeRow` copies the current row into `savepoint`, which `cancelRowUpdates` restores and
 * `checkChanged` compares against.
 */
package wfr.database;

import wfr.database.CachedRowSetImpl2;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.WFRMetaData;
import wfr.util.Logger;

public class WFRResultSet implements ResultSet, Serializable {

	// Paging options
	public boolean openCursorOnNewPage = false;
	/**
	 * Page limit copied into the PagedResultSet by open(); open(ResultSet) ignores it and uses
	 * Integer.MAX_VALUE.
	 */
	public int maxPages = 0;

	// Other flags
	protected boolean end;
	/**
	 * True while the cursor is on the insert row; moveToInsertRow sets it, moveToCurrentRow and
	 * deleteRow clear it, and it stops a second moveToInsertRow from redoing the setup.
	 */
	protected boolean insert;
	protected boolean ins = false;
	/**
	 * Absolute row number from getRow() at the moment moveToInsertRow ran; stays -1 until then.
	 */
	protected int lastBeforeInsert = -1;
	/**
	 * Snapshot of the current row: slot i holds column i + 1. Sized to the first page's column
	 * count in open(), so every page must have that many columns.
	 */
	protected Object savepoint[]; // Stores the current row
	static private Logger logger = Logger.getLogger(WFRResultSet.class);
	private static final long serialVersionUID = -8421101952607299374L;
	protected int maxrows;
	/**
	 * Key columns whose real field names getPrimaryKeysSQL writes into the rebuilt statement.
	 */
	protected List<WFRMetaData> primaryKeys;
	protected DBConnection con;
	protected List<Object> params;
	protected String originalSQL;
	protected String SQL;
	/**
	 * Index in `cache` of the page `rs` is on; movement code keeps it in step through goToPage or
	 * by recomputing it.
	 */
	protected int page;
	/**
	 * Rows per page, passed to the PagedResultSet in open().
	 */
	protected int size;
	protected int timeout;
	/**
	 * Value each column held before its first change since the last navigation, updateRow or
	 * insert-row switch. Keys are column names, compared without regard to case.
	 */
	protected Map<String, Object> old;
	protected PagedResultSet src;
	/**
	 * Pages fetched so far, in fetch order; page n of the cursor is cache.get(n), and absolute row
	 * numbers are counted across this list.
	 */
	protected List<CachedRowSetImpl2> cache;
	protected CachedRowSetImpl2 rs;

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}

	public BigDecimal getBigDecimal(String columnName, int arg1)
			throws SQLException {
		return null;
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
		return null;
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return rs.getBlob(columnLabel);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return null;
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return rs.getBoolean(columnLabel);
	}

	public short getShort(String columnLabel) throws SQLException {
		return rs.getShort(columnLabel);
	}

	/**
	 * Resolving the label to an index lets the BLOB handling in getBinaryStream(int) apply to
	 * label lookups too.
	 */
	public InputStream getBinaryStream(String columnName) throws SQLException {
		return getBinaryStream( rs.findColumn( columnName ) );
	}

	/**
	 * Goes through getBytes(int) so BLOB and CLOB columns are converted the same way for label
	 * lookups.
	 */
	public byte[] getBytes(String columnName) throws SQLException {
		return getBytes( rs.findColumn( columnName ) );
	}

	public Reader getCharacterStream(String columnName) throws SQLException {
		return rs.getCharacterStream(columnName);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return rs.getClob(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return rs.getClob(columnLabel);
	}

	/**
	 * Each typed update first records the old value and then writes to the page; the order matters
	 * because updateDataObject reads the current value from `rs`, which the second call
	 * overwrites.
	 */
	public void updateShort(int columnIndex, short x) throws SQLException {
		updateDataObject( columnIndex, Short.valueOf( x ) );
		rs.updateShort(columnIndex, x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		updateDataObject( columnLabel, Short.valueOf( x ) );
		rs.updateShort(columnLabel, x);
	}

	/**
	 * Not routed through updateDataObject, so array updates leave `old` untouched and changed()
	 * does not report them.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException {
		rs.updateArray(columnLabel, x);

	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}

	public void updateNull(String columnLabel) throws SQLException {
		updateDataObject( columnLabel, null );
		rs.updateNull(columnLabel );
	}

	public void updateNull(int columnIndex) throws SQLException {
		updateDataObject( columnIndex, null );
		rs.updateNull(columnIndex );
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		updateDataObject( columnLabel, Byte.valueOf( x ) );
		rs.updateByte(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		rs.updateArray(columnIndex, x);

	}

	public byte getByte(String columnLabel) throws SQLException {
		return rs.getByte(columnLabel);
	}

	/**
	 * For BLOB columns a missing Blob and a zero-length Blob both give null rather than an empty
	 * stream.
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		if (rs.getMetaData().getColumnType(columnIndex) == Types.BLOB) {
			Blob b = rs.getBlob(columnIndex);
			if (b == null) {
				return null;
			}
			if (b.length() > 0) {
				return b.getBinaryStream();
			}
			return null;
		}
		return rs.getBinaryStream(columnIndex);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		updateDataObject( columnIndex, Byte.valueOf( x) );
		rs.updateByte(columnIndex, x);

	}

	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}

	/**
	 * BLOB content is read whole, starting at position 1, with its length narrowed to int.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		int columnType;
		if ((columnType = rs.getMetaData().getColumnType(columnIndex)) == Types.BLOB) {
			Blob b = rs.getBlob(columnIndex);
			if (b == null) {
				return null;
			}
			return b.getBytes(1, (int) b.length());

		} else if (columnType == Types.CLOB) {
			// CLOB text is read whole and turned into bytes with the platform default charset, so
			// a three-character ASCII text yields three bytes under an ASCII-compatible charset.
			Clob b = rs.getClob(columnIndex);
			if (b == null) {
				return null;
			}
			String tmp = b.getSubString(1, (int) b.length());
			return tmp.getBytes();
		}
		return rs.getBytes(columnIndex);

	}

	public double getDouble(String columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		updateDataObject( columnLabel, Double.valueOf( x ) );
		rs.updateDouble(columnLabel, x);
	}

	/**
	 * Passes through the index version so the BLOB wrapping there also applies here.
	 */
	public void updateBytes(String columnLabel, byte x[]) throws SQLException {
		updateBytes( rs.findColumn(columnLabel), x);
	}

	public void clearWarnings() throws SQLException {
		rs.clearWarnings();
	}

	public double getDouble(int columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		updateDataObject( columnIndex, Double.valueOf( x ) );
		rs.updateDouble(columnIndex, x);
	}

	/**
	 * For BLOB columns the array is wrapped in a SerialBlob, and null is stored as SQL NULL; other
	 * column types take the bytes directly.
	 */
	public void updateBytes(int columnIndex, byte x[]) throws SQLException {
		updateDataObject( columnIndex, x );
		if (rs.getMetaData().getColumnType(columnIndex) == Types.BLOB) {
			if (x == null) {
				rs.updateNull(columnIndex);
			} else {
				rs.updateBlob(columnIndex, new javax.sql.rowset.serial.SerialBlob( x ) );
			}

		} else {
			rs.updateBytes(columnIndex, x);
		}

	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		updateDataObject( columnLabel, Float.valueOf( x ) );
		rs.updateFloat(columnLabel, x);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return rs.getFloat(columnLabel);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rs.updateRef(columnLabel, x);
	}

	public int getInt(String columnLabel) throws SQLException {
		return rs.getInt(columnLabel);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		updateDataObject( columnLabel, Integer.valueOf( x ) );
		rs.updateInt(columnLabel, x);
	}

	public long getLong(String columnLabel) throws SQLException {
		return rs.getLong(columnLabel);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		updateDataObject( columnLabel, Long.valueOf( x ) );
		rs.updateLong(columnLabel, x);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return rs.getRef(columnLabel);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		updateDataObject( columnIndex, Float.valueOf( x ) );
		rs.updateFloat(columnIndex, x);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rs.updateRef(columnIndex, x);
	}

	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		updateDataObject( columnIndex, Integer.valueOf( x ) );
		rs.updateInt(columnIndex, x);
	}

	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		updateDataObject( columnIndex, Long.valueOf( x ) );
		rs.updateLong(columnIndex, x);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return rs.getDate(columnLabel);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		updateDataObject( columnLabel, x);
		rs.updateDate(columnLabel, x);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return rs.getDate(columnLabel, cal);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		updateDataObject( columnLabel, x );
		rs.updateBigDecimal(columnLabel, x);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rs.updateBlob(columnIndex, x);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		updateDataObject( columnIndex, x );
		rs.updateDate(columnIndex, x);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		updateDataObject( columnIndex, (Object) x );
		rs.updateBigDecimal(columnIndex, x);
	}

	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		rs.updateClob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rs.updateClob(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		updateDataObject( columnLabel, x);
		rs.updateTimestamp(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		updateDataObject( columnIndex, x);
		rs.updateTimestamp(columnIndex, x);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return rs.getTime(columnLabel);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		updateDataObject( columnLabel, x );
		rs.updateTime(columnLabel, x);
	}

	public SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		updateDataObject( columnLabel, Boolean.valueOf( x ) );
		rs.updateBoolean(columnLabel, x);

	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return rs.getTime(columnLabel, cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return rs.getTimestamp(columnLabel);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnLabel, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}

	public URL getURL(String columnLabel) throws SQLException {
		return rs.getURL(columnLabel);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		updateDataObject( columnLabel, x);
		rs.updateString(columnLabel, x);
	}

	public String getString(String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		updateDataObject( columnIndex, x );
		rs.updateTime(columnIndex, x);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}

	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		updateDataObject( columnIndex, Boolean.valueOf( x) );
		rs.updateBoolean(columnIndex, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		updateDataObject( columnIndex, x );
		rs.updateString(columnIndex, x);
	}

	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}

	public InputStream getUnicodeStream(String columnName) throws SQLException {
		return null; // deprecated
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return null; // deprecated
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	public Object getObject(String columnLabel) throws SQLException {
		return rs.getObject(columnLabel);

	}

	public Object getObject(String columnName, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnName, map);

	}

	/**
	 * A java.util.Date whose class name does not start with the given prefix is rebuilt as
	 * java.sql.Date from the same milliseconds, and the rebuilt value is what gets recorded and
	 * stored.
	 */
	public void updateObject(String columnLabel, Object x) throws SQLException {
		if (x != null && x instanceof java.util.Date
				&& !(x.getClass().getName().startsWith( a.a("") ) )) {
			x = new java.sql.Date( ((java.util.Date) x).getTime() );
		}
		updateDataObject( columnLabel, x );

		rs.updateObject(columnLabel, x);
	}

	public Object getObject(int columnIndex) throws SQLException {

		return rs.getObject(columnIndex);

	}

	public int getType() throws SQLException {
		return rs.getType();
	}

	public int findColumn(String columnLabel) throws SQLException {
		return rs.findColumn(columnLabel);

	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnIndex, map);

	}

	/**
	 * type.cast passes null through and throws ClassCastException when the stored value is not of
	 * the requested type.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return type.cast(getObject(columnIndex));
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return type.cast(getObject(columnLabel));
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		if (x != null && x instanceof java.util.Date
				&& !(x.getClass().getName().startsWith( a.a("") ) )
				) {
			x = new java.sql.Date( ((java.util.Date) x).getTime() );
		}
		this.updateDataObject( columnIndex, x);
		rs.updateObject(columnIndex, x);
	}

	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		updateDataObject( columnIndex, x );

		rs.updateObject(columnIndex, x, scale);
	}

	/**
	 * Clears the change map, returns to page 0 and reads its first row; the snapshot is taken only
	 * when such a row exists. If `cache` is empty goToPage fails and `rs` is left where it was.
	 */
	public boolean first() throws SQLException {
		old.clear();
		goToPage( 0 );
		rs.beforeFirst();

		boolean b;
		if (b = rs.next()) {
			this.storeRow();
		}
		return b;

	}

	public String getSQL() {
		return SQL;
	}

	/**
	 * The public form always snapshots the row it lands on.
	 */
	public boolean next() throws SQLException {
		return next( true );

	}

	public boolean relative(int rows) throws SQLException {
		throw new SQLException(a.a(""));
	}

	/**
	 * Only the first page's start counts, so being before the first row of a later page is not
	 * reported here.
	 */
	public boolean isBeforeFirst() throws SQLException {
		return (page() == 0) && rs.isBeforeFirst();
	}

	/**
	 * Becomes true only after the source has reported it has no more pages, the cursor is on the
	 * last cached page and that page is past its end; before that, running off a page still
	 * reports false.
	 */
	public boolean isAfterLast() throws SQLException {
		return ((end) && (this.page() == cache.size() - 1) && rs
				.isAfterLast());
	}

	public boolean isClosed() throws SQLException {
		return false;
	}

	public void updateObject(String columnLabel, Object x, int scale)
			throws SQLException {
		updateDataObject( columnLabel, x );

		rs.updateObject(columnLabel, x, scale);
	}

	public boolean isFirst() throws SQLException {
		return (page() == 0) && rs.isFirst();
	}

	/**
	 * Same three conditions as isAfterLast, so the last row of a page is not reported as last
	 * while more pages may follow.
	 */
	public boolean isLast() throws SQLException {
		return ((end) && (this.page() == cache.size() - 1) && rs.isLast());
	}

	public void beforeFirst() throws SQLException {
		this.goToPage( 0);
		rs.beforeFirst();
	}

	/**
	 * last() first loads every remaining page; the cursor moves past the end only if a last row
	 * was found.
	 */
	public void afterLast() throws SQLException {
		if (last()) {
			rs.afterLast();
		}
	}

	public String getString(int columnIndex) throws SQLException {
		return rs.getString(columnIndex);

	}

	protected void ignoreInserted(Map<String, Object> inserted) {
		src.ignoreInserted(inserted);
	}

	/**
	 * An index beyond the cached pages leaves `rs` and `page` as they were and returns false.
	 */
	private boolean goToPage(int n) {
		if (n <= cache.size() - 1) {
			rs = cache.get(n);
			page = n;
			return true;
		}
		return false;

	}

	/**
	 * `store` is false when last() and absolute() step through many rows, so only the final
	 * position is snapshotted.
	 */
	private boolean next(boolean store) throws SQLException {
		old.clear();
		boolean b = false;

		// Empty pages are not stepped, and any exception while stepping is treated as "no further
		// row here".
		try {
			if ((rs.size() != 0)) {
				b = rs.next();
			}
		} catch (Exception ex) {

		}

		if (!b) {

			// On the last cached page, another page is requested from the source; a non-empty one
			// is appended to the cache and becomes current, an empty one is closed and discarded.
			if ((page() == cache.size() - 1)) {

				// Fetch the next page from the source
				if (this.src.nextPage()) {
					CachedRowSetImpl2 drs = new CachedRowSetImpl2();
					drs.populate( src);
					if (drs.size() != 0) {
						cache.add(drs);
						rs = drs;
						b = rs.next();
						page++;
					} else {
						drs.close();
						b = false;
					}
				} else {
					// The source has run out of pages; `end` lets isAfterLast and isLast report
					// true from now on.
					end = true;
					b = false;
				}
			} else {
				// Not on the last cached page, so the next cached page is reused from its start;
				// an empty cached page is skipped through the recursive next().
				if (this.goToPage(this.page() + 1)) {
					if ((rs.size() != 0)) {
						rs.beforeFirst();
						b = rs.next();

					} else {
						b = this.next();
					}
				} else {
					b = false; // not needed
				}
			}
		}
		if (b && store) {
			this.storeRow();
		}
		return b;

	}

	/**
	 * Jumps to the last cached page and calls next(false) until no row is found, which pulls every
	 * remaining page into the cache; rs.last() then positions on the final row of the page it
	 * stopped on.
	 */
	public boolean last() throws SQLException {
		old.clear();
		if (!isAfterLast()) {
			rs = cache.get(cache.size() - 1);
			rs.last();
			// Load all remaining pages
			while (this.next(false)) {
			}
			;

		}

		boolean b = false;
		if (b = rs.last()) {
			this.storeRow();
		}
		return b;
	}

	/**
	 * Within a page this is a plain step back. When the cursor is already before the first row of
	 * a later page, it moves to the previous page's end and recurses, landing on that page's last
	 * row. On page 0 before the first row it returns false.
	 */
	public boolean previous() throws SQLException {
		old.clear();
		boolean moved = false;
		if (rs.isAfterLast()) {
			moved = rs.last();
		} else if (rs.isBeforeFirst()) {
			moved = false;
		} else {
			moved = rs.previous();
		}
		if (!moved) {
			if (this.page() != 0) {
				this.goToPage( this.page() - 1);
				rs.afterLast();
				moved = this.previous();
			}

		}
		if (moved) {
			storeRow();
		}
		return moved;
	}

	/**
	 * Matches the trimmed SQL against the pattern, case-insensitively and across line breaks, and
	 * rebuilds it from group 1, the primary key field names and group 3; whatever group 2 matched
	 * is replaced. If nothing matches, the result is an empty string.
	 */
	protected String getPrimaryKeysSQL() {

		Matcher m1 = Pattern
				.compile( a.a(""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL )
				.matcher(SQL.trim());

		StringBuffer result = new StringBuffer();
		if (m1.find()) {
			result.append(m1.group( 1));
			for (int i = 0; i < primaryKeys.size(); i++) {
				WFRMetaData e = primaryKeys.get(i);
				result.append( e.getRealField());
				if (i != primaryKeys.size() - 1) {
					result.append( a.a(""));
				}
			}
			result.append( a.a(""));
			result.append(m1.group( 3));
		}
		return result.toString();
	}

	/**
	 * Only stores the arguments; no query runs until open().
	 */
	public WFRResultSet(String sql, List<Object> params,
			DBConnection con, int size, int timeout, int maxrows,
			List<WFRMetaData> primaryKeys) throws Exception {
		this.primaryKeys = primaryKeys;
		this.params = params;
		this.size = size;
		this.SQL = sql;
		this.originalSQL = sql;
		this.con = con;
		this.timeout = timeout;
		this.maxrows = maxrows;

		// `src` is still null here, so this only sets the field, which open() then hands to the
		// PagedResultSet.
		if(con.isPooled()){
			this.setOpenCursorOnNewPage( true );
		}
	}

	/**
	 * Writes the snapshot back into the current page column by column; the single try around the
	 * loop means an exception ends the restore at the failing column.
	 */
	protected void restoreRow() throws SQLException {
		try {
			for (int i = 0; i < savepoint.length; i++) {
				rs.updateObject( i + 1, savepoint[i]);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Each column has its own try, so a column that cannot be read keeps its previous slot value
	 * and the rest are still copied.
	 */
	protected void storeRow() throws SQLException {
		for (int i = 0; i < savepoint.length; i++) {
			try {
				savepoint[i] = rs.getObject(i + 1);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Records the current value only when the new one differs: null to value, value to null, or
	 * two values that objectEquals judges unequal. Only the first change is kept, so `old` holds
	 * the value from before the edits. For example, with AMOUNT at 10, setting 10 adds nothing,
	 * setting 12 records 10, and setting 15 afterwards still leaves 10.
	 */
	private void updateDataObject(String column, Object x)
			throws SQLException {

		if (((rs.getObject(column) != null) && (x == null) || (rs
				.getObject(column) == null)
				&& (x != null))
				|| ((rs.getObject(column) != null)
						&& (x != null) && !this.objectEquals(rs
						.getObject(column), x))) {
			if (!old.containsKey( column)) {
				old.put(column, rs.getObject(column));
			}
		}
	}

	/**
	 * Same rule as the label version, but the key is the metadata column name rather than a label;
	 * the case-insensitive map lets lookups by label in other cases still match.
	 */
	private void updateDataObject(int columnIndex, Object x)
			throws SQLException {

		if (((rs.getObject(columnIndex) != null)
				&& (x == null) || (rs.getObject(columnIndex) == null)
				&& (x != null))
				|| ((rs.getObject(columnIndex) != null)
						&& (x != null) && !this
						.objectEquals(rs.getObject(columnIndex), x))) {
			if (!old.containsKey(rs.getMetaData()
					.getColumnName( columnIndex))) {
				old.put(rs.getMetaData()
						.getColumnName( columnIndex), rs
						.getObject(columnIndex));
			}

		}
	}

	/**
	 * Accepts the pending values as the new baseline by clearing `old` and re-snapshotting the
	 * row; rs.updateRow is not called here.
	 */
	public void updateRow() throws SQLException {
		old.clear();
		this.storeRow();
	}

	/**
	 * The snapshot is restored only when the cursor is on a row of a non-empty page; otherwise the
	 * call just clears the change map.
	 */
	public void cancelRowUpdates() throws SQLException {
		old.clear();
		if (!isBeforeFirst() && !isAfterLast() && rs.size() > 0) {
			restoreRow();
		}
	}

	/**
	 * Adds the sizes of all cached pages before the current one to the row number within it. With
	 * two earlier pages of 10 rows and the cursor on row 3 of page index 2, the result is 23. It
	 * is 0 wherever the page reports row 0, such as before the first row.
	 */
	public int getRow() throws SQLException {
		int result = 0;
		if (rs.getRow() != 0) {
			int size = cache.size();
			int counter = 0;
			while (counter < size
					&& !cache.get( counter).equals( rs)) {
				result += cache.get(counter).size();
				counter++;

			}
			result += (rs.getRow());
		} else {
			result = 0;
		}
		return result;

	}

	/**
	 * When the current page holds its only row and other pages exist, the whole page is closed and
	 * dropped from the cache rather than deleting the row. The cursor then goes to the first row
	 * of the next page if the dropped page was the first, or else to the last row of the previous
	 * page.
	 */
	public void deleteRow() throws SQLException {
		old.clear();
		if (rs.size() == 1 && cache.size() > 1) {
			ResultSet temp = rs;
			if (cache.get(0).equals(rs)) {
				rs = cache.get( 1);
				rs.first();
			} else {
				rs = cache.get(this.page() - 1);
				rs.last();
			}
			cache.remove( temp);
			temp.close();
		} else {
			// Ordinary case: delete within the page and step back. Landing past the end steps back
			// once more. Landing before the first row steps forward, and on a later page moves to
			// the previous page's last row instead.
			rs.deleteRow();
			rs.previous();
			try {

				if (rs.isAfterLast()) {
					rs.previous();
				} else if (rs.isBeforeFirst()) {
					rs.next();
					if (page > 0) {
						rs = cache.get(page() - 1);
						rs.last();
					}
				}
			} catch (Exception e) {

			}

		}

		// `rs` may now be a different page or sit at a new index after a removal, so `page` is
		// recomputed from the cache; on page 0 it is left at 0.
		if (page > 0) {
			page = cache.indexOf(rs);
		}
		this.storeRow();
		insert = false;
	}

	/**
	 * Closes every cached page and then the source; a failure closing the source is logged and not
	 * thrown. The cache is emptied afterwards.
	 */
	public void close() throws SQLException {
		old.clear();
		for (int i = 0; i < cache.size(); i++) {
			cache.get(i).close();
		}
		try {
			src.close();
		} catch (Exception e) {
			logger.error("", "", e);
		}
		cache.clear();
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
	}

	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {

	}

	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
	}

	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
	}

	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
	}

	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	/**
	 * If getRow() already equals the target, it returns true without moving or re-snapshotting. A
	 * row of zero or less moves before the first row and returns false.
	 */
	public boolean absolute(int row) throws SQLException {
		if (this.getRow() != row) {
			if (row > 0) {
				int total = 0;
				int moveToPage = 0;
				int tmp = 0;
				boolean found = false;
				// Find the cached page holding the row
				for (int i = 0; i < cache.size(); i++) {
					total += cache.get(i).size();
					if (total >= row) {
						moveToPage = i;
						found = true;
						tmp = cache.get( i).size();
						break;
					}
				}
				// The target lies beyond the cached pages: restart from the beginning and step row
				// by row with next(false), fetching pages as needed; running out of rows returns
				// false without a snapshot.
				if (!found) {
					beforeFirst();
					for (int i = 1; i <= row; i++) {
						if (!next(false)) {
							return false;
						}
					}
					storeRow();
					return true;
				} else {
					row = tmp - (total - row);
					goToPage(moveToPage);
					// Leaves an insert row on that page, if the cursor is on one, before
					// positioning by row number.
					rs.moveToCurrentRow();
					rs.first();
					boolean b;
					if (b = rs.absolute(row)) {
						storeRow();
					}
					return b;
				}
			}
			beforeFirst();
			return false;
		}
		return true;
	}

	public int getHoldability() throws SQLException {
		return 0;
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return null;
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return null;
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
	}

	public String getNString(String columnLabel) throws SQLException {
		return null;
	}

	public String getNString(int columnIndex) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return null;
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}

	public void updateNString(int columnIndex, String nString)
			throws SQLException {
	}

	public void updateCharacterStream(String columnName, Reader reader)
			throws SQLException {
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
	}

	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
	}

	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
	}

	public void updateNString(String columnLabel, String nString)
			throws SQLException {
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}

	/**
	 * Before open() `src` is null, so the value is only kept in the field until open() passes it
	 * on.
	 */
	public void setOpenCursorOnNewPage(boolean b) {
		this.openCursorOnNewPage = b;
		if (src != null) {
			src.setOpenCursorOnNewPage(b);
		}
	}

	public boolean isOpenCursorOnNewPage() {
		return this.openCursorOnNewPage;
	}

	public void setMaxPages(int i) {
		this.maxPages = i;
	}

	public int getMaxPages() {
		return this.maxPages;
	}

	public DBConnection getConnection() {
		return con;
	}

	public List<Object> getParams() {
		return params;
	}

	public int getRowBeforeInsert() {
		return lastBeforeInsert;
	}

	/**
	 * Sets up all shared state in this order: the page list, the case-insensitive change map, the
	 * paged source, the first page loaded from it, and a snapshot array sized to that page's
	 * column count. The cursor starts before the first row with `end` reset.
	 */
	public void open() throws Exception {
		cache = new ArrayList<CachedRowSetImpl2>();
		old = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		src = new PagedResultSet( SQL, params, con, size, timeout,maxrows);
		src.setMaxPages(maxPages);
		src.setOpenCursorOnNewPage(openCursorOnNewPage);
		src.open();
		rs = new CachedRowSetImpl2();
		rs.populate(src);
		cache.add(rs);
		end = false;

		savepoint = new Object[rs.getMetaData().getColumnCount()];

	}

	/**
	 * Wraps an existing result set instead of running the SQL. It first tries to rewind it,
	 * ignoring failures, since a forward-only set may refuse. Pages are unlimited, no new cursor
	 * is opened per page, and the cursor ends before the first row.
	 */
	public void open(ResultSet original) throws Exception {
		try {
			original.beforeFirst();
		} catch (Exception e) {
			// ignored
		}
		cache = new ArrayList<CachedRowSetImpl2>();
		old = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		src = new PagedResultSet( SQL, con);
		src.open(original);
		src.setMaxPages(Integer.MAX_VALUE);
		src.setOpenCursorOnNewPage(false);

		rs = new CachedRowSetImpl2();
		rs.populate(src);
		cache.add(rs);
		end = false;

		savepoint = new Object[rs.getMetaData().getColumnCount()];
		this.beforeFirst();
	}

	public int page() {
		return page;
	};

	/**
	 * Saves the absolute row to return to, moves the page to its insert row and sets every column
	 * to null directly on `rs`, which keeps `old` empty. The snapshot is then all nulls, so
	 * checkChanged sees any non-null value as a change. A second call while already inserting does
	 * nothing.
	 */
	public void moveToInsertRow() throws SQLException {
		if (!insert) {
			insert = true;
			lastBeforeInsert = this.getRow();
			ins = true;
			old.clear();
			rs.moveToInsertRow();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				rs.updateNull(i);
			}
			this.storeRow();
		}
	}

	/**
	 * Only acts while inserting: goes back to the remembered row, clears changes and re-snapshots
	 * that row.
	 */
	public void moveToCurrentRow() throws SQLException {
		if (insert) {
			ins = false;
			old.clear();
			rs.moveToCurrentRow();
			this.storeRow();
			insert = false;
		}
	}

	/**
	 * The insert flag is left set; moveToCurrentRow is what clears it.
	 */
	public void insertRow() throws SQLException {
		rs.insertRow();
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		rs.updateCharacterStream(columnIndex, x, length);

	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnIndex, x, length);

	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {

	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
	}

	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
	}

	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
	}

	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
	}

	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
	}

	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
	}

	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
	}

	public void updateBinaryStream(String columnName, InputStream x)
			throws SQLException {
	}

	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}

	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}

	public void setFetchDirection(int arg0) throws SQLException {
		rs.setFetchDirection( arg0);
	}

	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}

	public void setFetchSize(int arg0) throws SQLException {
		rs.setFetchSize( arg0);
	}

	/**
	 * Uses a fixed pattern as the date format.
	 */
	public String getOldString(String column) {
		return this.getOldString( column, a.a(""));
	}

	/**
	 * Returns an empty string both for a column that has not changed and for one whose old value
	 * was null. `Date` here is java.sql.Date, so Timestamp and Time values are not formatted and
	 * fall through to toString().
	 */
	public String getOldString(String column, String format) {
		Object obj = old.get(column);
		if (obj == null) {
			return "";
		}
		if (obj instanceof Date) {
			return new SimpleDateFormat(format).format(new java.util.Date(
					((Date) obj).getTime() ));
		}
		return obj.toString();
	}

	/**
	 * Numbers are compared as doubles via BigDecimal, so Integer 10 and BigDecimal 10.00 are
	 * equal. Any two java.util.Date values are compared by milliseconds, so a java.sql.Date and a
	 * Timestamp at the same instant match. Strings are compared after trimming, so "abc " equals
	 * "abc". Anything else uses equals().
	 */
	private boolean objectEquals(Object obj1, Object obj2) {
		if (this.isNumeric(obj1) && this.isNumeric(obj2)) {
			return this.getBigDecimal(obj1).doubleValue() == this
					.getBigDecimal(obj2).doubleValue();
		} else if (this.isDate(obj1) && this.isDate(obj2)) {
			return java.util.Date.class.cast(obj1).getTime() == java.util.Date.class
					.cast(obj2).getTime();
		} else if (obj1 instanceof String && obj2 instanceof String) {
			return obj1.toString().trim().equals(obj2.toString().trim());
		} else {
			return obj1.equals(obj2);
		}
	}

	/**
	 * A BigDecimal is used as is; other numbers are parsed from their toString() text.
	 */
	private BigDecimal getBigDecimal(Object obj) {
		if (obj instanceof BigDecimal) {
			return BigDecimal.class.cast(obj);
		} else {
			return new BigDecimal( obj.toString());
		}

	}

	private boolean isNumeric(Object obj) {
		return obj instanceof Number;
	}

	private boolean isDate(Object obj) {
		return obj instanceof java.util.Date;
	}

	/**
	 * Compares against the snapshot taken at the last move or updateRow, not against `old`, using
	 * the same null and objectEquals rules as updateDataObject; the label is resolved through the
	 * current page.
	 */
	public boolean checkChanged(String column, Object x) throws SQLException {
		Object tmp = null;
		if (((tmp = savepoint[rs.findColumn( column) - 1]) != null && x == null
				|| tmp == null && x != null || tmp != null && x != null && !this
					.objectEquals(tmp, x))
		) {
			return true;
		}
		return false;
	}

	/**
	 * True when at least one column has been recorded since `old` was last cleared.
	 */
	public boolean changed() {
		return !old.isEmpty();
	}

	public boolean hasOldValue(String columName) {
		return old.containsKey(columName);
	}

	/**
	 * Null can mean either that the column was never recorded or that its old value was null;
	 * hasOldValue tells the two apart.
	 */
	public Object getOldObject(String columnLabel) {
		return old.get( columnLabel);
	}

	/**
	 * Asks the current page directly, so this does not depend on the `old` map and can differ from
	 * changed(column).
	 */
	public boolean columnUpdated(int columnIndex) throws SQLException {
		return rs.columnUpdated(columnIndex);
	}

	public boolean columnUpdated(String columnLabel) throws SQLException {
		return rs.columnUpdated(columnLabel);
	}

	public boolean changed(String column) {
		return old.containsKey(column);
	}

}
