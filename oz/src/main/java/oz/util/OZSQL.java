package oz.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * JDBC helpers.
 */
public final class OZSQL {

	private OZSQL() {
	}

	/**
	 * Closes the connection, if any. Called on cleanup paths, so a failure to close is printed and
	 * not thrown.
	 */
	public static void close(Connection con) {
		if (null == con)
			return;
		try {
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
