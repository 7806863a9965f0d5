// Stand-in for the platform class br.com.meldaria.modelcore.util.I18nServerSideBundle: messages from the
// properties bundle named after the class, formatted with MessageFormat ({0} the string argument, then the
// array's items).
package br.com.meldaria.modelcore.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class I18nServerSideBundle {

	public static String getString(String key, Class<?> owner) {
		return getString(key, owner, null, new Object[0]);
	}

	public static String getString(String key, Class<?> owner, String arg) {
		return getString(key, owner, arg, new Object[0]);
	}

	public static String getString(String key, Class<?> owner, String arg, Object[] args) {
		List<Object> all = new ArrayList<Object>();
		all.add(arg);
		all.addAll(Arrays.asList(args));
		return MessageFormat.format(ResourceBundle.getBundle(owner.getName()).getString(key), all.toArray());
	}
}
