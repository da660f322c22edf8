package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * Stand-in for the JDBC-ODBC bridge, which no JDK has any more. An ODBC data source NAME is the
 * JDBC URL that the system property odbc.NAME gives; the connection is opened by the JDBC driver
 * on the class path that accepts that URL (H2 in this project).
 */
public class JdbcOdbcDriver implements Driver {

	private static final String PREFIX = "jdbc:odbc:";

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String name = url.substring(PREFIX.length());
		String target = System.getProperty("odbc." + name);
		if (null == target)
			throw new SQLException("Data source " + name + " is not configured; set the system property odbc." + name + " to its JDBC URL.");
		for (Driver driver : ServiceLoader.load(Driver.class, JdbcOdbcDriver.class.getClassLoader()))
			if (driver.acceptsURL(target))
				return driver.connect(target, info);
		throw new SQLException("No JDBC driver for data source " + name + "; " + target);
	}

	public boolean acceptsURL(String url) {
		return null != url && url.startsWith(PREFIX);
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
}
