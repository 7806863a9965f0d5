// Stand-in for the platform class com.meldaria.util.BigDecimalUtil.
package com.meldaria.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
