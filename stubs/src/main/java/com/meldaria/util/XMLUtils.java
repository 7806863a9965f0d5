// Stand-in for the platform class com.meldaria.util.XMLUtils: reads and writes JDOM request and response elements.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public class XMLUtils {

	public static Element getRequiredChild(Element parent, String name) {
		Element child = parent.getChild(name);
		if (child == null) {
			throw new IllegalArgumentException("Elemento '" + name + "' não informado em '" + parent.getName() + "'.");
		}
		return child;
	}

	public static String getAttributeAsString(Element elem, String name) {
		return elem.getAttributeValue(name);
	}

	public static String getRequiredAttributeAsString(Element elem, String name) {
		String value = StringUtils.getEmptyAsNull(elem.getAttributeValue(name));
		if (value == null) {
			throw new IllegalArgumentException("Atributo '" + name + "' não informado em '" + elem.getName() + "'.");
		}
		return value;
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String name) {
		return toBigDecimal(elem.getAttributeValue(name));
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String name) {
		return toBigDecimal(getRequiredAttributeAsString(elem, name));
	}

	public static boolean getAttributeAsBoolean(Element elem, String name) {
		String value = elem.getAttributeValue(name);
		return "S".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/** Dates come as dd/MM/yyyy. */
	public static Timestamp getAttributeAsTimestamp(Element elem, String name) throws ParseException {
		String value = StringUtils.getEmptyAsNull(elem.getAttributeValue(name));
		return value == null ? null : new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(value).getTime());
	}

	public static String getContentAsString(Element elem) {
		return elem == null ? null : elem.getText();
	}

	public static String getContentChildAsString(Element parent, String name) {
		return getContentAsString(parent.getChild(name));
	}

	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return toBigDecimal(getContentChildAsString(parent, name));
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element elem) {
		BigDecimal value = toBigDecimal(elem.getText());
		if (value == null) {
			throw new IllegalArgumentException("Conteúdo de '" + elem.getName() + "' não informado.");
		}
		return value;
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) {
		return getRequiredContentAsBigDecimal(getRequiredChild(parent, name));
	}

	/** Adds &lt;name&gt;value&lt;/name&gt;; an empty element for null. */
	public static void addContentElement(Element parent, String name, Object value) {
		Element child = new Element(name);
		if (value != null) {
			child.setText(toText(value));
		}
		parent.addContent(child);
	}

	/** Sets the attribute; a null value sets none. */
	public static void setAttibuteValue(Element elem, String name, Object value) {
		if (value != null) {
			elem.setAttribute(name, toText(value));
		}
	}

	public static void addAttributeElement(Element elem, String name, Object value) {
		setAttibuteValue(elem, name, value);
	}

	private static String toText(Object value) {
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	private static BigDecimal toBigDecimal(String text) {
		text = StringUtils.getEmptyAsNull(text);
		return text == null ? null : new BigDecimal(text.trim());
	}
}
