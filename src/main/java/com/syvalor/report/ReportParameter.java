/*
 * Holds one report parameter definition (code, name, numeric type and expression text) and
 * converts it between three forms. The XML form is written by toXmlString and read back by
 * fetchInfoByNode. The "PARAMETER" sheet form is built by createParameterSheet and
 * writeDataToHSSFRow and read back by getInstListFromWorkbook. The parsed Expression form is built
 * by compilerScript. XML stores the type as its number, while the sheet stores it as its Chinese
 * display name, so both directions go through the same five name/number pairs. getExp stays null
 * until compilerScript has run on a non-empty expression.
 */
package com.syvalor.report;

import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 报表参数定义
 */
public class ReportParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 字符串*/
	public static final int PARAM_TYPE_STR=1;
	/** 整数*/
	public static final int PARAM_TYPE_INT=2;	
	/** 日期*/
	public static final int PARAM_TYPE_DATE=3;
	/** 日期时间*/
	public static final int PARAM_TYPE_DATETIME=4;
	/** 浮点数*/
	public static final int PARAM_TYPE_FLOAT=5;	
	private String paramCode;
	private String paramName;
	private String paramExp;
	/**
	 * Parsed form of paramExp, cached by compilerScript; null before compilation or when the
	 * expression text is null or empty.
	 */
	private Expression exp;
	private int paramType;
	
	/**
	 * 参数代码
	 */
	public String getParamCode() {
		return paramCode;
	}
	public void setParamCode(String paramCode) {
		this.paramCode = paramCode;
	}
	/**
	 * 参数名称
	 */
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	/**
	 * 参数类型
	 * @see #PARAM_TYPE_STR
	 */
	public int getParamType() {
		return paramType;
	}
	public void setParamType(int paramType) {
		this.paramType = paramType;
	}
	
	/**
	 * 生成参数xml
	 * @param sbf
	 */
	public void toXmlString(StringBuffer sbf) {
		sbf.append("<param>\r\n");
		sbf.append("<code>").append(XmlUtil.encodeString(this.paramCode)).append("</code>\r\n");
		sbf.append("<name>").append(XmlUtil.encodeString(this.paramName)).append("</name>\r\n");
		sbf.append("<type>").append(this.paramType).append("</type>\r\n");
		// The expression is written raw inside a CDATA section rather than encoded like code and
		// name; a null expression becomes an empty section.
		sbf.append("<exp><![CDATA[").append(this.paramExp != null ? this.paramExp : "").append("]]></exp>\r\n");
		sbf.append("</param>\r\n");
	}
	/**
	 * 从dom节点中读取报表参数的基本信息
	 * @param paramNode 节点
	 */
	public void fetchInfoByNode(Node paramNode) {
		// Only element children are examined, so whitespace text between tags is ignored. Any
		// element other than code, name, type or exp throws a RuntimeException, and a non-numeric
		// type throws from parseInt. Fields with no matching element keep their previous values.
		NodeList nodeList = paramNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node nodeTmp = nodeList.item(i);
			if (nodeTmp.getNodeType() == Node.ELEMENT_NODE) {
				Element node = (Element) nodeTmp;
				String nodeName = node.getNodeName();
				if (nodeName.equals("code"))
					this.paramCode = XmlUtil.getElementText(node);
				else if (nodeName.equals("name"))
					this.paramName = XmlUtil.getElementText(node);
				else if (nodeName.equals("type"))
					this.paramType = Integer.parseInt(XmlUtil.getElementText(node));
				else if (nodeName.equals("exp"))
					this.paramExp = XmlUtil.getElementText(node);
				else {
					throw new RuntimeException("unsupported nodeName:" + nodeName);
				}
			}
		}
	}
	
	/**
	 * 参数的定义表达式
	 */
	public String getParamExp() {
		return paramExp;
	}
	public void setParamExp(String paramExp) {
		this.paramExp = paramExp;
	}
	/**
	 * An empty or null expression clears the cache. Otherwise parsing happens only while exp is
	 * null, so a later setParamExp call is not re-parsed as long as a compiled expression is
	 * already cached.
	 */
	void compilerScript() {
		if (this.paramExp==null||"".equals(this.paramExp)) {
			this.exp=null;
			return;
		}
		if (this.exp==null) 
			this.exp=Parser.parseExp(this.paramExp);			
	}
	/**
	 * 只在编译报表后可用
	 * @return
	 */
	public Expression getExp() {
		return exp;
	}
	/**
	 * 生成 参数所对应的Xls Sheet
	 * @param repXlsContext
	 * @return
	 */
	public static HSSFSheet createParameterSheet(ReportExportXlsContext repXlsContext) {
		// Writes only header row 0; its column order (code, name, type, expression) matches the
		// cell indexes used by writeDataToHSSFRow and getInstListFromWorkbook.
		HSSFSheet sheet = repXlsContext.getWorkBook().createSheet("PARAMETER");
		HSSFRow row = sheet.createRow(0);
		String[] colNameArr = {"CODE","NAME","TYPE","EXP"};
		for (int i = 0; i < colNameArr.length; i++) {
			row.createCell(i).setCellValue(colNameArr[i]);
		}
		return sheet;
	}
	
	private String getParamTypeName() {
		// Maps the numeric type to its display name by comparing string forms, e.g. paramType 3
		// gives "日期". A type outside 1 to 5 gives "".
		String[][] typeNameCodeArr=new String[][]{
				{"字符串",String.valueOf(PARAM_TYPE_STR)},
				{"整数",String.valueOf(PARAM_TYPE_INT)},
				{"日期",String.valueOf(PARAM_TYPE_DATE)},
				{"日期时间",String.valueOf(PARAM_TYPE_DATETIME)},
				{"浮点数",String.valueOf(PARAM_TYPE_FLOAT)},
		};
		String type=String.valueOf(this.paramType);
		for (int k = 0; k < typeNameCodeArr.length; k++) {
			if (typeNameCodeArr[k][1].equals(type))
				return typeNameCodeArr[k][0];
		}	
		return "";
	}
	/**
	 * 将行数据按要求写入
	 * @param row
	 */
	public void writeDataToHSSFRow(HSSFRow row) {
		
		row.createCell(0).setCellValue(this.getParamCode());
		row.createCell(1).setCellValue(this.getParamName());
		row.createCell(2).setCellValue(this.getParamTypeName());
		row.createCell(3).setCellValue(this.getParamExp());
	}
	
	/**
	 * 从xls中获取参数区的实例列表<BR>
	 * 注意:row1不读取
	 * @param wb
	 * @return
	 */
	public static ArrayList<ReportParameter> getInstListFromWorkbook(HSSFWorkbook wb) {
		String[] colNameArr = { "CODE", "NAME", "TYPE", "EXP" };
		// When no matching sheet is found, paramList stays null, so callers get null rather than
		// an empty list.
		HSSFSheet sheet = ReportUtil.findSheet(wb, "PARAMETER", colNameArr);
		ArrayList<ReportParameter> paramList = null;
		if (sheet != null) {
			paramList = new ArrayList<ReportParameter>();
			int maxRowIndex = sheet.getLastRowNum();
			if (maxRowIndex==0)//if cell with blank style,then getLastRowNum return value is 0
				maxRowIndex=sheet.getPhysicalNumberOfRows()-1;
			// row1不读取
			for (int i = 1; i <= maxRowIndex; i++) {
				HSSFRow row = sheet.getRow(i);
				if (row == null)
					continue;
				ReportParameter rp = new ReportParameter();
				for (int j = 0; j < 4; j++) {
					HSSFCell cell = row.getCell(j);
					// A missing cell reads as "", so each of the four fields is set to a non-null
					// string for every row processed.
					String tmp = "";
					if (cell != null)
						tmp = ReportUtil.getCellValue(cell);
					switch (j) {
					case 0:{
						rp.setParamCode(tmp);
						break;
					}
					case 1:{
						rp.setParamName(tmp);
						break;
					}
					case 2:{
						String[][] typeNameCodeArr=new String[][]{
								{"字符串",String.valueOf(PARAM_TYPE_STR)},
								{"整数",String.valueOf(PARAM_TYPE_INT)},
								{"日期",String.valueOf(PARAM_TYPE_DATE)},
								{"日期时间",String.valueOf(PARAM_TYPE_DATETIME)},
								{"浮点数",String.valueOf(PARAM_TYPE_FLOAT)},
						};
						// Defaults to the string type, then switches only on an exact display-name
						// match: "整数" gives 2, while "int", "" or a number such as "2" stays 1.
						rp.setParamType(ReportParameter.PARAM_TYPE_STR);
						for (int k = 0; k < typeNameCodeArr.length; k++) {
							if (typeNameCodeArr[k][0].equals(tmp)) {
								rp.setParamType(Integer.parseInt(typeNameCodeArr[k][1]));
								break;
							}
						}
						break;
					}
					case 3:{
						rp.setParamExp(tmp);
						break;
					}
					}
				}
				// Existing rows with all cells blank still add a parameter with an empty code and
				// name; only rows absent from the sheet are skipped.
				paramList.add(rp);
			}
		}
		return paramList;
	}
	
}
