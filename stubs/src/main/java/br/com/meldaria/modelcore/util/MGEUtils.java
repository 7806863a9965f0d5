// Stand-in for the platform class br.com.meldaria.modelcore.util.MGEUtils.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class MGEUtils {

	/**
	 * The last code under a code: its trailing zero levels of the mask (a setting such as 9.99.99, digits per
	 * level) filled with 9s, so 10000 gives 19999 and 10100 gives 10199.
	 */
	public static BigDecimal getCodigoFinal(BigDecimal codigo, String mascaraParam) {
		String[] levels = System.getProperty(mascaraParam, "9.99.99").split("\\.");
		int digits = 0;
		for (String level : levels) {
			digits += level.length();
		}
		StringBuilder code = new StringBuilder(String.format("%0" + digits + "d", codigo.toBigInteger()));
		int end = code.length();
		for (int i = levels.length - 1; i >= 0; i--) {
			int start = end - levels[i].length();
			if (!code.substring(start, end).matches("0+")) {
				break;
			}
			for (int j = start; j < end; j++) {
				code.setCharAt(j, '9');
			}
			end = start;
		}
		return new BigDecimal(code.toString());
	}
}
