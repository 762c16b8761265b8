/*
 * Models one cell of a report template: its position and merged span, its content (literal text, a
 * script starting with '=', or an xls formula tagged with XLSFORMULA_SUFFIX), its style, and its
 * edit and expand settings. getInstFromHSSFCell builds a cell from a POI cell and reads extra
 * settings from that cell's XML comment through fetchAdditionalInfo. compilerScript then turns '='
 * texts into Expression objects. Export runs the other way: createHSSFCell writes content, style
 * and merges, and puts the settings either in a comment (getAdditionalInfo) or in a separate
 * CELLPROP sheet (createParameterSheet, writeDataToHSSFRow), which setCellOtherInfoFromWorkbook
 * reads back. Several getters parse their value once and cache it, so later changes to the source
 * field are not seen.
 */
package com.syvalor.report;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceDataStatic;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.NumVarExp;
import com.syvalor.exp.Parser;
import com.syvalor.exp.XlsFormulaParser;
import com.syvalor.exp.oper.xls.XlsCellExp;
import com.syvalor.json.JsonUtil;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.XmlUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cloning goes through Object.clone, so it is shallow: a copy shares the template, style, compiled
 * expressions and master cells with its source.
 */
public class ReportCell implements Serializable,Cloneable {

	/**
	 * Every use below checks the logger for null first, so without one, warnings and parse errors
	 * are silently dropped.
	 */
	static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * 报表模板对象，此报表模板和此属性配合对应
	 */
	private ReportTemp repTemp;

	private int id;

	//编辑环境有的属性
	
	/**
	 * 无
	 */
	public static final int EDITMODE_NONE = 0;
	/**
	 * 单行文本框
	 */
	public static final int EDITMODE_TEXT = 1;
	/**
	 * 密码框
	 */
	public static final int EDITMODE_PASSWORD = 2;
	/**
	 * 日历
	 */
	public static final int EDITMODE_CAL = 3;
	/**
	 * 下拉框
	 */
	public static final int EDITMODE_COMBO = 4;
	/**
	 * 树对话框
	 */
	public static final int EDITMODE_TREE = 5;
	/**
	 * 自定义脚本
	 */
	public static final int EDITMODE_CUSTOM = 6;
	/**
	 * 行选择器
	 */		
	public static final int EDITMODE_SELECTROW = 7;
	/**
	 * 行选择器头
	 */	
	public static final int EDITMODE_SELECTROWHEAD = 8;
	/**
	 * 多行文本框
	 */
	public static final int EDITMODE_TEXTAREA = 9;
	
	//与业务字段对接的属性

	/**
	 * 类型——整型 11
	 */
	public static final int BIZFLDTYPE_INT = 11;
	/**
	 * 类型——浮点 12
	 */
	public static final int BIZFLDTYPE_FLOAT = 12;
	/**
	 * 类型——百分比 13
	 */
	public static final int BIZFLDTYPE_PERCENT = 13;
	/**
	 * 类型——短字符串 21
	 */
	public static final int BIZFLDTYPE_SHORTSTR = 21;
	/**
	 * 类型——长字符串 41
	 */
	public static final int BIZFLDTYPE_LONGSTR = 41;
	/**
	 * 类型——日期 31
	 */
	public static final int BIZFLDTYPE_DATE = 31;
	/**
	 * 类型——时间戳 32
	 */
	public static final int BIZFLDTYPE_TIMESTAMP = 32;
	
	
	
	//expand取值
	/**
	 * 不扩展
	 */
	public static final int EXPAND_NONE=3;
	/**
	 * 默认扩展
	 */
	public static final int EXPAND_DEFAULT=0;
	/**
	 * 纵向扩展
	 */
	public static final int EXPAND_VERT=1;
	/**
	 * 横向扩展
	 */
	public static final int EXPAND_HORI=2;
	
	/**
	 * Keeps the owning template, which later resolves dataset codes for edit data, expand datasets
	 * and master cells given by name.
	 */
	ReportCell(ReportTemp repTemp){
		this.repTemp = repTemp;
	}
	/**
	 * 与业务字段对接的属性——开始行号
	 */
	private Integer startRow;
	
	/**
	 * 与业务字段对接的属性——开始列号
	 */
	private Integer startCol;
	
	/**
	 * 与业务字段对接的属性——结束行号
	 */
	private Integer endRow;
	
	/**
	 * 与业务字段对接的属性——结束列号
	 */
	private Integer endCol;
	
	public Integer getStartRow() {
		return startRow;
	}
	public void setStartRow(Integer startRow) {
		this.startRow = startRow;
	}
	public Integer getStartCol() {
		return startCol;
	}
	public void setStartCol(Integer startCol) {
		this.startCol = startCol;
	}
	/**
	 * When no end row was set, this stores the start row, so after the first call endRow is no
	 * longer null and getRowLen and getHtmlString see a set end.
	 */
	public Integer getEndRow() {
		if(endRow==null){
			this.endRow=startRow;
		}
		return endRow;
	}
	public void setEndRow(Integer endRow) {
		this.endRow = endRow;
	}
	/**
	 * Same as getEndRow: a null end column is replaced by the start column and kept.
	 */
	public Integer getEndCol() {
		if(endCol==null){
			this.endCol=startCol;
		}
		return endCol;
	}
	public void setEndCol(Integer endCol) {
		this.endCol = endCol;
	}
	
	/**
	 * 横向单元格个数
	 * @return
	 */
	public int getColLen(){
		// With no end column the span is one cell; otherwise it is inclusive, e.g. startCol 2 and
		// endCol 4 give 3.
		if(endCol==null)
			return 1;
		return endCol.intValue()-startCol.intValue()+1;
	}
	
	/**
	 * 纵向单元格个数
	 * @return
	 */
	public int getRowLen(){
		// Inclusive row span, e.g. startRow 5 and endRow 5 give 1; a null end row also gives 1.
		if(endRow==null)
			return 1;
		return endRow.intValue()-startRow.intValue()+1;
	}
	
	/**
	 * 与业务字段对接的属性——内容
	 */
	private String content;
	/**
	 * Text shown instead of content when it is non-empty; see getDisplay.
	 */
	private String display;
	/**
	 * 格式化参数，形如：(javaFormat(~jsFormat)?)?(~dataType)? 例子：#,##0.00~31 #.0$.0~12
	 */
	private String format;
	/**
	 * Null until getTypeFromFormat first parses format; that call also fills javaFormat and
	 * jsFormat, so read those only through their getters.
	 */
	private Integer typeFromFormat;
	private String javaFormat;
	private String jsFormat;	
	
	/**
	 * 与业务字段对接的属性——样式
	 */
	private ReportStyle repStyle;
	
	/**
	 * 与业务字段对接的属性——编辑模式
	 */
	private int editMode;
	

	
	/**
	 * 与业务字段对接的属性——扩展配置
	 */
	private int expand;
	
	/**
	 * 编辑的业务表
	 */
	private String editTableName;
	
	/**
	 * 编辑的业务表字段
	 */
	private String editTableField;
	
	/**
	 * 合成批量修改用的字段名
	 */
	private String editTabFld;
	
	/**
	 * Label part after '#' in the "field#label" form handled by setEditTabFldMixedName.
	 */
	private String editTabFldName;
	
	private String editBizId;
	
	private boolean transHtmlSpecChar;//是否转化<,>,&&
	
	/**
	 * Compiled from editBizId by compilerScript when editBizId starts with '='.
	 */
	private Expression editBizIdExp;

	/**
	 * Compiled by compilerScript from editData when editData starts with '='.
	 */
	private Expression displayExp;
	
	/**
	 * 编辑的业务数据
	 */
	private String editData;

	/**
	 * groupInfo and setInfo are only stored and round-tripped as text here, through the comment
	 * XML and the CELLPROP sheet.
	 */
	private String groupInfo;
	
	private String setInfo;
	/**
	 * 编辑框选下拉框时的数据缓存
	 */
	private ReplaceData rdEditData;
	
	/**
	 * 编辑的有效性校验
	 */
	private String editValidate;
	
	/**
	 * 编译的脚本
	 */
	private Expression exp;
	
	private ReportRowCol repCol;//由自动扩展，加入报表

	/**
	 * Cache for getExpandDataSetCode; once set it is returned without checking expand again.
	 */
	private String expandDataSetCode;
	
	/**
	 * Appended to the content of cells read as xls formulas, e.g. "=SUM(A1:A3)[XLS_FORMULA]";
	 * isXlsFormula, compilerScript and createHSSFCell detect and strip it.
	 */
	public static final String XLSFORMULA_SUFFIX="[XLS_FORMULA]";
	/**
	 * 左主格
	 */
	private ReportCell leftMasterCell;
	/**
	 * 上主格
	 */
	private ReportCell topMasterCell;
	/**
	 * 所属单元格数组（静态单元格所属动态单元格的上一级或多级）
	 */
	private ReportCell[] belongCellArr;
	
	/**
	 * 取单元格的值
	 * @param cell
	 * @return
	 */
	public static String getString( HSSFCell cell ) {
		// Date-formatted numbers become "yyyy-MM-dd". Other numbers use up to ten decimals with no
		// trailing zeros, e.g. 3.0 gives "3" and 1.25 gives "1.25". Formula cells return the POI
		// formula text, which has no leading '='.
		switch ( cell.getCellTypeEnum() ) {
			case NUMERIC:
				if (HSSFDateUtil.isCellDateFormatted( cell )) {
					// Format dates as "yyyy-MM-dd" rather than "yy-MM-dd"
					DateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
					return sdf.format( cell.getDateCellValue() );
				}
				DecimalFormat df = new DecimalFormat( "0.##########" );
				return df.format( cell.getNumericCellValue() );
			case STRING:
				return cell.getStringCellValue();
			case FORMULA:
				return cell.getCellFormula();
			case BLANK:
				return "";
			case BOOLEAN:
				return ( cell.getBooleanCellValue() ? "true" : "false" );
			case ERROR:
				return cell.toString();
			default:
				return "Unknown Cell Type: " + cell.getCellTypeEnum().toString();
		}
	}
	
	/**
	 * Builds a position-only cell with no end row or column, so it spans one cell and has no
	 * content or style.
	 */
	public static ReportCell getInstFromCellIndex(ReportTemp repTemp,int rowIndex,int colIndex){
		ReportCell repCell = new ReportCell(repTemp);
		repCell.startRow = new Integer(rowIndex);
		repCell.startCol = new Integer(colIndex);
		return repCell;
	}
	
	/**
	 * endInfo, when not null, holds the end row at index 0 and the end column at index 1; null
	 * leaves the cell unmerged.
	 */
	public static ReportCell getInstFromHSSFCell(ReportTemp repTemp,HSSFCell cell,int[] endInfo){
		ReportCell repCell = new ReportCell(repTemp);
		repCell.startRow = new Integer(cell.getRowIndex());
		repCell.startCol = new Integer(cell.getColumnIndex());
		
		if(endInfo!=null){
			repCell.endRow = new Integer(endInfo[0]);
			repCell.endCol = new Integer(endInfo[1]);
		}
		
		String cellStr = getString(cell);
		
		// createHSSFCell writes script content as "'=..." so Excel keeps it as text; dropping the
		// apostrophe here turns it back into a script.
		if (cellStr.startsWith("'=")) cellStr = cellStr.substring(1);
		
	    // Formula cells get the formula text wrapped as '=' + formula + suffix; their comments are
	    // not read, so formula cells carry no extra settings.
	    if (cell.getCellTypeEnum() == CellType.FORMULA) {			
	    	repCell.content = '=' + cellStr + XLSFORMULA_SUFFIX;
	    } else {
	    	repCell.content = cellStr;
	    	
	    	//处理附加内容
	    	HSSFComment comment = cell.getCellComment();
	    	//内容为空，跳过
	    	if(comment!=null){
	    		String additonalInfo = comment.getString().getString();
	    		if(additonalInfo != null && !"".equals(additonalInfo)){
	    			repCell.fetchAdditionalInfo(additonalInfo);
	    		}
	    	}
	    }
	    
		// Content and display are cut to 400 units as measured by CommonUtil's length functions.
		if ((repCell.content != null) && (CommonUtil.strLen_ZH(repCell.content) > 400)) {
			repCell.content = CommonUtil.subString_ZH(repCell.content,400);
		}
		if ((repCell.display != null) && (CommonUtil.strLen_ZH(repCell.display) > 400)) {
			repCell.display = CommonUtil.subString_ZH(repCell.display,400);
		} 
		return repCell;
	}
	
	/**
	 * 查找单元格的样式
	 * @param hssfCell
	 * @param styleList
	 */
	public void findStyle( HSSFCell hssfCell ,List<ReportStyle> styleList) {
		// styleIndexs is matched as a comma list: the search is for ",N," inside ","+styleIndexs.
		// For example, index 5 against "3,15," finds nothing, so 15 never matches 5. An index is
		// found only if a comma follows it, including the last entry. The first matching style
		// wins, and no match throws.
		String cellStyleIndex = hssfCell.getCellStyle().getIndex()+",";
		for(int i=0;i<styleList.size();i++){
			ReportStyle repStyle = styleList.get(i);
			if((","+repStyle.styleIndexs).indexOf(","+cellStyleIndex)!=-1){
				this.repStyle = repStyle;
				return;
			}
		}
		throw new RuntimeException("not found CellStyle!");
	}
	
	/**
	 * Called when a cell has no style while rendering or exporting; it only logs.
	 */
	public void logNullCell() {
		if(logger!=null)
			logger.warn("ReportTempCell(" + startRow.intValue() + ":" + startCol.intValue() + ") is a null cell!");
	}
	
	/**
	 * 将单元格转化为html代码进行显示
	 * @param sbf
	 * @param repId
	 */
	public void getHtmlString(StringBuffer sbf,String repId) {
		sbf.append("\r\n<td ");
		if (repStyle != null) {
			sbf.append("class=\"" + repId + "_" + repStyle.getId() + "\" ");
		} else logNullCell();
		
		//单元格的合并
		if ((endCol != null) || (endRow != null)) {
			if (endCol != null) {
				int colspan = endCol.intValue() - startCol.intValue() + 1;
				if (colspan > 1)
					sbf.append("colspan='" + colspan + "' ");
			}
		    if (endRow != null) {
		    	int rowspan = endRow.intValue() - startRow.intValue() + 1;
		    	if (rowspan > 1) {
		    		sbf.append("rowspan='" + rowspan + "' ");
		    	}
		    }
		}
		sbf.append("rowCol=\""+startRow+","+startCol+"\"");
		sbf.append(" onclick='selRepTempCell(this);' ondblclick='openRepTempCellWin(this);' ");
		
		//处理 纵向扩展
		if(expand==EXPAND_VERT){
			sbf.append("style=\"background-image:url(").append(ReportTempModel.getWebContextRoot()).append("/images/spark/arrow/arrow_down.png");
			sbf.append(");background-repeat:no-repeat;background-position:center center;\" ");
		}else if(expand==EXPAND_HORI){ //横向扩展
			sbf.append("style=\"background-image:url(").append(ReportTempModel.getWebContextRoot()).append("/images/spark/arrow/arrow_right.png");
			sbf.append(");background-repeat:no-repeat;background-position:center center;\" ");
		}
		
		sbf.append(">");
		String cellValue = getDisplay();
		if ((cellValue != null) && !cellValue.equals("")) {
			if (repStyle != null && repStyle.isAutoWrap()) {
				sbf.append( transHtmlSpecChar ? ReportUtil.toHtmlStr(cellValue) : cellValue );
			} else {
				sbf.append("<div nowrap>").append( transHtmlSpecChar ? ReportUtil.toHtmlStr(cellValue) : cellValue ).append("</div>");
			}
		} 
		sbf.append("</td>");
	}
	
	public Expression getExp() {
		return exp;
	}
	public void setExp(Expression exp) {
		this.exp = exp;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content){
		this.content = content;
	}
	
	/**
	 * An empty display counts as unset, so content is shown instead.
	 */
	public String getDisplay(){
		if(display!=null && !"".equals(display)) return display;
		return content;
	}
	
	public void setDisplay(String display){
		this.display = display;
	}
	
	public boolean isXlsFormula(){
		if(content!=null && content.endsWith(XLSFORMULA_SUFFIX)){
			return true;
		}
		return false;
	}
	
	/**
	 * Call after content, editBizId or editData are set, because getExp, getEditBizIdExp,
	 * getDisplayExp and getExpandDataSetCode read the results. A script is compiled only while its
	 * cached Expression is null, so calling setExp(null) forces recompilation of new content.
	 * Content that no longer starts with '=' clears exp.
	 */
	void compilerScript(){
		if(content!=null && content.startsWith("=")){
			if(exp==null){
				String scriptStr = content.substring(1);
				if(!scriptStr.endsWith(XLSFORMULA_SUFFIX)){
					exp = Parser.parseExp(scriptStr);
				}else{
					// Strips the suffix before xls parsing, e.g. "SUM(A1:A2)[XLS_FORMULA]" becomes
					// "SUM(A1:A2)".
					scriptStr = scriptStr.substring(0,scriptStr.length()-XLSFORMULA_SUFFIX.length());
					exp = XlsFormulaParser.parseExp(scriptStr);
				}
			}
		}else{
			exp = null;
		}
		if(editBizId!=null && editBizId.startsWith("=")){
			if(editBizIdExp==null){
				String scriptStr = editBizId.substring(1);
				// The '=' is dropped and the rest is parsed as a script.
				editBizIdExp = Parser.parseExp(scriptStr);
			}
		}else{
			editBizIdExp = null;
		}
		
		// editData starting with '=' is compiled into displayExp; other editData values are used
		// by getRdEditData instead.
		if(editData!=null && editData.startsWith("=")){
			if(displayExp==null){
				String scriptStr = editData.substring(1);
				displayExp = Parser.parseExp(scriptStr);
			}
		}
		
	}

	
	/**
	 *解析附加信息 
	 */
	private void fetchAdditionalInfo(String addInfo) {
		// Parses the comment text as UTF-8 XML and maps each child of the root element, by tag
		// name, to a field; unknown tags are logged. Any exception stops the loop and is only
		// logged, and fields already set keep their values. That includes a non-numeric expand or
		// editMode, or a child that is not an Element.
		Document doc;
		try{
			InputStream input = new ByteArrayInputStream(addInfo.getBytes("UTF-8"));  
			doc = XmlUtil.getDocument(input);
			Element docEle = doc.getDocumentElement();
			NodeList nodeList = docEle.getChildNodes();		
			for(int i = 0; i < nodeList.getLength();i++){
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				String nodeValue = XmlUtil.getElementText((Element)node);
				if (nodeName.equals("display"))
					display = nodeValue;
				else if(nodeName.equals("format")){
					format = nodeValue;
				}else if(nodeName.equals("expand")){
					expand = Integer.parseInt(nodeValue);
				}else if(nodeName.equals("editMode")){
					editMode = Integer.parseInt(nodeValue);
				}else if(nodeName.equals("editData")){
					editData = nodeValue;
				}else if(nodeName.equals("editTab")){
					editTableName = nodeValue;
				}else if(nodeName.equals("editFld")){
					// The editFld value is in "field#label" form, so it is split rather than
					// stored whole.
					setEditTabFldMixedName(nodeValue);
				}else if(nodeName.equals("editBizId")){
					editBizId = nodeValue;
				}else if(nodeName.equals("editVali")){
					editValidate = nodeValue;
				}else if(nodeName.equals("groupInfo")){
					groupInfo = nodeValue;
				}else if(nodeName.equals("setInfo")){
					setInfo = nodeValue;
				}else{
					if(logger!=null)
						logger.warn("unsupported nodeName:"+nodeName+";nodeValue:"+nodeValue);
				}
			}
		}catch(Exception e){
			if(logger!=null)
				logger.error("parse additonal information error", e);
		}
	}
	
	/**
	 * 获得附加信息
	 * @return
	 */
	String getAdditionalInfo() {
		// Inverse of fetchAdditionalInfo: it uses the same tag names and writes only values that
		// differ from their defaults. transHtmlSpecChar and the master cells are not written here;
		// they travel only through the CELLPROP sheet.
		StringBuffer sbf = new StringBuffer(128);
		sbf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<addInfo>");
		// Set once any tag is written; if it stays false the method returns "", which makes
		// createHSSFCell skip the comment.
		boolean b = false;
		if ((display != null) && !"".equals(display)) {
			sbf.append("<display>").append(XmlUtil.encodeString(display)).append("</display>");
			if(!b) b = true;
		}
		if ((expand != EXPAND_DEFAULT)) {
			sbf.append("<expand>").append(expand).append("</expand>");
			if(!b) b = true;
		}
		if ((format != null) && !"".equals(format)) {
			sbf.append("<format>").append(XmlUtil.encodeString(format)).append("</format>");
			if(!b) b = true;
		}
		if(editMode!=EDITMODE_NONE){
			sbf.append("<editMode>").append(editMode).append("</editMode>");
			if(!b) b = true;
		}
		if (editData != null && !"".equals(editData)) {
			sbf.append("<editData>").append(XmlUtil.encodeString(editData)).append("</editData>");
			if(!b) b = true;
		}
		if (editTableName != null && !"".equals(editTableName)) {
			sbf.append("<editTab>").append(XmlUtil.encodeString(editTableName)).append("</editTab>");
			if(!b) b = true;
		}
		if (editTableField != null && !"".equals(editTableField)) {
			sbf.append("<editFld>").append(XmlUtil.encodeString(getEditTabFldMixedName())).append("</editFld>");
			if(!b) b = true;
		}
		if (editBizId != null && !"".equals(editBizId)) {
			sbf.append("<editBizId>").append(XmlUtil.encodeString(editBizId)).append("</editBizId>");
			if(!b) b = true;
		}
		if (editValidate != null && !"".equals(editValidate)) {
			sbf.append("<editVali>").append(XmlUtil.encodeString(editValidate)).append("</editVali>");
			if(!b) b = true;
		}
		if (groupInfo != null && !"".equals(groupInfo)) {
			sbf.append("<groupInfo>").append(XmlUtil.encodeString(groupInfo)).append("</groupInfo>");
			if(!b) b = true;
		}
		if (setInfo != null && !"".equals(setInfo)) {
			sbf.append("<setInfo>").append(XmlUtil.encodeString(setInfo)).append("</setInfo>");
			if(!b) b = true;
		}
		sbf.append("</addInfo>");
		if(b){
			return sbf.toString();
		}else{
			return "";
		}
		
	}
	
	/**
	 * Reuses an existing row so cells already written to it are kept.
	 */
	public static HSSFRow getOrCreateRow(HSSFSheet sheet,int rowIndex){
		HSSFRow row = sheet.getRow(rowIndex);
		if(row==null) row = sheet.createRow(rowIndex);
		return row;
	}
	
	/**
	 * 创建单元格，并设置相应的属性
	 * @param repXlsContext
	 * @param hssfRow
	 * @param otherInfo2Sheet
	 */
	public void createHSSFCell(ReportExportXlsContext repXlsContext,HSSFRow hssfRow,boolean otherInfo2Sheet) {
		
		// Exports the cell as a POI cell. A style is set only when repStyle is present, and extra
		// settings go into a comment only when otherInfo2Sheet is false; otherwise the caller is
		// expected to write a CELLPROP row.
		HSSFCell hssfCell = hssfRow.createCell( startCol ) ;
		
		if (repStyle != null) {
			CellStyle cellStyle = repXlsContext.getHSSFCellStyle(repStyle);
			hssfCell.setCellStyle( cellStyle );
		} else logNullCell();
		
		if(content!=null && content.endsWith(XLSFORMULA_SUFFIX)){
			// Removes the leading '=' and the suffix, e.g. "=SUM(A1:A2)[XLS_FORMULA]" is written
			// as the formula "SUM(A1:A2)".
			hssfCell.setCellFormula(content.substring(1,content.length() - XLSFORMULA_SUFFIX.length()));
		}else{
			// 设置内容
			String text = content;
			if(text!=null && !"".equals(text)){
				if( text.startsWith("=")){
					// Scripts are written as text with a leading apostrophe so they are not taken
					// as formulas; getInstFromHSSFCell strips it again.
					hssfCell.setCellValue( "'" + text );	
				}else if( NumVarExp.numPattern.matcher( text ).matches() ) {
					// Text matching NumVarExp.numPattern is stored as a number so the sheet keeps
					// a numeric cell.
					hssfCell.setCellValue( Double.parseDouble( text ) );
				}else{
					hssfCell.setCellValue(text);
				}
			}
	
			// 附加内容
			if(!otherInfo2Sheet){
				String additionInfo = getAdditionalInfo();
				if(!additionInfo.equals("")){
					HSSFPatriarch patriarch = repXlsContext.getPatriarch();
					//构建单元格之间的批注框的位置
					short col = (short)(startCol+1);
					int row = startRow+1;
					// The comment box starts one column right of and one row below the cell and
					// covers one column and two rows, e.g. a cell at row 4, column 2 gets a box
					// from column 3, row 5 to column 4, row 6.
					HSSFComment comment1=patriarch.createComment(new HSSFClientAnchor(0,0,0,0,col,row,(short) (col+1), row+2));
					comment1.setString(new HSSFRichTextString(additionInfo));
					hssfCell.setCellComment( comment1 ) ;	
				}
			}
		}
		
		//横向、纵向合并单元法
		if(endCol!=null && endRow!=null && (endCol>startCol || endRow>startRow)){
			HSSFSheet sheet = hssfRow.getSheet();
			
			for(int i=this.getStartRow();i<=this.getEndRow();i++){
				HSSFRow otherRow = getOrCreateRow(sheet, i);
				for(int j=this.getStartCol();j<=this.getEndCol();j++){
					if(i==this.getStartRow() && j==this.getStartCol())
						continue;
					HSSFCell otherCell = otherRow.createCell(j);
					otherCell.setCellStyle( repXlsContext.getHSSFCellStyle(repStyle) );	
				}
			}
			CellRangeAddress cra = new CellRangeAddress( startRow, endRow, startCol, endCol);
			sheet.addMergedRegion( cra	);
		}

	}
	
	/**
	 * Each entry is a CELLPROP header and the property name passed to ObjUtil; an empty name means
	 * the header itself is used. writeDataToHSSFRow writes columns in this order.
	 * setCellOtherInfoFromWorkbook skips entry 0, the cell index, and applies the last two
	 * entries, the master cells, in its second pass, so they must stay last.
	 */
	static final String[][] COLNAMEARR = {
		{"CELLINDEX","index"},{"editMode","editModeByName"},{"editData",""},{"expand","expandByName"},{"editTableName",""},
		{"editTableField","editTabFldMixedName"},{"editBizId",""},{"editValidate",""},{"format",""},
		{"transHtmlSpecChar",""},{"display",""},{"groupInfo",""},{"setInfo",""}
		,{"leftMasterCell","leftMasterCellByName"},{"topMasterCell","topMasterCellByName"}
		};
	
	/**
	 * 获取编辑的数据表名称
	 * @return
	 */
	public String getEditTableName() {
		return editTableName;
	}
	
	/**
	 * 获取编辑的数据表字段
	 * @return
	 */

	public String getEditTableField() {
		return editTableField;
	}
	
	/**
	 * 获取‘表．字段形式’
	 * @return
	 */
	public String getEditTabFld() {
		// Built once and cached; missing parts become empty, e.g. table "T" with no field gives
		// "T.". Later changes to table or field are not reflected.
		if(editTabFld==null){
			String tab = editTableName;
			String fld = editTableField;
			editTabFld = (tab!=null?tab:"")+"."+(fld!=null?fld:"");
		}
		return editTabFld;
	}
	
	/**
	 * 设置编辑的字段及字段名称，字段#名称形式，例如:主表__ID#业务主键
	 * @param tabFld
	 */
	public void setEditTabFldMixedName(String tabFld) {
		// "F#Label" sets field F and label Label. Without '#' only the field is set and any
		// earlier label stays; null changes nothing.
		if( tabFld == null) return;
		int index = tabFld.indexOf('#');
		if(index!=-1){
			this.editTableField = tabFld.substring(0, index);
			this.editTabFldName = tabFld.substring(index+1);
		}else{
			this.editTableField = tabFld;
		}
	}
	
	/**
	 * 获取编辑的字段及字段名称，字段#名称形式，例如:主表__ID#业务主键
	 * @return
	 */
	public String getEditTabFldMixedName() {
		// Gives "field#label" when both are set, only the field when there is no label, and null
		// when there is no field.
		if(editTableField!=null){
			if(editTabFldName!=null)
				return editTableField+"#"+editTabFldName;
			else
				return editTableField;
		}
		return editTableField;
		
	}
	public String getEditBizId() {
		return editBizId;
	}
	public void setEditBizId(String editBizId) {
		this.editBizId = editBizId;
	}

	public Expression getEditBizIdExp() {
		return editBizIdExp;
	}
	
	public String getEditData() {
		return editData;
	}
	
	public String getEditValidate() {
		return editValidate;
	}
	
	public ReplaceData getRdEditData(ExpContext context){
		// Built on first use and cached, so the context only matters on that first call. editData
		// starting with "[[" is read as a JSON array of [key, value] pairs, e.g.
		// [["1","Yes"],["0","No"]] maps "1" to "Yes". Any other non-empty value must be a dataset
		// code of the template, whose generated table becomes the data; an unknown code throws.
		// Empty editData returns null.
		if(rdEditData==null && editData!=null && !"".equals(editData)){
			if(editData.startsWith("[[")){
				List<?> jsonArr = (List<?>)JsonUtil.parseJson(editData);
				ReplaceDataStatic rd = new ReplaceDataStatic(jsonArr.size());
				for(int i=0;i<jsonArr.size();i++){
					List<?> jsonArrTmp = (List<?>)jsonArr.get(i);
					rd.put(String.valueOf(jsonArrTmp.get(0)), String.valueOf(jsonArrTmp.get(1)));
				}
				rdEditData = rd;
			}else{
				if(repTemp.findDataSet(editData)==null){
					throw new RuntimeException("unsupported editData:"+editData);
				}
				ReportDataSet repDataSet = repTemp.findDataSet(editData);
				DBTableObject tabObj = repDataSet.generateDataSet(context);
				rdEditData = ReplaceData.newDataFromTabObj(tabObj);
			}
		}
		return rdEditData;
	}
	
	public boolean isValueNeedFormat() {
		// Triggers the format parse, so a malformed format throws here too.
		if(getJavaFormat()!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * 表格要输出到页面时，的值是否需要进行替换修改
	 * @return
	 */
	public boolean isValueNeedReplace(){
		// Combo, tree, password and custom edit modes show a replaced value; all other modes show
		// the raw value.
		switch(editMode){
		case EDITMODE_COMBO:{
			return true;
		}
		case EDITMODE_TREE:{
			return true;
		}
		case EDITMODE_PASSWORD:{
			return true;
		}
		case EDITMODE_CUSTOM:{
			return true;
		}
		default:{
			return false;
		}
		}
	}
	
	public boolean isRowSelector(){
		// True for both the row selector and its header.
		if(editMode==ReportCell.EDITMODE_SELECTROW || editMode==ReportCell.EDITMODE_SELECTROWHEAD){
			return true;
		}
		return false;
	}
	
	public boolean isInstNeedBizId(){
		// Every edit mode except none and the row selector header needs a business id.
		if(editMode!=ReportCell.EDITMODE_NONE && editMode!=ReportCell.EDITMODE_SELECTROWHEAD){
			return true;
		}
		return false;
	}
	public Expression getDisplayExp() {
		return displayExp;
	}
	public String getEditTabFldName() {
		return editTabFldName;
	}
	
	public String getGroupInfo() {
		return groupInfo;
	}
	public void setGroupInfo(String groupInfo) {
		this.groupInfo = groupInfo;
	}
	
	public int getTypeFromFormat() {
		// format is "(javaFormat(~jsFormat)?)?~type", split at the last '~'. "#,##0.00~31" gives
		// type 31, javaFormat "#,##0.00" and no jsFormat. "a~b~12" gives type 12, javaFormat "a"
		// and jsFormat "b". A format without '~' throws, and a non-numeric type throws
		// NumberFormatException; in both cases nothing is cached, so the next call retries. An
		// empty or null format gives type 0 with no java or js format.
		if(typeFromFormat==null){
			if(format!=null && !"".equals(format)){
				int index = format.lastIndexOf('~');
				if(index==-1)
					throw new RuntimeException("formatStr is error("+format+");must be:(javaFormat(~jsFormat)?)?(~dataType)?");
				int type = Integer.parseInt(format.substring(index+1));
				this.typeFromFormat = new Integer(type);
				
				String formatTmp = format.substring(0,index);
				index = formatTmp.indexOf('~');
				if(index==-1)
					javaFormat = formatTmp;
				else{
					javaFormat = formatTmp.substring(0,index);
					jsFormat = formatTmp.substring(index+1);
				}
			}else{
				this.typeFromFormat = new Integer(0);
			}
		}
		return typeFromFormat;
	}
	public String getJavaFormat() {
		getTypeFromFormat();
		return javaFormat;
	}
	
	public String getJsFormat() {
		getTypeFromFormat();
		return jsFormat;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getExpandName(){
		// Maps expand to its EXPAND_NAMES label; a value not in the table gives "".
		String expandName = String.valueOf(expand);
		for(int k=0;k<EXPAND_NAMES.length;k++){
			if(EXPAND_NAMES[k][0].equals(expandName)){
				return EXPAND_NAMES[k][1];
			}
		}
		
		return "";
	}
	
	public void setExpandByName(String expandName){
		// Reverse lookup by label; an unknown label leaves expand unchanged.
		for(int k=0;k<EXPAND_NAMES.length;k++){
			if(EXPAND_NAMES[k][1].equals(expandName)){
				this.expand = Integer.parseInt(EXPAND_NAMES[k][0]);
				return;
			}
		}
	}
	
	public int getExpand() {
		return expand;
	}

	public void setExpand(int expand) {
		this.expand = expand;
	}
	
	/**
	 * Valid values are the EDITMODE_ constants; EDITMODE_NAMES labels them.
	 */
	public int getEditMode() {
		return editMode;
	}

	public ReportStyle getRepStyle() {
		return repStyle;
	}

	public String getEditModeName(){
		// Maps editMode to its EDITMODE_NAMES label; an unknown mode gives "".
		String editModeName = String.valueOf(editMode);
		for(int k=0;k<EDITMODE_NAMES.length;k++){
			if(EDITMODE_NAMES[k][0].equals(editModeName)){
				return EDITMODE_NAMES[k][1];
			}
		}
		
		return "";
	}
	
	public void setEditModeByName(String editModeName){
		// Reverse lookup by label; an unknown label leaves editMode unchanged.
		for(int k=0;k<EDITMODE_NAMES.length;k++){
			if(EDITMODE_NAMES[k][1].equals(editModeName)){
				this.editMode = Integer.parseInt(EDITMODE_NAMES[k][0]);
				return;
			}
		}
	}

	/**
	 * Value-label pairs used in both directions, so values and labels must each be unique. The
	 * label is what the CELLPROP sheet stores.
	 */
	static final String[][] EXPAND_NAMES={
		{String.valueOf(EXPAND_DEFAULT),"默认扩展"},
		{String.valueOf(EXPAND_VERT),"纵向扩展"},
		{String.valueOf(EXPAND_HORI),"横向扩展"},
		{String.valueOf(EXPAND_NONE),"不扩展"}
		};

	
	static final String[][] EDITMODE_NAMES={
		{String.valueOf(EDITMODE_NONE),"无"},
		{String.valueOf(EDITMODE_TEXT),"编辑框"},
		{String.valueOf(EDITMODE_PASSWORD),"密码框"},
		{String.valueOf(EDITMODE_CAL),"日历"},
		{String.valueOf(EDITMODE_COMBO),"下拉框"},
		{String.valueOf(EDITMODE_TREE),"树图"},
		{String.valueOf(EDITMODE_CUSTOM),"自定义"},
		{String.valueOf(EDITMODE_SELECTROW),"行选择器"},
		{String.valueOf(EDITMODE_SELECTROWHEAD),"行选择器头"},
		{String.valueOf(EDITMODE_TEXTAREA), "文本域"}
		};
	
	public static HSSFSheet createParameterSheet( ReportExportXlsContext repXlsContext ) {
		// Creates the CELLPROP sheet with a header row of COLNAMEARR's first entries, in order;
		// setCellOtherInfoFromWorkbook finds its columns by these headers.
		HSSFSheet sheet = repXlsContext.getWorkBook().createSheet( "CELLPROP" );
		HSSFRow row = sheet.createRow(0);

		for( int i=0; i<COLNAMEARR.length; i++ ) {
			HSSFCell cell = row.createCell(i);
			cell.setCellValue(COLNAMEARR[i][0]);
		}
		
		return sheet;
	}

	/**
	 * 将单元格的属性数据按COLNAMEARR的列顺序写入属性页的一行
	 */
	public void writeDataToHSSFRow(HSSFRow row) {
		// Column positions follow COLNAMEARR's order, so a change to one needs the same change to
		// the other. Modes and expand are written as labels, and the cell and master cells as cell
		// names from XlsCellExp.
		int index = 0;
		
		row.createCell( index++ ).setCellValue( XlsCellExp.cellIndex2XlsCell( this.startRow.intValue(), this.startCol.intValue() ) );
		row.createCell( index++ ).setCellValue( this.getEditModeName() );
		row.createCell( index++ ).setCellValue( editData );
		row.createCell( index++ ).setCellValue( this.getExpandName() ); 
		row.createCell( index++ ).setCellValue( this.editTableName );  
		row.createCell( index++ ).setCellValue( this.getEditTabFldMixedName() );
		row.createCell( index++ ).setCellValue( this.editBizId );  
		row.createCell( index++ ).setCellValue( this.editValidate );
		row.createCell( index++ ).setCellValue( this.format );
		row.createCell( index++ ).setCellValue( this.transHtmlSpecChar?"1":"" );
		row.createCell( index++ ).setCellValue( this.display );
		row.createCell( index++ ).setCellValue( this.groupInfo );
		row.createCell( index++ ).setCellValue( this.setInfo );
		
		if (this.leftMasterCell == null) {
			row.createCell(index++).setCellValue("");
		} else {
			row.createCell(index++).setCellValue(
					XlsCellExp.cellIndex2XlsCell(leftMasterCell
							.getStartRow(), leftMasterCell.getStartCol()));
		}	
		
		if (this.topMasterCell == null) {
			row.createCell(index++).setCellValue("");
		} else {
			row.createCell(index++).setCellValue(
					XlsCellExp.cellIndex2XlsCell(topMasterCell
							.getStartRow(), topMasterCell.getStartCol()));
		}
		
	}
	
	public static void setCellOtherInfoFromWorkbook(HSSFWorkbook wb,ReportTemp repTemp) {
		// Reads back what createParameterSheet and writeDataToHSSFRow wrote; a workbook without a
		// CELLPROP sheet leaves every cell as it is.
		HSSFSheet sheet = ReportUtil.findSheet( wb, "CELLPROP", null );
		
		if (sheet == null) return;  //不带自定义属性则直接返回 
		// setLeftMasterCell and setTopMasterCell check the expand of both cells, and a master's row
		// may come after its dependant's. So the last two columns of COLNAMEARR (leftMasterCell,
		// topMasterCell) are applied in a second pass over the rows, after every expand is set.
		int[] propIndex = ReportUtil.findColArr(sheet.getRow(0),COLNAMEARR);
		int maxRowIndex = sheet.getLastRowNum();
		// If getLastRowNum reports 0, the physical row count minus one is used as the last row
		// instead.
		if( maxRowIndex == 0 ) {
			maxRowIndex = sheet.getPhysicalNumberOfRows() - 1;
		}
		
		int [] rowCol=new int[2];
		
		for(int pass=0;pass<2;pass++)
		for(int i=1;i<=maxRowIndex;i++){
			HSSFRow row = sheet.getRow(i);
			if(row!=null){
				HSSFCell cell = row.getCell(0);
				String tmp = "";
				if(cell!=null){
					tmp = ReportUtil.getCellValue(cell);
				}
				
				// Rows with an empty first cell, or naming no cell of the template, are skipped.
				if(tmp== null || tmp.equals(""))
					continue;
				XlsCellExp.cellName2Index(tmp,rowCol);
				
				ReportCell repCell = repTemp.getReportCell(rowCol[0],rowCol[1]);
				if(repCell==null)
					continue;
				
				for(int j=1;j<COLNAMEARR.length;j++){ //注意跳过了第一列index
					// On pass 0 this takes every column except the last two; on pass 1 it takes
					// only those two, the master cells.
					if( propIndex[j] != -1 && (j >= COLNAMEARR.length-2) == (pass==1) ) {
						String propName = COLNAMEARR[j][1];
						if("".equals(propName)) propName = COLNAMEARR[j][0];
						cell = row.getCell(propIndex[j]);
						String propValue = cell!=null?ReportUtil.getCellValue(cell):"";
						try{
							// Values are set by property name; an unknown property becomes a
							// RuntimeException and stops the import.
							ObjUtil.setObjPropValue(repCell,null,propName,propValue);
						}catch(NoSuchFieldException e){
							throw new RuntimeException(e);
						}
						
					}
				}
				
			}
		}
		
	}
	
	/**
	 * 如果是扩展单元格，则返回扩展所需的数据集编号，否则返回null
	 * @return
	 */
	public String getExpandDataSetCode(){
		// Only vertically or horizontally expanding cells have an expand dataset. compilerScript
		// must already have compiled the content, or this throws. The code is found in the
		// expression by ReportUtil; if none is found it throws, otherwise the code is cached.
		if(expandDataSetCode!=null) return expandDataSetCode;
		
		if(expand!=EXPAND_HORI && expand!=EXPAND_VERT){
			return null;
		}else{
			if(getExp()==null)
				throw new RuntimeException("expand cell's content must be a expression");
			Expression exp = getExp();
			String code = ReportUtil.findDataSetInExp(exp, repTemp); 

			if(code==null)
				throw new RuntimeException("not found dataset in exp:"+getContent());
			else
			{
				expandDataSetCode = code;
				return code;
			}
		}
	}
	
	public boolean isTransHtmlSpecChar() {
		return transHtmlSpecChar;
	}
	public void setTransHtmlSpecChar(boolean transHtmlSpecChar) {
		this.transHtmlSpecChar = transHtmlSpecChar;
	}
	public ReportCell getLeftMasterCell() {
		return leftMasterCell;
	}
	public void setLeftMasterCellByName(String cellName){
		// An empty or null name leaves the master unset. Otherwise the name is resolved to a
		// template cell; an unknown name resolves to null and throws in setLeftMasterCell.
		if(cellName!=null && !"".equals(cellName)){
			int[] rowCol = new int[2];
			XlsCellExp.cellName2Index(cellName, rowCol);
			ReportCell leftCell = repTemp.getReportCell(rowCol[0], rowCol[1]);
			this.setLeftMasterCell(leftCell);
		}
	}
	/**
	 * A horizontally expanding cell cannot have a left master, and the master must expand
	 * vertically. Both cells' expand must therefore be set first, which is why the CELLPROP import
	 * sets masters in its second pass.
	 */
	void setLeftMasterCell(ReportCell leftMasterCell) {
		if( leftMasterCell == null) {
			throw new IllegalArgumentException("leftMasterCell param is null");
		} else {
			if(this.expand==ReportCell.EXPAND_HORI){
				throw new RuntimeException( new StringBuilder("Cell[").append(getStartRow()).append(",").append(getStartCol()).append("]")
						.append("不能有左主格，他是横向扩展的").toString());
			}else if(leftMasterCell.expand!=ReportCell.EXPAND_VERT){
				throw new RuntimeException(new StringBuilder( "Cell[").append(leftMasterCell.getStartRow()).append(",")
						.append(leftMasterCell.getStartCol()).append("]")
						.append("不能做为左主格，他不是纵向扩展的").toString());
			}
		}
		this.leftMasterCell = leftMasterCell;
	}
	
	public ReportCell getTopMasterCell() {
		return topMasterCell;
	}
	/**
	 * Same as setLeftMasterCellByName, but for the top master.
	 */
	public void setTopMasterCellByName(String cellName){
		if(cellName!=null && !"".equals(cellName)){
			int[] rowCol = new int[2];
			XlsCellExp.cellName2Index(cellName, rowCol);
			ReportCell leftCell = repTemp.getReportCell(rowCol[0], rowCol[1]);
			this.setTopMasterCell(leftCell);
		}
	}
	/**
	 * Mirror of setLeftMasterCell: a vertically expanding cell cannot have a top master, and the
	 * master must expand horizontally.
	 */
	void setTopMasterCell(ReportCell topMasterCell) {
		if( topMasterCell == null) {
			throw new IllegalArgumentException("topMasterCell param is null");
		}else{
			if(this.expand==ReportCell.EXPAND_VERT){
				throw new RuntimeException( new StringBuilder("Cell[").append(getStartRow()).append(",")
						.append(getStartCol()).append("]").append("不能有上主格，他是纵向扩展的").toString());
			}else if(topMasterCell.expand!=ReportCell.EXPAND_HORI){
				throw new RuntimeException( new StringBuilder("Cell[").append(topMasterCell.getStartRow()).append(",")
						.append(topMasterCell.getStartCol()).append("]").append("不能做为上主格，他不是横向扩展的").toString());
			}
		}
		this.topMasterCell = topMasterCell;
	}
	
	public ReportRowCol getRepCol() {
		return repCol;
	}
	public void setRepCol(ReportRowCol repCol) {
		this.repCol = repCol;
	}
	public ReportCell[] getBelongCellArr() {
		return belongCellArr;
	}
	public void setBelongCellArr(ReportCell[] belongCellArr) {
		this.belongCellArr = belongCellArr;
	}
	
	@Override
	public ReportCell clone(){
		try{
			return (ReportCell)super.clone();
		}catch(CloneNotSupportedException e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 克隆一个空白报表单元格，清除内容、显示值、所属单元格、编辑设置及编译的脚本
	 * @return
	 */
	public ReportCell cloneBlankCell(){
		// Clears the listed fields on a shallow clone. Everything else, such as position, span,
		// style, format, expand, edit table and field, and the master cells, stays shared with the
		// source.
		ReportCell blankCell = this.clone();
		blankCell.belongCellArr = null;
		blankCell.display = null;
		blankCell.content = null;
		blankCell.editBizId = null;
		blankCell.editBizIdExp = null;
		blankCell.editData = null;
		blankCell.editMode = EDITMODE_NONE;
		blankCell.exp = null;
		return blankCell;
	}
	
}
