/*
 * Stand-in for the InterClient JDBC driver, which can't be had here. It takes URLs
 * jdbc:interbase:<rest> and hands the SQL work on to H2 at jdbc:h2:<rest>, e.g.
 * jdbc:interbase:mem:orders;DB_CLOSE_DELAY=-1. Its connections give InterClient's PreparedStatement
 * and ResultSet types, and its errors come out as InterClient reports InterBase's.
 */
package interbase.interclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
	private static final String URL_PREFIX = "jdbc:interbase:";
	private static final String MESSAGE_PREFIX = "[interclient][interbase] ";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		try {
			return (Connection) wrap(DriverManager.getConnection("jdbc:h2:" + url.substring(URL_PREFIX.length()), info), Connection.class);
		} catch (SQLException e) {
			throw translate(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private static Object wrap(Object target, Class type) {
		return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] {type}, new Handler(target));
	}

	/** H2's error codes to InterBase's (see pnm.util.Database's IB_*_CODE) or InterClient's types. */
	private static SQLException translate(SQLException e) {
		String message = MESSAGE_PREFIX + e.getMessage();
		switch (e.getErrorCode()) {
		case 23505: // duplicate key
			return new SQLException(message, e.getSQLState(), 335544665);
		case 23503: // child rows exist
		case 23506: // parent missing
			return new SQLException(message, e.getSQLState(), 335544466);
		case 40001: // deadlock
		case 50200: // lock timeout
			return new DeadlockException(message, 335544336);
		case 90067: // connection broken
		case 90121: // database closed
			return new CommunicationException(message, e.getErrorCode());
		case 90108:
			return new OutOfMemoryException(message, e.getErrorCode());
		case 50000:
			return new BugCheckException(message, e.getErrorCode());
		default:
			return new SQLException(message, e.getSQLState(), e.getErrorCode());
		}
	}

	/** Delegates to H2's object; wraps the statements and result sets it gives. */
	private static class Handler implements InvocationHandler {
		private Object _target;
		private boolean _readOnly = false;

		Handler(Object target) {
			_target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				if (method.getName().equals("isNull")) {
					return ((java.sql.ResultSet) _target).getObject((Integer) args[0]) == null;
				}
				if (method.getName().equals("isReadOnly")) {
					return _readOnly;
				}
				if (method.getName().equals("setReadOnly")) {
					_readOnly = (Boolean) args[0];
				}
				Object result = method.invoke(_target, args);
				if (result instanceof java.sql.PreparedStatement) {
					return wrap(result, PreparedStatement.class);
				}
				if (result instanceof java.sql.ResultSet) {
					return wrap(result, ResultSet.class);
				}
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof SQLException ? translate((SQLException) e.getCause()) : e.getCause();
			} catch (SQLException e) {
				throw translate(e);
			}
		}
	}
}
