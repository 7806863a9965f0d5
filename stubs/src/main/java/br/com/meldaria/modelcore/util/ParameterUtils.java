// Stand-in for the platform class br.com.meldaria.modelcore.util.ParameterUtils.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class ParameterUtils {

	/**
	 * The values of &lt;parameter type="..."&gt;value&lt;/parameter&gt; in order, typed by the data dictionary's
	 * field types: I and F as BigDecimal, D (dd/MM/yyyy) as Timestamp, anything else as text; none, empty.
	 */
	public static Collection<Object> processParameters(Element parameters) throws Exception {
		Collection<Object> values = new ArrayList<Object>();
		if (parameters != null) {
			for (Object child : parameters.getChildren("parameter")) {
				Element parameter = (Element) child;
				String type = parameter.getAttributeValue("type");
				String text = parameter.getTextTrim();
				if ("I".equals(type) || "F".equals(type)) {
					values.add(new BigDecimal(text));
				} else if ("D".equals(type)) {
					values.add(new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(text).getTime()));
				} else {
					values.add(parameter.getText());
				}
			}
		}
		return values;
	}
}
