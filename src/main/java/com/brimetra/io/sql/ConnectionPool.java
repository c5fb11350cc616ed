/*
 * Keeps a stack of idle JDBC connections opened through DriverManager and hands them out up to a
 * limit on busy connections. getConnection reuses the most recently freed connection, or opens a
 * new one if none is idle, and replaces a reused connection that fails its validity check.
 * freeConnection puts a connection back on the stack unless it is closed. Changes to the stack and
 * to the busy count are made while holding the lock on the stack, and getSynConnection relies on
 * its callers to take that lock.
 */
package com.brimetra.io.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Stack;

public class ConnectionPool {
	private String driverClass;
	private String url;
	private String user;
	private String pass;
	private final Stack<Connection> freeConns;
	private int busyConnCount;
	private int maxConnections;

	public ConnectionPool(String driverClass, String url, String user, String pass, int maxConnections) throws ClassNotFoundException {
		this.driverClass = driverClass;
		// Loads the driver class so DriverManager can find it; an unknown class name makes
		// construction fail.
		Class.forName(driverClass);
		this.url = url;
		this.user = user;
		this.pass = pass;
		this.freeConns = new Stack<Connection>();
		this.busyConnCount = 0;
		this.maxConnections = maxConnections;
	}

	public int getConnectionCount() {
		int count;
		synchronized (freeConns) {
			count = busyConnCount + freeConns.size();
		}
		return count;
	}

	public int getFreeConnectionCount() {
		return freeConns.size();
	}

	public int getBusyConnectionCount() {
		synchronized (freeConns) {
			return busyConnCount;
		}
	}

	private Connection getSynConnection() throws SQLException {
		Connection conn = null;
		// 抓到第一个未关闭的连接
		if (freeConns.size() > 0) {
			conn = freeConns.pop();
			// A stale connection is closed so that freeConnection will not push it back, and the
			// lookup then runs again under the same reentrant lock.
			if (!conn.isValid(1000)) {
				conn.close();
				this.freeConnection(conn);
				conn = this.getConnection();
			}
		} else {
			// 建立一个新的连接
			if (busyConnCount >= maxConnections) {
				throw new SQLException("sql pool limit overflow");
			}
			conn = this.newConnection();
		}

		if (conn != null) {
			busyConnCount++;
		}
		return conn;
	}

	public Connection getConnection() throws SQLException {
		synchronized (freeConns) {
			return this.getSynConnection();
		}
	}

	public void createNewConnection() throws SQLException {
		synchronized (freeConns) {
			freeConns.push(this.newConnection());
		}
	}

	public void freeConnection(Connection conn) {
		if (conn == null) {
			return;
		}

		// 将连接转入空闲队列
		synchronized (freeConns) {
			try {
				if (!conn.isClosed()) {
					freeConns.push(conn);
				}
			} catch (Exception ex) {
				System.out.println("free connection isClosed fail:" + ex.getMessage());
			}
			busyConnCount--;
		}
	}

	/*
	 * 函数：clearAll 参数：无 返回值：无 用法：清空所有空闲连接 算法：关闭所有空闲的连接
	 */
	public void clearAll() {
		synchronized (freeConns) {
			while (freeConns.size() > 0) {
				try {
					freeConns.pop().close();
				} catch (SQLException ex) {
					System.out.println("close freeConns error:" + ex.getMessage());
				}
			}
		}
	}

	private Connection newConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(url, user, pass);
		// Auto-commit is off, so callers must commit or roll back their own work.
		conn.setAutoCommit(false);
		return conn;
	}
}
