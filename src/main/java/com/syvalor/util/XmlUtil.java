package com.syvalor.util;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML(DOM)工具方法
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	public static Document getDocument(InputStream is) {
		return getDocument(new InputSource(is));
	}

	public static Document getDocument(InputSource is) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(is);
		} catch (Exception e) {
			throw new RuntimeException("parse xml error:" + e.getMessage(), e);
		}
	}

	/**
	 * 第一个名为name(不计名称空间前缀)的子元素,没有时返回null
	 */
	public static Element getChildElement(Element ele, String name) {
		if (ele == null) {
			return null;
		}
		for (Node node = ele.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (name.equals(node.getNodeName()) || name.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	public static String getChildElementText(Element ele, String name) {
		return getElementText(getChildElement(ele, name));
	}

	/**
	 * 元素自身的文本(文本及CDATA子节点),去掉首尾空白;ele为null时返回null
	 */
	public static String getElementText(Element ele) {
		if (ele == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Node node = ele.getFirstChild(); node != null; node = node.getNextSibling()) {
			short type = node.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				sb.append(node.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	public static boolean hasAttributes(Element ele) {
		NamedNodeMap attrs = ele.getAttributes();
		return attrs != null && attrs.getLength() > 0;
	}

	public static boolean hasChildElement(Element ele) {
		NodeList list = ele.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 把节点写为XML文本(不带XML声明)
	 */
	public static void writerDocument(Node node, Writer writer, String encoding) {
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if (encoding != null) {
				tf.setOutputProperty(OutputKeys.ENCODING, encoding);
			}
			tf.transform(new DOMSource(node), new StreamResult(writer));
		} catch (Exception e) {
			throw new RuntimeException("write xml error:" + e.getMessage(), e);
		}
	}

	public static String getDocumentXmlText(Node node) {
		StringWriter sw = new StringWriter();
		writerDocument(node, sw, null);
		return sw.toString();
	}

	/**
	 * XML转义
	 */
	public static String encodeString(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
