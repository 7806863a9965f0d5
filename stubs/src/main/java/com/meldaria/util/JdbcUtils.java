// Stand-in for the platform class com.meldaria.util.JdbcUtils.
package com.meldaria.util;

import java.sql.ResultSet;

public class JdbcUtils {

	/** Closes the result set, ignoring null and any error. */
	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception ignored) {
		}
	}
}
