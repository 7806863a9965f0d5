// Stand-in for the platform class com.meldaria.util.StringUtils.
package com.meldaria.util;

public class StringUtils {

	/** Null for a null, empty or blank string. */
	public static String getEmptyAsNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean isNotEmpty(String s) {
		return getEmptyAsNull(s) != null;
	}

	/** Replaces the first occurrence of target in buf with replacement, or every one when all is true. */
	public static void replaceString(String target, String replacement, StringBuffer buf, boolean all) {
		int from = 0;
		int pos;
		while ((pos = buf.indexOf(target, from)) >= 0) {
			buf.replace(pos, pos + target.length(), replacement);
			from = pos + replacement.length();
			if (!all) {
				break;
			}
		}
	}
}
