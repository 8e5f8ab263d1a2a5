/*
 * Keeps one shared DataSource per id in a static map and hands out connections from it.
 * getConnection finds or creates the source under the class lock, preferring a named container
 * data source and otherwise building a dbcp BasicDataSource from the pool properties. close
 * forgets an id and closes the source only when it is a pool built here.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DBPool {

	/**
	 * Cloning copies every field as is; all fields are strings or ints.
	 */
	public static class DBPoolProperties implements Cloneable, Serializable {
		// DBConnection id
		public String id = null;
		// conexão criada imediatamente
		public int initialSize = -1;
		// mínimo de conexões abertas
		public int minIdle = 20;
		// máximo de conexões parando
		public int maxIdle = -1;
		/**
		 * Passed unchanged to the dbcp pool, and unused when a named data source is found.
		 */
		public int maxActive = -1;
		public int maxWait = -1;

		private static final long serialVersionUID = 3107698939852004359L;

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Shared by all callers; the methods here only touch it while holding the DBPool class lock.
	 */
	public static HashMap<String, DataSource> dataSources = new HashMap<String, DataSource>();

	public static void close(DBPoolProperties props) {
		close(props.id);
	}

	public static Connection getConnection(DBConnection.DBConnectionProperties cprops, DBPoolProperties props) throws Exception {
		// Stores an id built from URL, user and password back into props, so the same credentials
		// share one source and later calls reuse it.
		if (props.id == null)
			props.id = cprops.url.concat(cprops.user).concat(cprops.password);
		DataSource ds = null;
		// uma só fonte de dados por id, mesmo com pedidos ao mesmo tempo
		synchronized (DBPool.class) {
			if (dataSources.containsKey(props.id)) {
				ds = dataSources.get(props.id);
			} else {
				if (cprops.dataSource != null && cprops.dataSource.length() > 0) {
					ds = DBConnection.getDataSource(cprops.dataSource);
				}
				if (ds == null) {
					BasicDataSource s = new BasicDataSource();
					s.setUsername(cprops.user);
					s.setPassword(cprops.password);
					s.setUrl(cprops.url);
					s.setInitialSize(props.initialSize);
					s.setMinIdle(props.minIdle);
					s.setMaxActive(props.maxActive);
					s.setMaxWait(props.maxWait);
					s.setMaxIdle(props.maxIdle);
					ds = s;
				}
				dataSources.put(props.id, ds);
			}
		}
		// Taken outside the lock, so only lookup and creation are serialized.
		return ds.getConnection();
	}

	/**
	 * Uses the same class lock as getConnection. Sources not built by this class are only
	 * forgotten, not closed; close errors are ignored and the entry is always removed.
	 */
	public static synchronized void close(String id) {
		try {
			DataSource ds = dataSources.get(id);
			if (ds instanceof BasicDataSource) {
				if (ds != null)
					((BasicDataSource) ds).close();
			}
		} catch (Exception e) {
		} finally {
			dataSources.remove(id);
		}
	}

}
