// Stand-in for the platform class com.meldaria.util.TimeUtils.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils {

	public static long clearTime(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	/**
	 * Days from b to a: positive when a is after b. Without considerarHora only the dates count.
	 */
	public static long getDifference(Timestamp a, Timestamp b, boolean considerarHora) {
		long ta = considerarHora ? a.getTime() : clearTime(a.getTime());
		long tb = considerarHora ? b.getTime() : clearTime(b.getTime());
		return Math.round((ta - tb) / 86400000d);
	}

	public static String buildPrintableTimestamp(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Timestamp(millis));
	}

	/** The time of day as HHMM (14:35 is 1435). */
	public static java.math.BigDecimal getHoraDecimal(Timestamp time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		return java.math.BigDecimal.valueOf(cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE));
	}
}
