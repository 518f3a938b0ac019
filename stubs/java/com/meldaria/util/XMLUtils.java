// Stand-in for the ERP host's XMLUtils: jdom 1.x readers and writers for request and response XML.
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * Dates are read as dd/MM/yyyy or dd/MM/yyyy HH:mm:ss and written the same way (the time only
 * when it is not midnight). Booleans are true for "true" or "S" (any case). A missing or blank
 * optional value reads as null (false for booleans); a required one throws.
 */
public class XMLUtils {

	public static Element getChild(Element parent, String name) {
		return parent.getChild(name);
	}

	public static Element getRequiredChild(Element parent, String name) throws Exception {
		Element child = parent.getChild(name);
		if (child == null) {
			throw new Exception("Elemento obrigatório não informado: " + name + ".");
		}
		return child;
	}

	public static String getContentChildAsString(Element parent, String name) {
		Element child = parent.getChild(name);
		return child == null ? null : child.getTextTrim();
	}

	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return toBigDecimal(getContentChildAsString(parent, name));
	}

	public static Timestamp getContentChildAsTimeStamp(Element parent, String name) throws ParseException {
		return toTimestamp(getContentChildAsString(parent, name));
	}

	public static boolean getContentChildAsBoolean(Element parent, String name) {
		return toBoolean(getContentChildAsString(parent, name));
	}

	public static String getRequiredContentChildAsString(Element parent, String name) throws Exception {
		return required(getContentChildAsString(parent, name), name);
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) throws Exception {
		return toBigDecimal(getRequiredContentChildAsString(parent, name));
	}

	public static String getAttributeAsString(Element el, String name) {
		return el.getAttributeValue(name);
	}

	public static BigDecimal getAttributeAsBigDecimal(Element el, String name) {
		return toBigDecimal(el.getAttributeValue(name));
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element el, String name) {
		return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(el, name));
	}

	public static boolean getAttributeAsBoolean(Element el, String name) {
		return toBoolean(el.getAttributeValue(name));
	}

	public static Timestamp getAttributeAsTimestamp(Element el, String name) throws ParseException {
		return toTimestamp(el.getAttributeValue(name));
	}

	public static String getRequiredAttributeAsString(Element el, String name) throws Exception {
		return required(el.getAttributeValue(name), name);
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element el, String name) throws Exception {
		return toBigDecimal(getRequiredAttributeAsString(el, name));
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element el, String name) throws Exception {
		return toTimestamp(getRequiredAttributeAsString(el, name));
	}

	/** Adds &lt;name&gt;value&lt;/name&gt; to parent and returns it. */
	public static Element addContentElement(Element parent, String name, Object value) {
		Element child = new Element(name).setText(toText(value));
		parent.addContent(child);
		return child;
	}

	public static Element addCDATAContentElement(Element parent, String name, Object value) {
		Element child = new Element(name).addContent(new CDATA(toText(value)));
		parent.addContent(child);
		return child;
	}

	public static void addAttributeElement(Element el, String name, Object value) {
		el.setAttribute(name, toText(value));
	}

	public static void setAttibuteValue(Element el, String name, Object value) {
		el.setAttribute(name, toText(value));
	}

	public static Document buildDocumentFromString(String xml) throws JDOMException, IOException {
		return buildDocumentFromString(xml, false);
	}

	/** ignoreBoundaryWhitespace drops whitespace-only text between elements. */
	public static Document buildDocumentFromString(String xml, boolean ignoreBoundaryWhitespace) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setIgnoringBoundaryWhitespace(ignoreBoundaryWhitespace);
		return builder.build(new StringReader(xml));
	}

	public static Document buildDocumentFromStream(InputStream in) throws JDOMException, IOException {
		return new SAXBuilder().build(in);
	}

	private static String required(String value, String name) throws Exception {
		if (StringUtils.isEmpty(value)) {
			throw new Exception("Valor obrigatório não informado: " + name + ".");
		}
		return value;
	}

	private static BigDecimal toBigDecimal(String text) {
		return StringUtils.isEmpty(text) ? null : new BigDecimal(text.trim());
	}

	private static boolean toBoolean(String text) {
		return text != null && ("true".equalsIgnoreCase(text.trim()) || "S".equalsIgnoreCase(text.trim()));
	}

	/** The host's date text (dd/MM/yyyy [HH:mm:ss]) as a Timestamp; null for empty text. */
	public static Timestamp toTimestamp(String text) throws ParseException {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		String t = text.trim();
		SimpleDateFormat fmt = new SimpleDateFormat(t.length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy");
		fmt.setLenient(false);
		return new Timestamp(fmt.parse(t).getTime());
	}

	/** A value as the host writes it in XML: dates dd/MM/yyyy (with the time unless midnight). */
	public static String toText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			Date d = (Date) value;
			boolean midnight = TimeUtils.getDayStart(d.getTime()) == d.getTime();
			return new SimpleDateFormat(midnight ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss").format(d);
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	/** Path lookups on an element; only ".//NAME" (first descendant named NAME) is used. */
	public static class SimpleXPath {

		public static Element selectSingleNode(Element from, String path) {
			Iterator<?> it = from.getDescendants(new ElementFilter(path.substring(path.lastIndexOf('/') + 1)));
			return it.hasNext() ? (Element) it.next() : null;
		}
	}
}
