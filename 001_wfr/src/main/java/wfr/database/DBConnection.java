/*
 * Wraps one JDBC connection, either opened directly or borrowed lazily from DBPool, together with
 * per-database settings read from configuration, and offers query, update, insert and transaction
 * helpers on top of it. The static createConnection methods build a DBConnectionProperties from a
 * WFREFile or from explicit arguments. The constructor then calls create, which opens or defers
 * the physical link and attaches a shared DBMetadata, and initialize runs the schema and startup
 * commands. Most query helpers first call checkOpen and then checkStartTransaction, so a
 * transaction requested through startTransactionIfNecessary begins with the next statement. A root
 * connection can own keyed subconnections: lookups made on a child are forwarded to its parent,
 * while close, pool release and, when enabled, transaction control cascade down to the children.
 */
package wfr.database;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import unnamed.a;

import wfr.com.WFRAccessUser;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Classe que é responsável pela criação da conexão, submetendo uma consulta e obtendo o resultado do sistema de banco de dados.
 * <p>
 * Utilização:
 * 
 * <pre>
 * <code>
 * DBConnection con = DBConnection.createConnection(wfreFile);
 * ResultSet rs = con.getResultSet("select * from tabela");
 * while (rs.next()) 
 * { 
 * 	  System.out.println(rs.getString(1)); 
 * } 
 * rs.close(); 
 * con.closeConnection(); 
 * </code>
 * </pre>
 * 
 * 
 * 
 */
public class DBConnection implements Serializable {
	/**
	 * Log das instruções SQL
	 */
	private boolean logSQL;

	/**
	 * Key that getSubconnection, existsSubconnection and setSubconnection treat,
	 * case-insensitively and like a null or blank key, as naming the root connection itself.
	 */
	public static final String MAIN_CONNECTION = "";

	/**
	 * PostgreSQL
	 */
	public static final String POSTGRESQL = "";

	/**
	 * Savepoint set by startTransaction when no start-transaction clause is configured. While it
	 * is non-null, rollbackTransaction rolls back to it instead of doing a full rollback, and
	 * hasStartedTransaction reports true.
	 */
	private Savepoint sp;

	protected String spname;

	/**
	 * ISO8859-1
	 */
	public static final String ISO8859 = "";

	/**
	 * Microsoft SQL Server.
	 */
	public static final String MSSQL = "";

	/**
	 * Oracle
	 */
	public static final String ORACLE = "";

	/**
	 * MySQL
	 */
	public static final String MYSQL = "";

	/**
	 * Firebird
	 */
	public static final String FIREBIRD = "";

	/**
	 * IBM DB2
	 */
	public static final String DB2 = "";

	/**
	 * Set of objects currently using a pooled connection, keyed by themselves. It is created only
	 * in create when pooled, so for direct connections it stays null and endWork(Object) releases
	 * at once.
	 */
	private Map<Object, Object> poolRequesters;

	/**
	 * Not serialized, so a deserialized instance starts with no physical connection. Only
	 * beginWork on a pooled connection, or checkOpen's rebuild on a direct one, puts one back.
	 */
	private transient Connection connection;

	private WFREFile wfreFile;

	/**
	 * The WFREFile as passed in, before convert rewrote it; saveSubConnections writes this copy to
	 * disk rather than the converted one.
	 */
	private WFREFile originalWfreFile;

	/**
	 * Shared by every instance, keyed by driver name, URL and user, so connections to the same
	 * database reuse one DBMetadata. The map object is also the lock that guards lastConnectionID.
	 */
	public static final HashMap<String, DBMetadata> metadataCache = new HashMap<String, DBMetadata>();

	/**
	 * Per-generator counters used by getGenID when the database has no generator statement
	 * configured; being static, the counters are shared by all connections in the JVM.
	 */
	private static Map<String, Integer> genValues = new HashMap<String, Integer>();

	/**
	 * Starts at a random value from 0 to 9999 and is incremented under the metadataCache lock in
	 * create, so each new or rebuilt connection in the JVM gets the next number.
	 */
	private static long lastConnectionID = Math.round(Math.random() * 9999d);

	private DBConnectionProperties properties = new DBConnectionProperties();

	private long connectionID = -1;

	private String connectionGUID = "";

	private String key = "";

	/**
	 * Child connections by key, created lazily by getSubConnections or createSubconnection; only
	 * the root's map is consulted, because children forward lookups to their parent.
	 */
	private HashMap<String, DBConnection> subConnections;

	/**
	 * Non-null only for subconnections; closeConnection clears it.
	 */
	private DBConnection parent;

	/**
	 * True between a successful startTransaction and the next commitTransaction or
	 * rollbackTransaction; commitTransaction and the clause-based rollback act only while it is
	 * set.
	 */
	private boolean transactionStarted;

	private boolean tempConnection;

	private String metadataCacheFolder = "";

	private boolean useMetadataCache;

	private boolean saveMetadataCache;

	private DBMetadata metadata;

	private String server;

	/**
	 * logger
	 */
	private static Logger logger = Logger.getLogger(DBConnection.class);

	/**
	 * Value read back from the database by setSession after it registers the session; stays empty
	 * until that succeeds.
	 */
	private String sessionID = "";

	/**
	 * Deferred-start flag set by startTransactionIfNecessary and cleared by startTransaction,
	 * commitTransaction and rollbackTransaction; checkStartTransaction turns it into a real start
	 * on the next statement.
	 */
	private boolean canStartTransaction;

	/**
	 * Auto-commit state of the physical connection saved by startTransaction before it disables
	 * auto-commit; commit and rollback restore it. It is separate from properties.autocommit,
	 * which holds the configured or current setting.
	 */
	protected boolean autocommit;

	private WFRAccessUser accessUser;

	private static final long serialVersionUID = 8690242470616275204L;

	/**
	 * @param exceptForeignKey
	 *            the exceptForeignKey to set
	 */
	public void setExceptionForeignKey(List<String> exceptForeignKey) {
		this.properties.exceptForeignKey = exceptForeignKey;
	}

	public List<String> getInitializeCommand() {
		return this.properties.initializeCommand;
	}

	/**
	 * @return the subConnections
	 */
	public HashMap<String, DBConnection> getSubConnections() {
		// Created on first access so that callers can always add to or iterate over the returned
		// map.
		if (this.subConnections == null) {
			this.subConnections = new HashMap<String, DBConnection>();
		}
		return this.subConnections;
	}

	/**
	 * @param preparedStatement
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSet(PreparedSQL preparedStatement) throws Exception {
		// checkOpen must run first so that a pooled connection exists before a deferred
		// transaction is started on it.
		this.checkOpen();
		this.checkStartTransaction();
		PreparedStatement stmt = null;
		try {
			// On success the statement stays open and is owned by the returned ResultSet;
			// DBConnection.close(rs) closes both through rs.getStatement().
			stmt = this.connection.prepareStatement(preparedStatement.getSQL(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// A fetch size of -1 leaves the driver's default in place; the properties default is
			// 100.
			if (this.properties.fetchsize != -1) {
				stmt.setFetchSize(this.properties.fetchsize);
			}
			Functions.setParams(stmt, preparedStatement.getValues());
			long time = System.currentTimeMillis();
			if (this.logSQL) {
				System.out.printf(a.a(""), preparedStatement.getSQL());
			}
			ResultSet rs = stmt.executeQuery();
			if (this.logSQL) {
				System.out.printf(a.a(""), System.currentTimeMillis() - time);
			}
			return rs;
		} catch (Exception e) {
			// Only on failure is the statement closed here, and the original exception is then
			// rethrown unchanged.
			DBConnection.close(stmt);
			throw e;
		}
	}

	/**
	 * @return the connectionID
	 */
	public long getConnectionID() {
		return this.connectionID;
	}

	/**
	 * @param connectionKey
	 * @return
	 * @throws Exception
	 */
	public DBConnection getSubconnection(String connectionKey) throws Exception {
		// Delegating to the root means a key is always resolved against the root's map, so asking
		// a child for a sibling's key returns that sibling, and a blank key returns the root
		// rather than the child.
		if (this.parent != null)
			return this.parent.getSubconnection(connectionKey);
		if (connectionKey == null || connectionKey.trim().length() == 0 || connectionKey.trim().equalsIgnoreCase(MAIN_CONNECTION)) {
			return this;
		}
		if (this.subConnections != null && this.subConnections.containsKey(connectionKey)) {
			return this.subConnections.get(connectionKey);
		}
		// An unknown key is an error, unlike existsSubconnection, which answers false for the same
		// key.
		throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, connectionKey);
	}

	/**
	 * @return the parent
	 */
	public DBConnection getParent() {
		return this.parent;
	}

	/**
	 * @param sql
	 * @param maxRows
	 * @return
	 * @throws Exception
	 */
	public synchronized CachedResultSet getResultSet2(String sql, int maxRows) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		// Builds a CachedResultSet that pages through the results using the connection's fetch
		// size, timeout and page limits, capped at maxRows rows.
		CachedResultSet rs = new CachedResultSet(sql, this, this.properties.fetchsize, this.properties.timeout, maxRows);
		rs.setMaxPages(this.properties.maxPages);
		rs.setOpenCursorOnNewPage(this.properties.openCursorOnNewPage);
		long time = System.currentTimeMillis();
		if (this.logSQL) {
			System.out.printf(a.a(""), sql);
		}
		rs.open();
		if (this.logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - time);
		}
		return rs;
	}

	/**
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public synchronized PreparedStatement getPreparedStatement(String sql) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		// The statement is returned unexecuted; the caller binds parameters, executes it and
		// closes it.
		PreparedStatement stmt = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (this.properties.fetchsize != -1) {
			stmt.setFetchSize(this.properties.fetchsize);
		}
		return stmt;
	}

	/**
	 * create opens the physical connection immediately unless the properties are pooled, in which
	 * case the first beginWork borrows one.
	 */
	public DBConnection(DBConnectionProperties properties) throws Exception {
		this.create(properties);
	}

	public boolean useCachedResultset4Metadata() {
		return this.properties.useCachedResultset4Metadata;
	}

	public String getSessionID() {
		return this.sessionID;
	}

	/**
	 * The caller keeps ownership of the statement on success; it is closed here only when
	 * execution fails.
	 */
	public synchronized void execStatement(PreparedStatement preparedStatement) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		try {
			preparedStatement.execute();
		} catch (Exception e) {
			DBConnection.close(preparedStatement);
			throw e;
		}
	}

	/**
	 * @return the autocommit
	 */
	public boolean getAutoCommit() {
		return this.properties.autocommit;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		return this.server;
	}

	/**
	 * @param tableName
	 * @param columnName
	 * @return
	 * @throws Exception
	 */
	public synchronized int getSelectMax(String tableName, String columnName) throws Exception {
		// beginWork only acquires a pooled connection; the query below goes through getResultSet,
		// which also runs checkOpen.
		this.beginWork();
		this.checkStartTransaction();
		int id = 1;
		ResultSet rs = null;
		try {
			// The query is built from tableName and columnName; its first column is read as an int
			// and incremented. With a result of 41 this returns 42, and with no row it returns 1.
			// JDBC getInt returns 0 for SQL NULL, so a NULL result also gives 1.
			rs = this.getResultSet(a.a("") + tableName + a.a("") + columnName);
			if (rs.next()) {
				id = rs.getInt(1) + 1;
			}
		} finally {
			DBConnection.close(rs);
		}
		return id;
	}

	/**
	 * Verifica se necessita iniciar a transação.
	 * 
	 * @throws Exception
	 */
	public synchronized void startTransactionIfNecessary() throws Exception {
		// Nothing is started here: the flag makes the next statement routed through
		// checkStartTransaction begin the transaction, on each subconnection too when the root
		// controls their transactions.
		if (this.properties.controlSubConnectionsTransactions && this.subConnections != null) {
			for (Iterator it = this.subConnections.values().iterator(); it.hasNext();) {
				DBConnection dbc = (DBConnection) it.next();
				dbc.startTransactionIfNecessary();
			}
		}
		this.canStartTransaction = true;
	}

	/**
	 * @param metadata
	 *            the metadata to set
	 */
	public void setMetaData(DBMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * @param genName
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public synchronized Object getGenID(String genName, String tableName, String columnName) {
		// When genName equals this fixed value, the next id is computed from the table like
		// getSelectMax, and any failure yields 1.
		if (genName.equals(a.a(""))) {
			ResultSet rs = null;
			try {
				this.checkOpen();
				this.checkStartTransaction();
				rs = this.getResultSet(a.a("") + tableName + a.a("") + columnName);
				if (rs.next()) {
					return new Integer(rs.getInt(1) + 1);
				}
				return new Integer(1);
			} catch (Exception e) {
				return new Integer(1);
			} finally {
				DBConnection.close(rs);
			}
		} else {
			// Other generator names have a pattern stripped before being used as a map key or
			// substituted into the generator SQL.
			genName = genName.replaceAll(a.a(""), "");
		}
		try {
			this.checkOpen();
			this.checkStartTransaction();
			int gen = 1;
			// With no generator statement configured, ids come from the static genValues counter.
			if (this.getGenerator().trim().length() == 0) {
				// nao existe generator no banco de dados, controlando manual no map
				synchronized (genValues) {
					// The database is read only for the first id of each genName. If it yields 7,
					// calls return 8, 9, 10 and so on from memory, and rows inserted by other
					// processes after that first read are not seen.
					if (!genValues.containsKey(genName)) {
						// nao existe um valor do gen no map, pegar no banco de dados
						ResultSet rs = null;
						try {
							// pegar no banco de dados
							rs = this.getResultSet(a.a("") + tableName + a.a("") + columnName);
							if (rs.next()) {
								gen = rs.getInt(1) + 1;
							}
						} finally {
							DBConnection.close(rs);
						}
					} else {// pegar valor e incrementar o mesmo
						gen = genValues.get(genName).intValue() + 1;
						genValues.remove(genName);
					}
					// The counter value is stored even when it came from the database, so the next
					// call increments it.
					genValues.put(genName, Integer.valueOf(gen));
				}
			} else {
				String sql;
				// generator
				sql = this.getGenerator().replaceAll(a.a(""), genName);
				// With the SQL Server driver the statement is executed and the value is taken from
				// the next result returned by getMoreResults; if there is none, gen stays 1.
				if (this.isMicrosoftSQLServerDriver()) {
					PreparedStatement stmt = null;
					ResultSet rs = null;
					try {
						stmt = this.connection.prepareStatement(sql);
						stmt.execute();
						if (stmt.getMoreResults()) {
							rs = stmt.getResultSet();
							if (rs.next()) {
								gen = rs.getInt(1);
							}
						}
					} finally {
						DBConnection.close(rs);
						DBConnection.close(stmt);
					}
				} else {
					ResultSet rs = null;
					try {
						// Other drivers read the generator value as the first column of the first
						// row of an ordinary query.
						rs = this.getResultSet2(sql);
						if (rs.next()) {
							gen = rs.getInt(1);
						}
					} finally {
						DBConnection.close(rs);
					}
				}
			}
			return new Integer(gen);
		} catch (Exception e) {
			// On failure the error is logged and the return value is a String, not an Integer.
			logger.error("", "", e);
			return "";
		}
	}

	/**
	 * Retorna se está sendo usado o cache de metadata.
	 * 
	 * @return
	 */
	public boolean useMetadataCache() {
		return this.useMetadataCache;
	}

	/**
	 * @param exceptPrimaryKey
	 *            the exceptPrimaryKey to set
	 */
	public void setExceptionPrimaryKey(List<String> exceptPrimaryKey) {
		this.properties.exceptPrimaryKey = exceptPrimaryKey;
	}

	/**
	 * Verifica todas as conexões existentes, se alguma conexão não estiver disponível, tenta refresh-la.
	 * 
	 * @return Map<Chave;Status>
	 */
	public Map<String, Boolean> checkAllConnection() {
		// Always answered by the root. If the root itself is down, only it is reconnected in this
		// call. Otherwise each broken subconnection is reconnected. The map holds only the keys
		// that needed a reconnect, mapped to whether it worked, so an empty map means everything
		// answered the check.
		if (this.parent != null)
			return this.parent.checkAllConnection();
		// LinkedHashMap keeps the entries in the order the connections were checked.
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
		if (!this.isConnected()) {
			result.put(MAIN_CONNECTION, Boolean.valueOf(this.reconnect()));
		} else {
			if (this.subConnections != null) {
				for (Iterator it = this.subConnections.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					if (!this.subConnections.get(key).isConnected()) {
						result.put(key, Boolean.valueOf(this.subConnections.get(key).reconnect()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param initializeCommand
	 *            the initializeCommand to set
	 */
	public void setInitializeCommand(List<String> initializeCommand) {
		this.properties.initializeCommand = initializeCommand;
	}

	/**
	 * Fecha a conexão.
	 * 
	 * @throws Exception
	 */
	public synchronized void closeConnection() throws Exception {
		// Children are closed before the parent and the map is emptied, so a later lookup for any
		// old key fails.
		if (this.subConnections != null) {
			for (Iterator it = this.subConnections.values().iterator(); it.hasNext();) {
				DBConnection dbc = (DBConnection) it.next();
				dbc.closeConnection();
			}
			this.subConnections.clear();
		}
		this.parent = null;
		try {
			// Uncommitted work is rolled back before the connection is closed or released, and
			// rollback errors are ignored so that the close still happens.
			if (!this.properties.autocommit) {
				if (this.connection != null) {
					try {
						this.connection.rollback();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// A direct connection is closed outright. A pooled one goes through endWork, which
			// releases the pooled connections of the subconnections and then this one.
			if (!this.properties.pooled) {
				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
				}
			} else {
				this.endWork();
			}
		}
	}

	/**
	 * @param sql
	 * @param sqlValues
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSetParameterized(String sql, Object... sqlValues) throws Exception {
		// The values are bound positionally in the order given.
		List list = new ArrayList(sqlValues.length);
		for (Object item : sqlValues) {
			list.add(item);
		}
		return this.getResultSet(sql, list);
	}

	/**
	 * @param schemaCommand
	 *            the schemaCommand to set
	 */
	public void setSchemaCommand(String schemaCommand) {
		this.properties.schemaCommand = schemaCommand;
	}

	/**
	 * @return the driver name
	 */
	public String getDriverName() {
		return this.properties.drivername;
	}

	/**
	 * Create a DBConnection
	 * 
	 * @param wfre
	 *            WFREFile
	 * @param pooled
	 *            create a new pooled connection
	 * @param poolProperties
	 * @param updateSession
	 *            configure the session
	 * @return
	 * @throws Exception
	 */
	public static DBConnection createConnection(WFREFile wfre, Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
		// The caller's file is kept as the original; convert may return a modified clone for the
		// database type it finds.
		WFREFile originalFile = wfre;
		wfre = convert(wfre);
		DBConnectionProperties properties = new DBConnectionProperties();
		String type = wfre.getDBType();
		// get the config
		Config config = WFRConfig.database();
		String url;
		// The URL template and the names of the parameters that hold host, database, user and
		// password all come from the configuration group named after the database type.
		url = config.get(type, a.a(""));
		String fullHostname = wfre.getParameter(config.get(type, a.a("")));
		properties.fullHostname = fullHostname;
		String dbName;
		Pattern pattern;
		Matcher matcher;
		String hostParam;
		// For Firebird, a host value containing the separator is split and the part before it is
		// cleaned into dbName. The template's placeholder is then replaced with it, or with the
		// default captured in group 2 when dbName is blank, or with empty text when there is no
		// default.
		if (type.equals(FIREBIRD) && fullHostname.indexOf(a.a("")) != -1) {// Verificar firebird
			dbName = fullHostname.substring(0, fullHostname.indexOf(a.a("")));
			dbName = dbName.replaceAll(a.a(""), a.a(""));
			pattern = Pattern.compile(a.a("") + config.get(type, a.a("")) + a.a(""), Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(url);
			hostParam = null;
			if (matcher.find()) {
				hostParam = matcher.group(2);
			}
			if (dbName == null || dbName.trim().length() == 0) {
				if (hostParam != null) {
					dbName = hostParam;
				} else {
					dbName = "";
				}
			}
			url = matcher.replaceAll(dbName);
		} else {
			dbName = fullHostname;
		}
		Object params[];
		params = wfre.getKeys();
		// Each parameter of the file is substituted into matching placeholders in the URL. A blank
		// value falls back to the default written in the template, captured as group 2, and
		// otherwise to empty text.
		for (int i = 0; i < params.length; i++) {
			String key = (String) params[i];
			String value = null;
			value = wfre.getParameter(key);
			value = value.replaceAll(a.a(""), a.a(""));
			pattern = Pattern.compile(a.a("") + key + a.a(""), Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(url);
			hostParam = null;
			if (matcher.find()) {
				hostParam = matcher.group(2);
			}
			if (value == null || value.trim().length() == 0) {
				if (hostParam != null) {
					value = hostParam;
				} else {
					value = "";
				}
			}
			url = matcher.replaceAll(value);
		}
		// Placeholders that no parameter filled are replaced by their own captured text from group
		// 1.
		if (url.indexOf(a.a("")) != -1) {
			pattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(url);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				String group = matcher.group(1);
				matcher.appendReplacement(sb, group);
			}
			matcher.appendTail(sb);
			url = sb.toString();
		}
		// Whatever placeholder markup is still left after the passes above is removed.
		if (url.indexOf(a.a("")) != -1) {
			pattern = Pattern.compile(a.a(""));
			matcher = pattern.matcher(url);
			url = matcher.replaceAll("");
		}
		properties.hostname = dbName;
		properties.database = wfre.getParameter(config.get(type, a.a("")));
		properties.port = wfre.getParameter(a.a(""));
		properties.drivername = type;
		properties.className = config.get(type, a.a(""));
		properties.url = url;
		properties.dataSource = wfre.getParameter(a.a(""));
		properties.user = wfre.getParameter(config.get(type, a.a("")));
		properties.password = wfre.getParameter(config.get(type, a.a("")));
		properties.autocommit = config.getBoolean(type, a.a(""));
		properties.commitClausule = config.get(type, a.a("")).trim();
		properties.startTransactionClausule = config.get(type, a.a("")).trim();
		properties.rollbackTransactionClausule = config.get(type, a.a("")).trim();
		properties.caseSensitive = config.getBoolean(type, a.a(""));
		properties.forceLowerCase = config.getBoolean(type, a.a(""));
		properties.trimstr = config.getBoolean(type, a.a(""));
		properties.fetchsize = config.getInt(type, a.a(""));
		properties.generator = config.get(type, a.a(""));
		properties.append4MeataData = config.get(type, a.a(""));
		properties.modify4MeataData = config.get(type, a.a(""));
		properties.insert4MeataData = config.get(type, a.a(""));
		properties.addCondition4MeataData = config.get(type, a.a(""));
		properties.removeOrderBy4MeataData = Functions.stringToBoolean(config.get(type, a.a("")));
		properties.useCachedResultset4Metadata = Functions.stringToBoolean(config.get(type, a.a("")));
		properties.connectionFailMessage = config.get(type, a.a(""));
		properties.timeout = config.getInt(type, a.a(""));
		properties.exceptForeignKey = config.getList(type, a.a(""));
		properties.exceptPrimaryKey = config.getList(type, a.a(""));
		properties.autoinc = config.get(type, a.a(""));
		properties.initializeCommand = config.getList(type, a.a(""));
		properties.insertBeforeParameter = config.get(type, a.a(""));
		properties.appendAfterParameter = config.get(type, a.a(""));
		// supportTransaction is changed only when the configuration has that entry; if it is
		// false, auto-commit is forced on, because startTransaction would refuse to run anyway.
		if (config.get(type, a.a("")).trim().length() > 0) {
			properties.supportTransaction = config.getBoolean(type, a.a(""));
			if (!properties.supportTransaction) {
				properties.autocommit = true;
			}
		}
		// A null override leaves the properties default in place: not pooled, default pool
		// properties, no session update.
		if (pooled != null) {
			properties.pooled = pooled.booleanValue();
		}
		if (poolProperties != null) {
			properties.poolProperties = poolProperties;
		}
		if (updateSession != null) {
			properties.updateSession = updateSession.booleanValue();
		}
		// The connection is opened, or prepared for pooling, here, before the file references and
		// the schema command below are set.
		DBConnection con = new DBConnection(properties);
		con.setWfreFile(wfre);
		con.setOriginalWfreFile(originalFile);
		String schemaCommand = config.get(type, a.a(""));
		String schemaParam = config.get(type, a.a(""));
		// The schema command is used only when both the command and the name of the parameter
		// holding the schema are configured and that parameter has a value; each missing piece is
		// logged at debug level.
		if (schemaCommand.trim().length() > 0) {
			if (schemaParam.trim().length() > 0) {
				String schemaValue = wfre.getParameter(schemaParam);
				if (schemaValue != null && schemaValue.trim().length() != 0) {
					schemaCommand = Functions.replaceParam(schemaCommand, a.a(""), wfre.getParameter(schemaParam));
					con.setSchemaCommand(schemaCommand);
				} else {
					logger.debug("", "", a.a("") + schemaParam + a.a(""));
				}
			} else {
				logger.debug("", "", a.a(""));
			}
		}
		//verifica o server
		String serv;
		serv = dbName;
		// The server is the part of dbName before the first separator, or the whole of dbName when
		// it has no separator.
		if(dbName != null && serv.indexOf("") != -1){
			serv = serv.substring(0, serv.indexOf(""));
		}
		con.setServer(serv);
		// create already ran initialize before the schema command was set, so this call is the one
		// that executes the schema command.
		con.initialize();
		return con;
	}

	/**
	 * Cria um Statement e faz uma consulta, retornando o resultado (não atualizável, não deslocável)
	 * 
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSet(String sql) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		// getStatement repeats the open and transaction checks. The statement stays open and is
		// reached later through the ResultSet.
		Statement stmt = this.getStatement();
		ResultSet rs;
		{
			rs = null;
			ResultSet result = null;
			long time = System.currentTimeMillis();
			if (this.logSQL) {
				System.out.printf(a.a(""), sql);
			}
			rs = stmt.executeQuery(sql);
			if (this.logSQL) {
				System.out.printf(a.a(""), System.currentTimeMillis() - time);
			}
			// With trimstr configured, the result is wrapped in TrimResultSet.
			if (this.properties.trimstr) {
				result = new TrimResultSet(rs);
			} else {
				result = rs;
			}
			rs = result;
		}
		return rs;
	}

	/**
	 * Retorna com identificador GUID para a conexão.
	 * 
	 * @return the connectionGUID com identificador GUID para a conexão.
	 */
	public String getConnectionGUID() {
		return connectionGUID;
	}

	/**
	 * @return the openCursorOnNewPage
	 */
	public boolean isOpenCursorOnNewPage() {
		return this.properties.openCursorOnNewPage;
	}

	/**
	 * @param saveMetadataCache
	 *            the saveMetadataCache to set
	 */
	public void setSaveMetadataCache(boolean saveMetadataCache) {
		this.saveMetadataCache = saveMetadataCache;
	}

	/**
	 * Verifica se iniciou a transação, retornando verdadeiro.
	 * 
	 * @return
	 */
	public boolean hasStartedTransaction() {
		// Only savepoint-based transactions set sp, so a transaction started through a configured
		// clause reports false here.
		return this.sp != null;
	}

	/**
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean rollbackTransaction() throws Exception {
		boolean status = true;
		// The non-short-circuit & makes every subconnection roll back even after one of them has
		// failed; the combined status is false if any failed.
		if (this.properties.controlSubConnectionsTransactions && this.subConnections != null) {
			for (Iterator it = this.subConnections.values().iterator(); it.hasNext();) {
				DBConnection dbc = (DBConnection) it.next();
				status = status & dbc.rollbackTransaction();
			}
		}
		// verifica se tem clausula para retornar de uma transação
		this.canStartTransaction = false;
		if (this.properties.rollbackTransactionClausule.length() > 0) {
			// The configured rollback clause is sent only while a transaction is marked started.
			if (this.transactionStarted) {
				Statement stmt = this.connection.createStatement();
				try {
					logger.info("", "", a.a("") + this.properties.rollbackTransactionClausule);
					stmt.execute(this.properties.rollbackTransactionClausule);
				} catch (Exception e) {
					status = false;
					logger.error(e);
				} finally {
					DBConnection.close(stmt);
				}
			}
		} else {
			if (this.sp != null) {
				logger.info("", "", a.a("") + this.spname);
				try {
					// getConnection(false) only acquires a pooled connection, without the check
					// query. Both sp and spname are cleared even when the rollback fails.
					this.getConnection(false).rollback(sp);
				} catch (Exception e) {
					status = false;
					logger.error(e);
				}
				this.sp = null;
				this.spname = null;
			} else {
				logger.info("", "", a.a(""));
				// executa o rollback genérico
				try {
					this.getConnection(false).rollback();
				} catch (Exception e) {
					status = false;
					logger.error(e);
				}
			}
		}
		// Restores the auto-commit state saved by startTransaction. If no transaction was ever
		// started on this instance, the saved field still holds false.
		this.setAutoCommit(this.autocommit);
		this.transactionStarted = false;
		return status;
	}

	/**
	 * @param insert4MeataData
	 *            the insert4MeataData to set
	 */
	public void setInsert4MeataData(String insert4MeataData) {
		this.properties.insert4MeataData = insert4MeataData;
	}

	/**
	 * @return the autoinc
	 */
	public String getAutoinc() {
		return this.properties.autoinc;
	}

	/**
	 * @param autoCommit
	 * @throws Exception
	 */
	public void setAutoCommit(boolean autoCommit) throws Exception {
		// The new value is recorded in the properties too, so a pooled connection borrowed later
		// by beginWork gets the same setting.
		this.properties.autocommit = autoCommit;
		if (this.connection != null) {
			this.connection.setAutoCommit(autoCommit);
		}
	}

	/**
	 * @param supportTransaction
	 */
	public void setSupportTransaction(boolean supportTransaction) {
		this.properties.supportTransaction = supportTransaction;
	}

	/**
	 * @param oject
	 */
	public static void closeObject(Object... oject) {
		// Each argument is closed according to its type, and exceptions are swallowed so that the
		// remaining objects are still closed.
		if (oject != null) {
			for (Object obj : oject) {
				try {
					if (obj instanceof ResultSet) {
						DBConnection.close((ResultSet) obj);
					} else if (obj instanceof Statement) {
						DBConnection.close((Statement) obj);
					} else if (obj instanceof DBConnection) {
						((DBConnection) obj).closeConnection();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @return the metadataCacheFolder
	 */
	public String getMetadataCacheFolder() {
		return this.metadataCacheFolder;
	}

	/**
	 * @param checkOpen
	 * @return
	 * @throws Exception
	 */
	public synchronized Connection getConnection(boolean checkOpen) throws Exception {
		// With checkOpen true a direct connection is also tested and rebuilt if needed; with false
		// only a pooled connection is acquired. Either way a deferred transaction may start before
		// the connection is returned.
		if (checkOpen) {
			this.checkOpen();
		} else {
			this.beginWork();
		}
		this.checkStartTransaction();
		return this.connection;
	}

	/**
	 * @return the supportTransaction
	 */
	public boolean getSupportTransaction() {
		return this.properties.supportTransaction;
	}

	/**
	 * Create a new statement and execute a sql without return data.
	 * 
	 * @param sql
	 * @throws Exception
	 */
	public void executeQuery(String sql) throws Exception {
		// Commits afterwards; commit does nothing when auto-commit is on.
		this.executeQuery(sql, true);
	}

	/**
	 * @return the metaData
	 * @throws Exception
	 */
	public DBMetadata getMetaData() throws Exception {
		if (this.metadata == null) {
			// The metadata class is loaded by a name built from the driver name. create normally
			// sets metadata already, so this path is reached only when it is still null.
			this.metadata = (DBMetadata) Class.forName(a.a("") + this.getDriverName() + a.a("")).newInstance();
			this.metadata.setConnection(this);
		}
		return this.metadata;
	}

	/**
	 * @param timeOut
	 */
	public void setTimeOut(int timeOut) {
		this.properties.timeout = timeOut;
	}

	/**
	 * @param resultSet
	 */
	public static void close(ResultSet... resultSet) {
		if (resultSet != null) {
			for (ResultSet rsLocal : resultSet) {
				if (rsLocal != null) {
					try {
						// The statement is closed before the ResultSet. Under JDBC, closing a
						// statement also closes its current result set, and the second close is
						// harmless.
						if (rsLocal.getStatement() != null) {
							DBConnection.close(rsLocal.getStatement());
						}
						rsLocal.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * @param context
	 * @throws Exception
	 */
	public void createSubconnections(WFRSystem context) throws Exception {
		// verificar se existe subconexoes
		for (int i = 1; i <= 10; i++) {
			ComponentProperty prop = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
			if (prop != null && context.getProperty(prop).length() > 0) {
				String fileName = context.getProperty(ComponentProperty.getByDescription(a.a("") + i + a.a("")));
				File file = new File(WFRConfig.configDir() + a.a("") + context.getFolderSettingsCode() + a.a(""), fileName + a.a(""));
				StringBuilder wfre;
				WFREFile wfrFile;
				// A connection file in the context's configuration folder takes precedence over
				// the connection text stored inline in the context property.
				if (file.exists()) {
					// existe arquivo da conexao no contexto
					logger.info("", context.getCode(), a.a("") + file.getAbsoluteFile());
					wfrFile = new WFREFile(file);
				} else {
					wfre = new StringBuilder(context.getProperty(ComponentProperty.getByDescription(a.a("") + i + a.a(""))));
					wfrFile = new WFREFile(wfre);
					wfrFile.setName(fileName);
				}
				try {
					this.createSubconnection(fileName, wfrFile);
				} catch (Exception e) {
					logger.error("", context.getCode(), e);
				}
			}
		}
	}

	/**
	 * @param systemCode
	 * @return
	 * @throws Exception
	 */
	public String saveSubConnections(String systemCode) throws Exception {
		// Builds a separator-joined list of key and file entries while writing each
		// subconnection's original file next to the working directory, under a name made from
		// systemCode and the key.
		String saved = "";
		for (Iterator it2 = this.getSubConnections().keySet().iterator(); it2.hasNext();) {
			String connKey = (String) it2.next();
			if (saved.length() != 0) {
				saved += a.a("");
			}
			saved += connKey + "" + systemCode + connKey + a.a("");
			this.getSubconnection(connKey).getOriginalWfreFile().saveOtherCopy(new File(systemCode + connKey + a.a("")));
		}
		return saved;
	}

	/**
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSet4Metadata(String sql) throws Exception {
		return this.getResultSet4Metadata(sql, true);
	}

	/**
	 * @param sql
	 * @param sqlValues
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSetParameterized2(String sql, Object... sqlValues) throws Exception {
		List list = new ArrayList(sqlValues.length);
		for (Object item : sqlValues) {
			list.add(item);
		}
		return this.getResultSet2(sql, list);
	}

	/**
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean commitTransaction() throws Exception {
		boolean status = true;
		// As in rollbackTransaction, all children are committed before the parent, and the & keeps
		// going after a failure.
		if (this.properties.controlSubConnectionsTransactions && this.subConnections != null) {
			for (Iterator it = this.subConnections.values().iterator(); it.hasNext();) {
				DBConnection dbc = (DBConnection) it.next();
				status = status & dbc.commitTransaction();
			}
		}
		this.canStartTransaction = false;
		// Without a started transaction nothing is committed and true is returned, unless a child
		// failed.
		if (this.transactionStarted) {
			if (this.sp != null) {
				logger.info("", "", a.a("") + this.spname);
			} else {
				logger.info("", "", a.a(""));
			}
			status = status & this.commit();
			this.sp = null;
			this.spname = null;
			this.setAutoCommit(this.autocommit);
			this.transactionStarted = false;
		}
		return status;
	}

	/**
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static DataSource getDataSource(String name) throws Exception {
		// Three JNDI lookups are tried in turn: two naming contexts, then the bare name. Only the
		// last failure propagates.
		Context ctx = new InitialContext();
		try {
			Context envCtx = (Context) ctx.lookup(a.a(""));
			return (DataSource) envCtx.lookup(name);
		} catch (Exception e) {
			try {
				Context envCtx = (Context) ctx.lookup(a.a(""));
				return (DataSource) envCtx.lookup(name);
			} catch (Exception e2) {
				return DataSource.class.cast(ctx.lookup(name));
			}
		}
	}

	/**
	 * @param temporaryConnection
	 *            the temporaryConnection to set
	 */
	public void setTempConnection(boolean temporaryConnection) {
		this.tempConnection = temporaryConnection;
	}

	/**
	 * @return the maxPages
	 */
	public int getMaxPages() {
		return this.properties.maxPages;
	}

	/**
	 * @param sql
	 * @param useCache
	 *            usar o cache de metadados
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSet4Metadata(String sql, boolean useCache) throws Exception {
		// verifica se o resultset existe no cache para ser usado
		File xmlFile = null;
		if (useCache) {
			// The cache file is named after the MD5 of the SQL with newlines and a pattern removed
			// and trimmed, so queries that differ only in that layout share one file.
			String tmp = this.getMetadataCacheFolder() + File.separatorChar + Functions.MD5AsString(sql.replaceAll("\n", "").replaceAll(a.a(""), "").trim())
					+ a.a("");
			xmlFile = new File(tmp);
		}
		// The cache is read only when useMetadataCache is on. The SQL is not run and not modified
		// by WFRData.modifySQL on this path.
		if (useCache && this.useMetadataCache && xmlFile.exists()) {
			return new XMLResultSet(xmlFile);
		}
		// The cache key was computed before this rewrite, so the cached file stands for the
		// caller's original SQL.
		sql = WFRData.modifySQL(sql, this);
		ResultSet rs = null;
		if (this.useCachedResultset4Metadata()) {
			rs = this.getResultSet2(new PreparedSQL(sql));
		} else {
			rs = this.getResultSet(new PreparedSQL(sql));
		}
		// Saving is controlled separately from reading, so a connection can fill the cache without
		// reading from it.
		if (useCache && this.saveMetadataCache) {
			this.saveResultSetForMetadata(rs, xmlFile);
		}
		return rs;
	}

	/**
	 * @param connectionKey
	 * @return
	 * @throws Exception
	 */
	public boolean existsSubconnection(String connectionKey) throws Exception {
		// Answers the same question as getSubconnection but returns false instead of throwing for
		// an unknown key.
		if (this.parent != null) {
			return this.parent.existsSubconnection(connectionKey);
		}
		if (connectionKey == null || connectionKey.trim().length() == 0 || connectionKey.trim().equalsIgnoreCase(MAIN_CONNECTION)) {
			return true;
		} else if (this.subConnections != null && this.subConnections.containsKey(connectionKey)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param statementLocal
	 */
	public synchronized void syncClose(Statement... statementLocal) {
		// Unlike the static close, this takes the connection's lock, so it cannot run while
		// another synchronized method of this connection is running.
		if (statementLocal != null) {
			for (Statement stmtLocal : statementLocal) {
				if (stmtLocal != null) {
					try {
						stmtLocal.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Converter o WFREFile se tratar-se de um ETL.
	 * 
	 * @param wfre
	 * @return
	 */
	public static WFREFile convert(WFREFile wfre) {
		try {
			String type = wfre.getDBType();
			// Only files of one particular database type are rewritten; any other type is returned
			// as the same object.
			if (!type.equals(a.a("")))
				return wfre;
			WFREFile wfreAux = (WFREFile) wfre.clone();
			Map m;
			// A parameter of the file is parsed into a map, and its driver entry decides the real
			// database type.
			m = Functions.stringToMap(wfre.getParameter(a.a("")), a.a(""), "");
			if (m.containsKey(a.a(""))) {
				List dbs = WFRConfig.database().getGroupsNames();
				String driverName = (String) m.get(a.a(""));
				// Drivers with this prefix take the type directly from an alias parameter, which
				// must name an existing configuration group.
				if (driverName.startsWith(a.a(""))) {
					// eh uma configuracao de dj, obter diretamente a configuracao
					String alias = wfre.getParameter(a.a(""));
					if (!WFRConfig.database().exists(alias))
						throw new WFRException(ExceptionMessage.ERROR_DATABASE_PARAMETER_NOT_FOUND, a.a(""), alias);
					wfreAux.setDBType(alias);
					wfreAux.setADO(true);
				} else {
					// Otherwise the first configuration group whose configured driver name equals
					// the parsed one becomes the type. If none matches, the clone is returned with
					// its type unchanged.
					for (Iterator it = dbs.iterator(); it.hasNext();) {
						type = (String) it.next();
						String drivername = WFRConfig.database().get(type, a.a(""));
						if (drivername.length() > 0 && driverName.equals(drivername)) {
							wfreAux.setDBType(type);
							wfreAux.setADO(true);
							return wfreAux;
						}
					}
				}
			}
			return wfreAux;
		} catch (Exception e) {
			// Any failure, including an unknown alias, is logged, and the unconverted file is
			// used.
			logger.error(e);
			return wfre;
		}
	}

	/**
	 * @return
	 * @throws Exception
	 */
	public synchronized Connection getConnection() throws Exception {
		return this.getConnection(false);
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param sql
	 * @param sqlValues
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSet(String sql, List<Object> sqlValues) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		PreparedStatement stmt = null;
		try {
			// The statement is owned by the returned ResultSet on success and closed here only on
			// failure.
			stmt = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (this.properties.fetchsize != -1) {
				stmt.setFetchSize(this.properties.fetchsize);
			}
			Functions.setParams(stmt, sqlValues);
			long time = System.currentTimeMillis();
			if (this.logSQL) {
				System.out.printf(a.a(""), sql);
			}
			ResultSet rs = stmt.executeQuery();
			if (this.logSQL) {
				System.out.printf(a.a(""), System.currentTimeMillis() - time);
			}
			return rs;
		} catch (Exception e) {
			DBConnection.close(stmt);
			throw e;
		}
	}

	/**
	 * @return
	 * @throws Exception
	 */
	public synchronized Statement getStatement() throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		// Forward-only and read-only, so rows can be read once in order and cannot be updated
		// through the result.
		Statement stmt = this.connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (this.properties.fetchsize != -1) {
			stmt.setFetchSize(this.properties.fetchsize);
		}
		return stmt;
	}

	private void setOriginalWfreFile(WFREFile originalwfreFile) {
		this.originalWfreFile = originalwfreFile;
	}

	/**
	 * @param wfreFile
	 *            the wfreFile to set
	 */
	public void setWfreFile(WFREFile wfreFile) {
		this.wfreFile = wfreFile;
	}

	/**
	 * Define se o controle da transação é da conexão principal.
	 * [controlSubConnectionsTransactions]
	 * 
	 * @param controlParentTransaction
	 *            verdadeiro se o controle for feito com a principal.
	 */
	public void controlSubConnectionsTransactions(boolean controlParentTransaction) {
		this.properties.controlSubConnectionsTransactions = controlParentTransaction;
	}

	/**
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	public synchronized CachedResultSet refreshResultSet(ResultSet rs) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		// rs must be a CachedResultSet, since its SQL and parameters are reused. The new result
		// has no row limit (-1), and the old one is closed only after the new one has opened.
		CachedResultSet cachedResultSet = new CachedResultSet(((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams(), this, this.properties.fetchsize,
				this.properties.timeout, -1);
		cachedResultSet.setMaxPages(this.properties.maxPages);
		cachedResultSet.setOpenCursorOnNewPage(this.properties.openCursorOnNewPage);
		cachedResultSet.open();
		DBConnection.close(rs);
		return cachedResultSet;
	}

	/**
	 * @return the schemaCommand
	 */
	public String getSchemaCommand() {
		return this.properties.schemaCommand;
	}

	/**
	 * Contem o wfreFile originalmente.
	 * 
	 * @return
	 */
	public WFREFile getOriginalWfreFile() {
		return this.originalWfreFile;
	}

	public boolean hasGeneratorSupport() {
		// A configured generator statement means getGenID asks the database; an empty one means it
		// counts in the static map.
		return this.getGenerator().length() > 0;
	}

	/**
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public DBConnection getDBConnection(String key) throws Exception {
		return this.getSubconnection(key);
	}

	/**
	 * @return the exceptPrimaryKey
	 */
	public List<String> getExceptionPrimaryKey() {
		return this.properties.exceptPrimaryKey;
	}

	/**
	 * Verifica se o resultset tem dados.
	 * 
	 * @param rs
	 * @return
	 */
	public boolean hasData(ResultSet rs) {
		try {
			// Called only to make sure metadata exists; any exception, including from the check
			// itself, is reported as no data.
			this.getMetaData();
			return DBMetadata.hasData(rs);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return
	 */
	public boolean isMicrosoftSQLServerDriver() {
		// Decided from the class of the physical connection, so a pooled connection that has not
		// been acquired yet reports false.
		if (this.connection == null)
			return false;
		return a.a("").equals(this.connection.getClass().getCanonicalName());
	}

	/**
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public synchronized CachedResultSet getResultSet2(String sql) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		CachedResultSet cachedResultSet = new CachedResultSet(sql, this, this.properties.fetchsize, this.properties.timeout, -1);
		cachedResultSet.setMaxPages(this.properties.maxPages);
		cachedResultSet.setOpenCursorOnNewPage(this.properties.openCursorOnNewPage);
		long time = System.currentTimeMillis();
		if (this.logSQL) {
			System.out.printf(a.a(""), sql);
		}
		cachedResultSet.open();
		if (this.logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - time);
		}
		return cachedResultSet;
	}

	/**
	 * Verifica se a conexão corrente é a mesma que está sendo usada atualmente. Caso contrário atualiza essas variáveis de sessão de acordo com os parâmetros
	 * fornecidos.
	 * 
	 * @param sys
	 *            the session properties (sys)
	 * @param user
	 *            the session properties (user)
	 * @param name
	 *            the session properties (name)
	 * @param host
	 *            the session properties (host)
	 * @param ip
	 *            the session properties (ip)
	 * @throws Exception
	 */
	public void setSession(String sys, String user, String name, String host, String ip) throws Exception {
		// The session is registered again only when the physical connection's hash code differs
		// from the one recorded, for example after a reconnect or a newly borrowed pooled
		// connection. The initial -1 makes the first call run.
		if (this.properties.session_connection != this.connection.hashCode()) {
			ResultSet rs = null;
			try {
				// The user is upper-cased and every value is passed through Functions.stringToSQL
				// before being concatenated into the statement.
				String sql = a.a("") + Functions.stringToSQL(user.toUpperCase()) + a.a("") + Functions.stringToSQL(name) + a.a("") + Functions.stringToSQL(host) + a.a("") + Functions.stringToSQL(ip) + a.a("") + Functions.stringToSQL(sys) + a.a("");
				this.executeQuery(sql);
				rs = this.getResultSet(a.a(""));
				if (rs.next()) {
					this.sessionID = rs.getString(1);
				}
				// The stored values are updated only after both statements succeed. Failures are
				// logged and not thrown, so the next call retries.
				this.properties.session_connection = this.connection.hashCode();
				this.properties.session_sys = sys;
				this.properties.session_user = user;
				this.properties.session_name = name;
				this.properties.session_host = host;
				this.properties.session_ip = ip;
			} catch (Exception e) {
				logger.error(user, sys, e);
			} finally {
				DBConnection.close(rs);
			}
		}
	}

	/**
	 * @return
	 */
	private boolean isConnected() {
		// Runs the metadata's check query on a fresh statement. Any Throwable, including a missing
		// metadata or check query, counts as disconnected.
		Statement stmt = null;
		try {
			stmt = this.getConnection().createStatement();
			stmt.execute(this.metadata.checkSQL());
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			DBConnection.close(stmt);
		}
	}

	/**
	 * @return the append4MeataData
	 */
	public String getAppend4MetaData() {
		return this.properties.append4MeataData;
	}

	/**
	 * @param modify4MetaData
	 *            the modify4MetaData to set
	 */
	public void setModify4MetaData(String modify4MetaData) {
		// Blank values are ignored, so the configured clause cannot be cleared through this
		// setter.
		if (modify4MetaData != null && modify4MetaData.trim().length() > 0) {
			this.properties.modify4MeataData = modify4MetaData;
		}
	}

	/**
	 * @param sql
	 * @param maxRows
	 * @return
	 * @throws Exception
	 */
	public synchronized ResultSet getResultSet(String sql, int maxRows) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		Statement stmt = this.getStatement();
		// Caps the rows the driver returns; under JDBC, 0 means no limit.
		stmt.setMaxRows(maxRows);
		ResultSet rs;
		{
			rs = null;
			ResultSet result = null;
			long time = System.currentTimeMillis();
			if (this.logSQL) {
				System.out.printf(a.a(""), sql);
			}
			rs = stmt.executeQuery(sql);
			if (this.logSQL) {
				System.out.printf(a.a(""), System.currentTimeMillis() - time);
			}
			if (this.properties.trimstr) {
				result = new TrimResultSet(rs);
			} else {
				result = rs;
			}
			rs = result;
		}
		return rs;
	}

	/**
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean startTransaction() throws Exception {
		this.beginWork();
		// Children start before the parent checks whether it supports transactions, so they begin
		// theirs even when the parent returns false.
		if (this.properties.controlSubConnectionsTransactions && this.subConnections != null) {
			for (Iterator it = this.subConnections.values().iterator(); it.hasNext();) {
				DBConnection dbc = (DBConnection) it.next();
				dbc.startTransaction();
			}
		}
		// Without transaction support false is returned and canStartTransaction stays as it was.
		if (!this.properties.supportTransaction)
			return false;
		this.canStartTransaction = false;
		// verifica se a transação é gerenciada por uma cláusula na configuração
		if (this.properties.startTransactionClausule.length() > 0) {
			if (!this.transactionStarted) {
				Statement stmt = this.connection.createStatement();
				try {
					logger.info("", "", a.a(""));
					// The current auto-commit state is saved so that commit or rollback can
					// restore it.
					this.autocommit = this.getConnection().getAutoCommit();
					this.setAutoCommit(false);
					try {
						// When the clause equals this fixed value, no statement is sent; disabling
						// auto-commit alone begins the transaction.
						if (!this.properties.startTransactionClausule.equals(a.a(""))) {
							stmt.execute(this.properties.startTransactionClausule);
						}
						this.transactionStarted = true;
						return true;
					} catch (Exception e) {
						// If the clause fails, auto-commit is restored and the method falls
						// through to return false instead of throwing.
						this.setAutoCommit(this.autocommit);
						logger.error(e);
					}
				} finally {
					DBConnection.close(stmt);
				}
			}
		} else {
			// savepoint
			if (this.sp == null) {
				this.autocommit = this.getConnection().getAutoCommit();
				this.setAutoCommit(false);
				// The savepoint gets a random name from S0 to S9999, for example S4821. When one
				// is already set, the method returns false and does not nest another.
				this.sp = this.getConnection().setSavepoint('S' + String.valueOf(Math.round(Math.random() * 9999d)));
				this.spname = this.sp.getSavepointName();
				this.transactionStarted = true;
				logger.info("", "", a.a("") + this.spname);
				return true;
			}
		}
		return false;
	}

	/**
	 * @param key
	 * @param wfreFile
	 * @return
	 * @throws Exception
	 */
	public DBConnection createSubconnection(String key, WFREFile wfreFile) throws Exception {
		if (this.subConnections == null) {
			this.subConnections = new HashMap<String, DBConnection>();
		}
		// An existing connection under the same key is closed, ignoring errors, and then replaced.
		if (this.subConnections.containsKey(key)) {
			try {
				this.subConnections.get(key).closeConnection();
			} catch (Exception e) {
			}
		}
		// The pool settings are cloned and the file name appended to the pool id, so each
		// subconnection uses a pool separate from the root's.
		DBPool.DBPoolProperties poolProperties = (DBPool.DBPoolProperties) this.properties.poolProperties.clone();
		poolProperties.id = this.properties.poolProperties.id + wfreFile.getName();
		DBConnection con = DBConnection.createConnection(wfreFile, Boolean.valueOf(this.properties.pooled), poolProperties, Boolean.valueOf(this.properties.updateSession));
		con.setKey(key);
		con.setParent(this);
		// Each child caches metadata in its own subfolder, named by the MD5 of its key, and
		// inherits the root's cache flags.
		con.setMetadataCacheFolder(this.metadataCacheFolder + File.separatorChar + Functions.MD5AsString(key));
		con.setUseMetadataCache(this.useMetadataCache);
		con.setSaveMetadataCache(this.saveMetadataCache);
		this.subConnections.put(key, con);
		return con;
	}

	/**
	 * @throws Exception
	 */
	public void checkOpen() throws Exception {
		// Pooled connections are only acquired here and never tested; direct connections are
		// tested with the metadata's check query when one is defined.
		this.beginWork();
		if (!this.properties.pooled) {
			try {// try to see if the connection is working
				String checkSQL = this.metadata.checkSQL();
				if (checkSQL != null && checkSQL.length() > 0) {
					Statement stmt = null;
					ResultSet rs = null;
					try {
						stmt = this.connection.createStatement();
						rs = stmt.executeQuery(checkSQL);
					} finally {
						DBConnection.close(rs);
						DBConnection.close(stmt);
					}
				}
			} catch (Exception e) {
				// a problem occurred
				try {
					this.connection = null;
					// A failed check rebuilds the connection through create, which gives it a new
					// connection ID and GUID and runs initialize again. The session is then
					// registered again, and a failure of the rebuild is rethrown as a
					// connection-refused message.
					this.create(this.properties);
					this.setSession(this.properties.session_sys, this.properties.session_user, this.properties.session_name, this.properties.session_host,
							this.properties.session_ip);
				} catch (Exception ex) {
					logger.error(ex);
					throw new Exception(Resources.getThreadResources().getString(ExceptionMessage.ERROR_CONNECTION_REFUSED, ex.getMessage()));
				}
			}
		}
	}

	/**
	 * @param maxPages
	 *            the maxPages to set
	 */
	public void setMaxPages(int maxPages) {
		this.properties.maxPages = maxPages;
	}

	/**
	 * @return
	 */
	public WFREFile getWfreFile() {
		return this.wfreFile;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the temporaryConnection
	 */
	public boolean isTempConnection() {
		return this.tempConnection;
	}

	/**
	 * @param pooled
	 * @param poolProperties
	 * @param updateSession
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password,
			boolean dbAuthentication) throws Exception {
		// The clone resets session_connection to -1 and shares the pool settings object. The
		// returned connection has no parent or subconnections and is not registered anywhere, so
		// the caller must close it.
		DBConnectionProperties p = (DBConnectionProperties) this.properties.clone();
		if (pooled != null) {
			p.pooled = pooled.booleanValue();
		}
		if (poolProperties != null) {
			p.poolProperties = poolProperties;
		}
		if (updateSession != null) {
			p.updateSession = updateSession.booleanValue();
		}
		p.user = user;
		p.password = password;
		p.dbAuthentication = dbAuthentication;
		DBConnection con = new DBConnection(p);
		return con;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(DBConnection parent) {
		this.parent = parent;
	}

	/**
	 * @param accessUser
	 *            the accessUser to set
	 */
	public void setAccessUser(WFRAccessUser accessUser) {
		this.accessUser = accessUser;
	}

	/**
	 * @return the accessUser
	 */
	public WFRAccessUser getAccessUser() {
		// Subconnections report the root's user, so setting it on a child has no visible effect.
		if (this.parent != null) {
			return this.parent.getAccessUser();
		}
		return this.accessUser;
	}

	/**
	 * Inicializa
	 * 
	 * @throws Exception
	 */
	private synchronized void beginWork() throws Exception {
		// Only pooled connections are acquired lazily, and only when none is currently held. The
		// configured auto-commit is applied to each borrowed connection, and the session is
		// registered when updateSession is set.
		if (this.properties.pooled) {
			if (this.connection == null) {
				this.connection = DBPool.getConnection(this.properties, this.properties.poolProperties);
				this.connection.setAutoCommit(this.properties.autocommit);
				if (this.properties.updateSession) {
					// update session
					this.setSession(this.properties.session_sys, this.properties.session_user, this.properties.session_name, this.properties.session_host,
							this.properties.session_ip);
				}
			}
		}
	}

	/**
	 * Salva o resultset em XML, em um arquivo no diretório de metadados.
	 * 
	 * @param rs
	 * @param xmlFile
	 * @throws Exception
	 */
	public synchronized void saveResultSetForMetadata(ResultSet rs, File xmlFile) throws Exception {
		// The cache folder is created first. The XML declaration naming the charset is written
		// before the XStream serialization of an XMLResultSet built from rs, and the bytes are
		// then saved to xmlFile.
		new File(this.getMetadataCacheFolder()).mkdirs();
		XStream xstream = new XStream();
		xstream.alias(a.a(""), XMLResultSetMetaData.class);
		xstream.alias(a.a(""), HashMap.class);
		ByteArrayOutputStream baos = null;
		Writer writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(baos, Settings.CHARSET);
			writer.write(a.a("") + Settings.CHARSET + a.a(""));
			xstream.toXML(new XMLResultSet(rs), writer);
			Functions.saveBytesToFile(baos.toByteArray(), xmlFile);
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (baos != null) {
				baos.close();
			}
		}
	}

	/**
	 * Cria a conexão.
	 * 
	 * @param properties
	 * @throws Exception
	 */
	private void create(DBConnectionProperties properties) throws Exception {
		synchronized (metadataCache) {
			// Under the shared lock, the counter gives each call a distinct connection ID.
			lastConnectionID = lastConnectionID + 1;
			this.connectionID = lastConnectionID;
			this.connectionGUID = new RandomGUID().toString();
		}
		this.metadataCacheFolder = Functions.classFolder() + File.separatorChar + a.a("");
		this.properties = properties;
		// The product edition limits the database types: the professional edition rejects
		// PostgreSQL and Firebird, and the standard edition accepts only PostgreSQL, Firebird and
		// SQL Server.
		if (WFRSystem.isProfessionalType() && (properties.drivername.equals(POSTGRESQL) || properties.drivername.equals(FIREBIRD)))
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, properties.drivername, "");
		if (WFRSystem.isStandardType()
				&& (!properties.drivername.equals(POSTGRESQL) && !properties.drivername.equals(FIREBIRD) && !properties.drivername
						.equals(MSSQL)))
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, properties.drivername, "");
		Class.forName(this.properties.className);
		// DriverManager's login timeout is JVM-wide, so it applies to every connection opened
		// through DriverManager afterwards, not just this one.
		DriverManager.setLoginTimeout(this.properties.loginTimeout);
		// A pooled connection is not opened here; it is opened lazily and always pages by
		// reopening the cursor.
		if (properties.pooled) {
			// use the pool
			this.poolRequesters = new HashMap<Object, Object>();
			properties.openCursorOnNewPage = true;
		} else {
			// A configured JNDI data source is tried first, and DriverManager is used only when
			// that yields no connection.
			if (properties.dataSource != null && properties.dataSource.length() > 0) {
				DataSource dataSrc = DBConnection.getDataSource(properties.dataSource);
				if (dataSrc != null) {
					this.connection = dataSrc.getConnection();
				}
			}
			if (this.connection == null) {
				try {
					this.connection = DriverManager.getConnection(properties.url, properties.user, properties.password);
				} catch (Exception e) {
					// With a configured failure message, the driver's exception is replaced by
					// that message, wrapped in WFRUserNotLogged when the login was done with
					// database credentials.
					if (properties.connectionFailMessage == null || properties.connectionFailMessage.length() <= 0) {
						throw e;
					} else {
						Exception rex = new Exception(properties.connectionFailMessage);
						if (properties.dbAuthentication) {
							throw new WFRUserNotLogged(rex);
						}
						throw rex;
					}
				}
				// A failure to set auto-commit is logged and does not stop the connection from
				// being created.
				try {
					this.connection.setAutoCommit(properties.autocommit);
				} catch (Exception e2) {
					logger.error(e2);
				}
			}
		}
		this.logSQL = Functions.stringToBoolean(WFRConfig.config().get(a.a(""), a.a("")));
		if (this.metadata == null) {
			// Metadata is shared per driver, URL and user. When no driver-specific class can be
			// loaded, DBGenericMetadata is used, and it is bound to this connection and then
			// released before being cached.
			String metadataCacheKey = this.getDriverName() + a.a("") + properties.url + a.a("") + properties.user;
			this.metadata = metadataCache.get(metadataCacheKey);
			if (this.metadata == null) {
				try {
					String metadataName = a.a("") + this.getDriverName() + a.a("");
					this.metadata = (DBMetadata) Class.forName(metadataName).newInstance();
				} catch (Exception e) {
					this.metadata = new DBGenericMetadata();
				}
				this.metadata.setConnection(this);
				this.metadata.releaseConnection();
				synchronized (metadataCache) {
					metadataCache.put(metadataCacheKey, this.metadata);
				}
			}
		}
		this.initialize();
	}

	/**
	 * @param connectionKey
	 *            connectionKey Chave da conexão a ser configurada (MAIN_CONNECTION)
	 * @param connection
	 *            the connection to set
	 * @throws Exception
	 */
	public void setSubconnection(String connectionKey, Object connection) throws Exception {
		// Requires an open physical connection and a DBConnection argument. The main key cannot be
		// replaced, an existing key is replaced without closing the old connection, and an unknown
		// key is an error.
		if (this.connection != null && connection instanceof DBConnection) {
			DBConnection dbc = DBConnection.class.cast(connection);
			if (this.parent != null) {
				this.parent.setSubconnection(connectionKey, dbc);
			} else if (connectionKey == null || connectionKey.trim().length() == 0 || connectionKey.trim().equalsIgnoreCase(MAIN_CONNECTION)) {
				throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
			} else if (this.subConnections != null && this.subConnections.containsKey(connectionKey)) {
				this.subConnections.put(connectionKey, dbc);
			} else {
				throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, connectionKey);
			}
		} else {
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION);
		}
	}

	/**
	 * @return the modify4MetaData
	 */
	public String getModify4MetaData() {
		return this.properties.modify4MeataData;
	}

	/**
	 * @param poolRequester
	 */
	public synchronized void endWork(Object poolRequester) {
		// The connection is released only when the last registered requester leaves. Direct
		// connections have no requester map and go straight to endWork, which does nothing for
		// them.
		if (this.poolRequesters != null) {
			this.poolRequesters.remove(poolRequester);
			if (this.poolRequesters.isEmpty()) {
				this.endWork();
			}
		} else {
			this.endWork();
		}
	}

	/**
	 * @param pooled
	 * @param poolProperties
	 * @param updateSession
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
		// Reuses the configured user and password, and no database authentication.
		return this.getNewDBConnection(pooled, poolProperties, updateSession, this.properties.user, this.properties.password);
	}

	/**
	 * @return the generator
	 */
	public String getGenerator() {
		return this.properties.generator;
	}

	/**
	 * @param sql
	 * @param tableName
	 * @param pkFieldName
	 * @param parsedValues
	 * @param logBuffer
	 * @return
	 * @throws Exception
	 */
	public synchronized Object execInsertStatement(String sql, String tableName, String pkFieldName, Object parsedValues, StringBuffer logBuffer) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		PreparedStatement stmt = null;
		try {
			// When the metadata supports auto-increment and no autoinc statement is configured,
			// the statement is prepared with the value 1 of Statement.RETURN_GENERATED_KEYS so
			// that the driver returns the generated keys.
			if (this.getMetaData().hasAutoincSuport() && this.getAutoinc().length() == 0) {
				stmt = this.getConnection().prepareStatement(sql, 1);
			} else {
				stmt = this.getConnection().prepareStatement(sql);
			}
			// The parameters come either from a WFRFormData or from a List, and each binding
			// method fills logBuffer, which is logged afterwards when not blank.
			if (parsedValues != null) {
				if (parsedValues instanceof WFRFormData) {
					((WFRFormData) parsedValues).setParams(stmt, logBuffer);
				} else {
					Functions.setParams(stmt, (List) parsedValues, logBuffer);
				}
			}
			if (logBuffer != null && logBuffer.toString().trim().length() > 0) {
				logger.info("", "", a.a(""), logBuffer.toString());
			}
			stmt.executeUpdate();
			if (this.getMetaData().hasAutoincSuport() && pkFieldName != null) {
				// metadata
				ResultSet keys = null;
				try {
					// A configured autoinc statement, with the table and key names substituted, is
					// run to fetch the new key; otherwise the driver's generated keys are read.
					if (this.getAutoinc().length() > 0) {
						// execute on connection
						String sqlAuto = this.getAutoinc();
						sqlAuto = sqlAuto.replaceAll(a.a(""), tableName);
						sqlAuto = sqlAuto.replaceAll(a.a(""), pkFieldName);
						keys = this.getResultSet(sqlAuto);
					} else {
						keys = stmt.getGeneratedKeys();
					}
					// The first column of the first key row is returned. With no key row, no
					// auto-increment support or no pkFieldName, the result is null.
					if (keys.next() && pkFieldName != null) {
						return keys.getObject(1);
					}
				} finally {
					DBConnection.close(keys);
				}
			}
			return null;
		} finally {
			DBConnection.close(stmt);
		}
	}

	/**
	 * @param server
	 *            the server to set
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Obtém por meio do statement retornando um ResultSet.
	 * 
	 * @param preparedStatement
	 *            PreparedStatement (.getConnection()).
	 * @return resultset obtido usando o statement.
	 * @throws Exception
	 */
	public synchronized ResultSet execQueryStatement(PreparedStatement preparedStatement) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		try {
			// SQLServer
			if (this.isMicrosoftSQLServerDriver()) {
				// With the SQL Server driver, the statement is executed and moved to its next
				// result before executeQuery is called.
				preparedStatement.execute();
				preparedStatement.getMoreResults();
			}
			return preparedStatement.executeQuery();
		} catch (Exception e) {
			DBConnection.close(preparedStatement);
			throw e;
		}
	}

	/**
	 * Efetua o commit da transação corrente.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public synchronized boolean commit() throws SQLException {
		// Nothing is committed while auto-commit is on, and false is returned. Errors are logged
		// and reported as false instead of being thrown.
		if (!this.properties.autocommit) {
			// não apresentara problema pois o autocommit ja esta false
			if (this.properties.commitClausule.length() > 0) {
				Statement stmt = this.connection.createStatement();
				try {
					// specific
					stmt.execute(this.properties.commitClausule);
					return true;
				} catch (Exception e) {
					logger.error(e);
				} finally {
					DBConnection.close(stmt);
				}
			} else {
				// general
				try {
					this.connection.commit();
					return true;
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		return false;
	}

	/**
	 * @param poolRequester
	 */
	public synchronized void beginWork(Object poolRequester) {
		// Only records the requester, and only for pooled connections; the connection itself is
		// acquired by the next statement.
		if (this.poolRequesters != null) {
			this.poolRequesters.put(poolRequester, poolRequester);
		}
	}

	/**
	 * Inicializações após a conexão, se necessário.
	 * 
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		// The schema command runs before the initialize commands, and each command is committed on
		// its own through executeQuery. Null or blank commands are skipped.
		if (this.getSchemaCommand().length() > 0) {
			this.executeQuery(this.getSchemaCommand());
		}
		// executar os comandos de inicialização
		for (int i = 0; i < this.getInitializeCommand().size(); i++) {
			String cmd = this.getInitializeCommand().get(i);
			if (cmd != null && cmd.trim().length() > 0) {
				this.executeQuery(cmd);
			}
		}
	}

	/**
	 * @param pooled
	 * @param poolProperties
	 * @param updateSession
	 * @param user
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password)
			throws Exception {
		return this.getNewDBConnection(pooled, poolProperties, updateSession, user, password, false);
	}

	/**
	 * @return the insert4MeataData
	 */
	public String getInsert4MeataData() {
		return this.properties.insert4MeataData;
	}

	/**
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection() throws Exception {
		return this.getNewDBConnection(null, null, null);
	}

	/**
	 * @param resultSets
	 */
	public synchronized void syncClose(ResultSet... resultSets) {
		if (resultSets != null) {
			for (ResultSet rsLocal : resultSets) {
				if (rsLocal != null) {
					try {
						if (rsLocal.getStatement() != null) {
							this.syncClose(rsLocal.getStatement());
						}
						rsLocal.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * @param openCursorOnNewPage
	 *            the openCursorOnNewPage to set
	 */
	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.properties.openCursorOnNewPage = openCursorOnNewPage;
	}

	/**
	 * Efetua a query, commitAfter para permitir que a instrução não faça commit depois de efetuar, em alguns caso, como por exemplo em erro, não pode ter commit.
	 * 
	 * @param sql
	 * @param commitAfter
	 * @throws Exception
	 */
	public synchronized void executeQuery(String sql, boolean commitAfter) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		// The statement is created after the checks so that a pooled connection exists, and it is
		// always closed at the end.
		Statement stmt = this.connection.createStatement();
		try {
			stmt.execute(sql);
			if (commitAfter) {
				this.commit();
			}
		} catch (Exception e) {
			try {
				// A failure rolls back only when this call would have committed and auto-commit is
				// off; rollback errors are ignored and the original exception is rethrown.
				if (commitAfter && !this.properties.autocommit) {
					this.connection.rollback();
				}
			} catch (Exception e2) {
			}
			throw e;
		} finally {
			DBConnection.close(stmt);
		}
	}

	/**
	 * @param sql
	 * @param values
	 * @return
	 * @throws Exception
	 */
	public synchronized CachedResultSet getResultSet2(String sql, List<Object> values) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		CachedResultSet cachedResultSet = new CachedResultSet(sql, values, this, this.properties.fetchsize, this.properties.timeout, -1);
		cachedResultSet.setMaxPages(this.properties.maxPages);
		cachedResultSet.setOpenCursorOnNewPage(this.properties.openCursorOnNewPage);
		long time = System.currentTimeMillis();
		if (this.logSQL) {
			System.out.printf(a.a(""), sql);
		}
		cachedResultSet.open();
		if (this.logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - time);
		}
		return cachedResultSet;
	}

	/**
	 * Cria uma conexão sem criar um arquivo de configuração, tendo espaço para alguns parâmetros específicos, a configuração é obtida da configuração principal, não
	 * número de parâmetros específicos.
	 * 
	 * @param driver
	 * @param hostname
	 * @param database
	 * @param user
	 * @param password
	 * @param dataSource
	 * @return
	 * @throws Exception
	 */
	public static DBConnection createConnection(String driver, String hostname, String database, String user, String password, String dataSource) throws Exception {
		DBConnectionProperties properties = new DBConnectionProperties();
		properties.fullHostname = hostname;
		String url;
		// get the config
		Config config = WFRConfig.database();
		url = config.get(driver, a.a(""));
		// The database and host are substituted only when the configuration names their
		// placeholders. The data source is always substituted, and leftover placeholders are then
		// handled as in the file-based createConnection.
		if (config.get(driver, a.a("")).length() > 0) {
			url = Functions.replaceParam(url, config.get(driver, a.a("")), database);
		}
		if (config.get(driver, a.a("")).length() > 0) {
			url = Functions.replaceParam(url, config.get(driver, a.a("")), hostname);
		}
		url = Functions.replaceParam(url, a.a(""), dataSource);
		if (url.indexOf(a.a("")) != -1) {
			Pattern pattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				String group = matcher.group(1);
				matcher.appendReplacement(sb, group);
			}
			matcher.appendTail(sb);
			url = sb.toString();
		}
		if (url.indexOf(a.a("")) != -1) {
			Pattern pattern = Pattern.compile(a.a(""));
			Matcher matcher = pattern.matcher(url);
			url = matcher.replaceAll("");
		}
		properties.hostname = hostname;
		properties.database = database;
		properties.drivername = driver;
		properties.className = config.get(driver, a.a(""));
		properties.url = url;
		properties.user = user;
		properties.password = password;
		properties.autocommit = config.getBoolean(driver, a.a(""));
		properties.commitClausule = config.get(driver, a.a("")).trim();
		properties.startTransactionClausule = config.get(driver, a.a("")).trim();
		properties.rollbackTransactionClausule = config.get(driver, a.a("")).trim();
		properties.trimstr = config.getBoolean(driver, a.a(""));
		properties.fetchsize = config.getInt(driver, a.a(""));
		properties.caseSensitive = config.getBoolean(driver, a.a(""));
		properties.forceLowerCase = config.getBoolean(driver, a.a(""));
		properties.generator = config.get(driver, a.a(""));
		properties.append4MeataData = config.get(driver, a.a(""));
		properties.modify4MeataData = config.get(driver, a.a(""));
		properties.insert4MeataData = config.get(driver, a.a(""));
		properties.addCondition4MeataData = config.get(driver, a.a(""));
		properties.removeOrderBy4MeataData = Functions.stringToBoolean(config.get(driver, a.a("")));
		properties.useCachedResultset4Metadata = Functions.stringToBoolean(config.get(driver, a.a("")));
		properties.connectionFailMessage = config.get(driver, a.a(""));
		properties.timeout = config.getInt(driver, a.a(""));
		properties.exceptForeignKey = config.getList(driver, a.a(""));
		properties.exceptPrimaryKey = config.getList(driver, a.a(""));
		properties.autoinc = config.get(driver, a.a(""));
		properties.initializeCommand = config.getList(driver, a.a(""));
		properties.insertBeforeParameter = config.get(driver, a.a(""));
		properties.appendAfterParameter = config.get(driver, a.a(""));
		if (config.get(driver, a.a("")).trim().length() > 0) {
			properties.supportTransaction = config.getBoolean(driver, a.a(""));
			if (!properties.supportTransaction) {
				properties.autocommit = true;
			}
		}
		// This variant sets no WfreFile, so getWfreFile and getOriginalWfreFile return null. It
		// applies no schema command and leaves the pool settings at their defaults.
		DBConnection con = new DBConnection(properties);
		//verifica o server
		String serv;
		serv = hostname;
		// The server is the part of hostname before the first separator.
		if(hostname != null && serv.indexOf("") != -1){
			serv = serv.substring(0, serv.indexOf(""));
		}
		con.setServer(serv);
		con.initialize();
		return con;
	}

	/**
	 * Cria uma conexão a partir do arquivo de configuração informado.
	 * 
	 * @param wfreFile
	 * @return
	 * @throws Exception
	 */
	public static DBConnection createConnection(WFREFile wfreFile) throws Exception {
		return DBConnection.createConnection(wfreFile, null, null, null);
	}

	/**
	 * @return the exceptForeignKey
	 */
	public List<String> getExceptionForeignKey() {
		return this.properties.exceptForeignKey;
	}

	/**
	 * Fecha os statements.
	 * 
	 * @param statementObjs
	 */
	public static void close(Statement... statementObjs) {
		if (statementObjs != null) {
			for (Statement stmtObj : statementObjs) {
				if (stmtObj != null) {
					try {
						stmtObj.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Configura para utilizar o cache de metadados, conforme [useMetadataCache].
	 * 
	 * @param useMetadataCache
	 *            verdadeiro para utilizar o cache de metadata.
	 */
	public void setUseMetadataCache(boolean useMetadataCache) {
		this.useMetadataCache = useMetadataCache;
	}

	/**
	 * @param connectionKey
	 * @return
	 * @throws Exception
	 */
	public Connection getConnection(String connectionKey) throws Exception {
		// The key is resolved against the root, and that connection's getConnection(false)
		// acquires a pooled link if needed.
		return this.getSubconnection(connectionKey).getConnection();
	}

	/**
	 * @param metadataCacheFolder
	 *            the metadataCacheFolder to set
	 */
	public void setMetadataCacheFolder(String metadataCacheFolder) {
		this.metadataCacheFolder = metadataCacheFolder;
	}

	/**
	 * @param preparedStatement
	 * @return
	 * @throws Exception
	 */
	public synchronized CachedResultSet getResultSet2(PreparedSQL preparedStatement) throws Exception {
		this.checkOpen();
		this.checkStartTransaction();
		CachedResultSet cachedResultSet = new CachedResultSet(preparedStatement.getSQL(), preparedStatement.getValues(), this, this.properties.fetchsize,
				this.properties.timeout, -1);
		cachedResultSet.setMaxPages(this.properties.maxPages);
		cachedResultSet.setOpenCursorOnNewPage(this.properties.openCursorOnNewPage);
		long time = System.currentTimeMillis();
		if (this.logSQL) {
			System.out.printf(a.a(""), preparedStatement.getSQL());
		}
		cachedResultSet.open();
		if (this.logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - time);
		}
		return cachedResultSet;
	}

	/**
	 * @param generator
	 *            the generator to set
	 */
	public void setGenerator(String generator) {
		// Blank values are ignored, so the configured generator cannot be cleared through this
		// setter.
		if (generator != null && generator.trim().length() > 0) {
			this.properties.generator = generator.trim();
		}
	}

	/**
	 * @param key
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	public DBConnection createSubconnection(String key, DBConnection connection) throws Exception {
		if (this.subConnections == null) {
			this.subConnections = new HashMap<String, DBConnection>();
		}
		if (this.subConnections.containsKey(key)) {
			try {
				this.subConnections.get(key).closeConnection();
			} catch (Exception e) {
			}
		}
		// The given connection is adopted as it is: it keeps its own pool settings, and only its
		// key, parent and metadata cache settings are changed.
		connection.setKey(key);
		connection.setParent(this);
		connection.setMetadataCacheFolder(this.metadataCacheFolder + File.separatorChar + Functions.MD5AsString(key));
		connection.setUseMetadataCache(this.useMetadataCache);
		connection.setSaveMetadataCache(this.saveMetadataCache);
		this.subConnections.put(key, connection);
		return connection;
	}

	/**
	 * @return
	 */
	private boolean reconnect() {
		try {
			// closeConnection also closes and clears this connection's subconnections and sets
			// parent to null, and create restores neither.
			this.closeConnection();
		} catch (Throwable t) {
			// A connection is rebuilt even when closing it threw.
			try {
				this.connection = null;
				this.create(this.properties);
				return true;
			} catch (Throwable t2) {
				return false;
			}
		}
		try {
			this.connection = null;
			this.create(this.properties);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * @return the pooled
	 */
	public boolean isPooled() {
		return this.properties.pooled;
	}

	/**
	 * @param autoinc
	 *            the autoinc to set
	 */
	public void setAutoinc(String autoinc) {
		this.properties.autoinc = autoinc;
	}

	/**
	 * @param append4MeataData
	 *            the append4MeataData to set
	 */
	public void setAppend4MetaData(String append4MeataData) {
		if (append4MeataData != null && append4MeataData.trim().length() > 0) {
			this.properties.append4MeataData = append4MeataData;
		}
	}

	/**
	 * @return the properties
	 */
	public DBConnectionProperties getProperties() {
		try {
			// The clone shares the lists and pool settings object with this instance, and its
			// session_connection is reset to -1.
			return (DBConnectionProperties) this.properties.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {
		System.out.println(a.a(""));
		// Runs a single query on a direct connection built from literal properties and prints the
		// first column of each row.
		DBConnectionProperties properties = new DBConnectionProperties();
		properties.className = "";
		properties.url = "";
		properties.drivername = "";
		properties.fetchsize = -1;
		properties.autocommit = false;
		DBConnection con = new DBConnection(properties);
		ResultSet rs = con.getResultSet(a.a(""));
		while (rs.next()) {
			System.out.println(rs.getString(1));
		}
		rs.close();
		con.closeConnection();
	}

	/**
	 * Libera a conexão do pool e das sub-conexões.
	 */
	private synchronized void endWork() {
		// Only pooled connections that are currently held are released, children first; close
		// errors are ignored.
		if (this.properties.pooled) {
			if (this.connection != null) {
				if (this.subConnections != null) {
					for (Iterator it = this.subConnections.values().iterator(); it.hasNext();) {
						DBConnection dbc = (DBConnection) it.next();
						dbc.endWork();
					}
				}
				if (this.connection != null) {
					try {
						this.connection.close();
					} catch (Exception ex) {
					}
					this.connection = null;
				}
			}
		}
	}

	/**
	 * Verifica pelo startTransaction se existe algum.
	 * 
	 * @throws Exception
	 * 
	 */
	private void checkStartTransaction() throws Exception {
		// Turns a pending startTransactionIfNecessary into a real start, which clears the flag so
		// that later statements do not start it again.
		if (this.canStartTransaction) {
			this.startTransaction();
		}
	}

	/**
	 * Verifica se o resultset possui dados.
	 * 
	 * @param rs
	 * @return
	 */
	public static boolean resultSetHasData(ResultSet rs) {
		String tostring = rs.toString();
		try {
			// The result set's text form decides how to test it. For matching text, a WFRResultSet
			// is tested by its row number and any other result by reading column 1, which fails
			// when there is no current row. Results whose text does not match are tested by row
			// number alone.
			if (tostring.contains(a.a("")) || tostring.contains(a.a("")) || tostring.contains(a.a(""))) {
				if (rs instanceof WFRResultSet) {
					return rs.getRow() != 0;
				} else {
					rs.getObject(1);
					return true;
				}
			} else {
				return rs.getRow() != 0;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param pooled
	 *            the pooled to set
	 */
	public void setPooled(boolean pooled) {
		this.properties.pooled = pooled;
	}

	/**
	 * Public mutable settings for one connection, filled by createConnection from configuration.
	 * Its clone is shallow apart from the session reset.
	 */
	public static class DBConnectionProperties implements Cloneable, Serializable {
		/**
		 * ID da conexão no banco de dados
		 */
		public int session_connection;

		/**
		 * Nome da sessão para a conexão no banco de dados
		 */
		public String session_sys;

		/**
		 * Usuário da sessão para a conexão no banco de dados
		 */
		public String session_user;

		/**
		 * Nome do usuário da sessão para a conexão no banco de dados
		 */
		public String session_name;

		/**
		 * Nome do host da sessão para a conexão no banco de dados
		 */
		public String session_host;

		/**
		 * IP do host da sessão para a conexão no banco de dados
		 */
		public String session_ip;

		private static final long serialVersionUID = -191559481547978787L;

		public String hostname;

		public String database;

		public String port;

		public String className;

		public String user;

		public String password;

		public String url;

		public String drivername;

		public String dataSource;

		/**
		 * fetchsize para o pre-select efetuar de uma vez a quantidade de registros informado no fetchsize
		 */
		public int fetchsize;

		/**
		 * login timeout padrão (20)
		 */
		public int loginTimeout;

		/**
		 * clausula ou statement de generator
		 */
		public String generator;

		/**
		 * clausula de commit
		 */
		public String commitClausule;

		/**
		 * clausula append4MetaData
		 */
		public String append4MeataData;

		/**
		 * clausula modify4MetaData
		 */
		public String modify4MeataData;

		/**
		 * clausula insert4MetaData
		 */
		public String insert4MeataData;

		public String addCondition4MeataData;

		public boolean removeOrderBy4MeataData;

		public boolean useCachedResultset4Metadata;

		public boolean trimstr;

		public boolean caseSensitive;

		public boolean forceLowerCase;

		public int timeout;

		/**
		 * comando para definir o schema padrao desta conexao ([schemaCommand])
		 */
		public String schemaCommand;

		/**
		 * sql da clausula para iniciar a transação
		 */
		public String startTransactionClausule;

		public String rollbackTransactionClausule;

		/**
		 * abrir o cursor a cada nova pagina
		 */
		public boolean openCursorOnNewPage;

		/**
		 * numero maximo de paginas para o cache dos dados
		 */
		public int maxPages;

		/**
		 * controlar a transacao de todas as sub-conexoes atraves da conexao principal
		 */
		public boolean controlSubConnectionsTransactions;

		/**
		 * Verdadeiro para manter uma conexão no pool de conexões.
		 */
		public boolean pooled;

		/**
		 * Comandos de inicializacao da conexao
		 */
		public List<String> initializeCommand;

		/**
		 * Expressao a ser inserida antes do parametro ([insertBeforeParameter])
		 */
		public String insertBeforeParameter;

		/**
		 * Expressao a ser inserida depois do parametro ([appendAfterParameter])
		 */
		public String appendAfterParameter;

		/**
		 * Campo de identificação automática que pode ser usado nas opreações
		 */
		public String autoinc;

		/**
		 * suporte a transacoes; se falso, o autocommit e forcado
		 */
		public boolean supportTransaction;

		/**
		 * definir conexao com autocommit
		 */
		public boolean autocommit;

		/**
		 * excecoes de chave estrangeira
		 */
		public List<String> exceptForeignKey;

		/**
		 * excecoes de chave primaria
		 */
		public List<String> exceptPrimaryKey;

		/**
		 * mensagem usada quando a conexao falha
		 */
		public String connectionFailMessage;

		/**
		 * O host do parametro onde esta o host e banco
		 */
		public String fullHostname;

		/**
		 * atualizar a sessao
		 */
		public boolean updateSession;

		/**
		 * autenticacao pelo banco de dados
		 */
		public boolean dbAuthentication;

		/**
		 * poolProperties
		 */
		public DBPool.DBPoolProperties poolProperties;

		/**
		 * Default values.
		 */
		public DBConnectionProperties() {
			// String settings start out empty rather than null, so the length checks elsewhere do
			// not need null tests.
			this.hostname = this.fullHostname = this.database = this.port = this.className = this.user = this.password = this.url = this.drivername = this.dataSource = "";
			this.fetchsize = 100;
			this.loginTimeout = 20;
			this.generator = "";
			this.commitClausule = "";
			this.startTransactionClausule = "";
			this.rollbackTransactionClausule = "";
			this.append4MeataData = "";
			this.modify4MeataData = "";
			this.insert4MeataData = "";
			this.addCondition4MeataData = "";
			this.schemaCommand = "";
			this.connectionFailMessage = "";
			this.initializeCommand = new ArrayList<String>();
			this.insertBeforeParameter = "";
			this.appendAfterParameter = "";
			this.autoinc = "";
			// Transactions are supported unless the configuration says otherwise.
			this.supportTransaction = true;
			// The exception lists default to immutable empty lists, so adding to them fails unless
			// a setter or the configuration replaces them.
			this.exceptForeignKey = Collections.emptyList();
			this.exceptPrimaryKey = Collections.emptyList();
			this.poolProperties = new DBPool.DBPoolProperties();
			this.session_sys = "";
			this.session_user = "";
			this.session_name = "";
			this.session_host = "";
			this.session_ip = "";
			this.session_connection = -1;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			DBConnectionProperties clone = (DBConnectionProperties) super.clone();
			// Resetting the session marker makes a connection built from the clone register its
			// session again on first use, while the same pool settings object stays shared.
			clone.session_connection = -1;
			clone.poolProperties = this.poolProperties;
			return clone;
		}
	}
}
