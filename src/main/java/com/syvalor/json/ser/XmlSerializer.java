/*
 * Converts a DOM Element, or a Document's root element, into JSON. The root becomes {"name": …}.
 * Child elements are grouped by name in order of first appearance: a name seen once becomes a
 * single field, and a repeated name becomes an array in document order. When attrToJson is set,
 * attributes become "@name" fields. A leaf's text becomes the value, written bare if it matches
 * NumVarExp.numPattern and quoted otherwise.
 */
package com.syvalor.json.ser;

import com.syvalor.exp.NumVarExp;
import com.syvalor.json.JsonUtil;
import com.syvalor.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlSerializer 可序列化处理及Element及Document进行JSON化的处理 
 *
 */
public class XmlSerializer implements Serializer {
	/**
	 * Defaults to true; when false, attributes are left out and each leaf becomes only its text
	 * value.
	 */
	private boolean attrToJson =true;
	
	public void doIt(Writer writer, Object obj) throws IOException {
		Element ele =null;
		if (obj instanceof Element){
			ele = (Element)obj;
		}else if (obj instanceof Document)	{
			// A Document is handled through its root element, so it produces the same output as
			// that element.
			ele = ((Document)obj).getDocumentElement();
		}else  {
			throw new IllegalArgumentException(
					new StringBuilder("unsupport class:").append(obj.getClass().getName()).toString());
		}
			
		// The root is wrapped as {"name": ...}.
		writer.append("{\"").append(nameOf(ele)).append("\":");
		elementToJson(writer,ele);
		writer.append("}");
	}

	/**
	 * 获取每个节点名称及数量
	 * 
	 * @param ele
	 * @return
	 */
	private Map<String,Integer> getElementChildNameCntMap(Element ele) {
		// Only element children are counted; text and comment nodes are ignored. The LinkedHashMap
		// keeps first-appearance order: for children x, y, x it holds x=2 then y=1.
		NodeList childList = ele.getChildNodes();
		Map<String,Integer> eleMap = new LinkedHashMap<String,Integer>();
		for (int i=0;i<childList.getLength();i++)
		{
			Node node = childList.item(i);
			short nodeType = node.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				String eleName = nameOf(node);
				
				if (eleMap.containsKey(eleName)) {
					int cnt = eleMap.get(eleName).intValue() + 1;
					eleMap.put(eleName, cnt);
				}else {
					eleMap.put(eleName, 1);
				}
			}
		}
		return eleMap;
	}

	private static String nameOf(Node node) {
		String name = node.getLocalName();
		// getLocalName is null for nodes built without namespace support, so the qualified node
		// name is used in that case.
		return name != null ? name : node.getNodeName();
	}

	/**
	 * 将Element变成elementToJson
	 * 
	 * @param writer
	 * @param ele
	 * @throws IOException
	 */
	private void elementToJson(Writer writer, Element ele) throws IOException {
		// An element with child elements becomes an object; any text lying beside those children
		// is not written.
		if (XmlUtil.hasChildElement(ele)) {
			writer.append("{");
			if (attrToJson) {
				if (XmlUtil.hasAttributes(ele)) {
					this.elementAttrToJson(ele, writer);
					// The comma separates the attribute fields from the first child group.
					writer.append(",");
				}
			}
			NodeList childList = ele.getChildNodes();
			Map<String, Integer> eleMap = this.getElementChildNameCntMap(ele);
			Iterator<Map.Entry<String,Integer>> itr = eleMap.entrySet().iterator();
			int eleJsonCnt=0;
			while (itr.hasNext()) {
				// eleJsonCnt counts name groups, so a comma goes before each group after the
				// first.
				eleJsonCnt++;
				Map.Entry<String, Integer> entry = itr.next();
				String eleName = entry.getKey();
				Integer eleCnt = entry.getValue();
				//同名节点出现多次时输出为数组
				if (eleCnt.intValue()==1) {
				//只有一个节点
					if (eleJsonCnt>1)	{
						writer.append(",");
					}
					Element eleItem;
					// Scans for the single child with this name and stops at the first match.
					for (int i = 0; i < childList.getLength(); i++) {
						Node node = childList.item(i);
						short nodeType = node.getNodeType();
						
						if (nodeType == Node.ELEMENT_NODE && nameOf(node).equals(eleName)) {
							writer.append("\"").append(nameOf(node)).append("\":");
							eleItem = (Element)node;
							this.elementToJson(writer, eleItem);
							break;
						}
					}
				}else {
					if (eleJsonCnt>1)	{
						writer.append(",");
					}
					// All same-named children are collected into one array, even when other
					// elements sit between them. For x, y, x both x elements are written before y.
					writer.append("\"").append(eleName).append("\":[");
					Element eleItem;
					int eleNumCnt=0;
					for (int i = 0; i < childList.getLength(); i++) {
						Node node = childList.item(i);
						short nodeType = node.getNodeType();
						
						if (nodeType == Node.ELEMENT_NODE && nameOf(node).equals(eleName)) {
							if (eleNumCnt++ >0) {
								writer.append(",");
							}
							eleItem = (Element)node;
							this.elementToJson(writer, eleItem);
						}
					}
					writer.append("]");
				}
			}
			writer.append("}");
		} else {
			// A leaf with attributes becomes an object holding the @fields, plus "#text" only when
			// its text is not empty. A leaf without attributes becomes just its text value.
			if (attrToJson) {
				if (XmlUtil.hasAttributes(ele)) {
					writer.append("{");
					elementAttrToJson(ele, writer);
					String value = XmlUtil.getElementText(ele);
					if (!"".equals(value)){
						writer.append(",");
						writer.append("\"#text\":");
						strToJson(value,writer);
					}
					writer.append("}");
				} else  {
					String value = XmlUtil.getElementText(ele);
					strToJson(value,writer);
				}					
			} else {
				String value = XmlUtil.getElementText(ele);
				strToJson(value,writer);
			}	
		}
	}
	
	/**
	 * 将Element插入节点属性信息处理
	 * @param ele
	 * @param writer
	 * @throws IOException
	 */
	private void elementAttrToJson(Element ele,Writer writer) throws IOException {
		NamedNodeMap nnMap = ele.getAttributes();
		
		// Attributes are written in NamedNodeMap order, which DOM does not tie to their order in
		// the source.
		for (int i=0;i<nnMap.getLength();i++) {
			Node node = nnMap.item(i);
			if (i>0)
				writer.append(",");
			writer.append("\"@").append(nameOf(node)).append("\":");
			String value = node.getNodeValue();
			strToJson(value,writer);
		}
	}

	/**
	 * 数值直接输出,否则按字符串转义输出
	 * 
	 * @param value
	 * @param writer
	 * @throws IOException
	 */
	private void strToJson(String value,Writer writer) throws IOException{
		// matches() tests the whole string, so text with a numeric prefix followed by other
		// characters is quoted.
		if (NumVarExp.numPattern.matcher(value).matches())		
			writer.append(value);
		else {
			writer.append(JsonUtil.quoteAsJson(value));
		}		
	}
	
	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception{
		String fname = "D:\\DB-Tool\\DBMgr\\bicfg.xml";
		File f = new File(fname);
		
		InputStream is = new FileInputStream(f);
		try {
			Document doc = XmlUtil.getDocument(is);
			StringWriter sw = new StringWriter(1024);
			XmlSerializer xs = new XmlSerializer();
			xs.setAttrToJson(false);
			xs.doIt(sw,doc);
			
			System.out.println(sw.toString());
		} finally {
			// The input stream is closed whether parsing and serialising succeed or fail.
			is.close();
		}
	}

	public boolean isAttrToJson() {
		return attrToJson;
	}

	/**
	 * The setting applies to later doIt calls on this instance. JsonSerializer registers one
	 * shared instance for both Element and Document.
	 */
	public void setAttrToJson(boolean attrToJson) {
		this.attrToJson = attrToJson;
	}
}
