/*
 * Holds one rendered cell of a report instance: its value, display text, business id, position and
 * group sign, built from a ReportCell template inside a ReportInst. getValue evaluates the
 * template expression lazily with the cell pushed into the report context, and getFinalValue turns
 * that value into text through the edit-mode display lookup. getHtmlString writes the cell as an
 * HTML td, and createHSSFCell writes it into an HSSF sheet, either as a value or as a rewritten
 * Excel formula. Both outputs widen spans from the template range and the group sign, and skip
 * cells whose group sign starts with "_".
 */
package com.syvalor.report.inst;

import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.Operator;
import com.syvalor.exp.oper.xls.XlsCellExp;
import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportInstContext;
import com.syvalor.report.ReportRowCol;
import com.syvalor.report.ReportStyle;
import com.syvalor.report.ReportTemp;
import com.syvalor.report.ReportUtil;
import com.syvalor.util.log.AbstractLogger;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 报表格结果.
 */
public class ReportCellInst implements Serializable
{
    /**
     * logger.
     */
    static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
    
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 上下文中单元格上下文变量名.
     */
    public static final String CONTEXT_VAR = "_cell";
    
    /**
     * 报表实例.
     */
    private transient ReportInst repInst;
    
    /**
     * 报表格模板.
     */
    private ReportCell repCell;
    
    /**
     * 计算值标记.
     * false:未计算 
     * true:已计算
     */
    private boolean calcValue = true;
    
    /**
     * 显示值.
     */
    private String display;
    
    /**
     * 值.
     */
    private Object value;    

    /**
     * 业务主键.
     */
    private String bizId;   
    
    /**
     * 行号.
     */
    private int row;
    
    /**
     * 列号.
     */
    private int col;
    
    /**
     * 终止行.
     */
    private int endRow;
    
    /**
     * 终止列.
     */
    private int endCol;
    
    /**
     * 所属分组代码.
     */
    private String groupSign;

    public ReportCell getRepCell() {
		return repCell;
	}

    /**
     * 构造报表格结果.
     * @param repInst 报表实例
     * @param repCell 报表格模板
     */
    public ReportCellInst(ReportInst repInst
            ,ReportCell repCell) {
    	// repInst is transient, so serialization keeps repCell and the value fields but not this
    	// link, which getValue, the span helpers and the export code all read through
    	// repInst.repContext.
    	this.repInst = repInst;
        this.repCell = repCell;
    }

    /**
     * 得到值.
     * @return 值, 分组中被合并的格返回null
     */
    public Object getValue() {
        // calcValue starts as true, so the stored value is used as-is until setCalcValue(false)
        // asks for a fresh evaluation of the template expression.
        if (calcValue) {
            if (groupSign != null) {
            	// A group sign beginning with "_" marks a cell merged into the group's first cell;
            	// only this cached branch returns null for it.
            	if (groupSign.startsWith("_")){
            		return null;
            	}
            }
        	return this.value;
        }
        ReportInstContext repContext = repInst.repContext;
        
        // Pushing this cell under CONTEXT_VAR lets the expression refer to the current cell; the
        // pop in finally keeps the context stack balanced even when evaluation throws.
        repContext.pushVarValue(CONTEXT_VAR, this);
        try {            
            value = repCell.getExp().getResult(repContext);
            // The flag is set only after a successful evaluation, so a throwing expression leaves
            // calcValue false and is tried again on the next call.
            calcValue = true;
        }
        finally {
            repContext.popVarValue(CONTEXT_VAR);
        }
                
        return value;
    }

    /**
     * 设置值.
     * @param value 值
     */
    public void setValue(Object value) {
        // Only the raw value changes; calcValue and any display already computed stay as they are,
        // so a cached display can go stale.
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }
    
    /**
     * Counts hidden template columns inside the cell's own start..end column range, so the HTML
     * colspan matches the visible columns only; a cell with no end column returns 0.
     */
    private int getHideColumnCnt() {
        // 统计合并范围内的隐藏列数
    	if (repCell.getEndCol() != null) {
	        List<ReportRowCol> tempColList = repInst.repContext.getRepTemp().getColList();
	        
	        int hideColCnt = 0;
	        // Example: a cell spanning template columns 2..5 where column 4 is hidden yields 1, so
	        // a colspan of 4 becomes 3.
	        for (int i = repCell.getStartCol(); i <= repCell.getEndCol(); i++) {
	            ReportRowCol repCol = tempColList.get(i);
	            if (repCol.isHide()) {
	                hideColCnt++;
	            }
	        }
	        return hideColCnt;	        
    	}
    	
    	return 0;
    }
    
    /**
     * 取得td串.
     * @param sbf buffer
     * @param repId 报表Id
     * @return false:不生成 true:生成
     */
    private boolean getStartTdHtmlStr(StringBuffer sbf, String repId) {
        // 分组中被合并的格不生成
    	if (groupSign != null){
    		// Builds the opening td tag and reports false for merged group cells so getHtmlString
    		// writes nothing at all for them, not even a closing tag.
    		if (!"".equals(groupSign)){
    			if (groupSign.startsWith("_")){
    				return false;
    			}
    		}
    	}    	
    	sbf.append("\r\n<td ");
        // 得到样式
        ReportStyle repStyle = repCell.getRepStyle();
        if (repStyle != null) {                
            // The CSS class is the report id and style id joined by "_", so style sheets must be
            // emitted with the same naming; a missing style is only logged.
            sbf.append("class=\"").append(repId).append("_").append(repStyle.getId()).append("\" ");      
        }
        else {
            repCell.logNullCell();            
        }
        
        // 辅助列不显示
        List<ReportRowCol> tempColList = repInst.repContext.getRepTemp().getColList();
        // Only the start column decides whether the whole cell is hidden.
        ReportRowCol repCol = tempColList.get(repCell.getStartCol());
        if (repCol.isHide()) {
            sbf.append("style=\"display:none;\" "); 
        }
        
        // 取得占用行列
        Integer endCol = repCell.getEndCol();
        Integer endRow = repCell.getEndRow();
        
        int rowspan = 1;
        
        if (endCol != null || endRow != null) {
	        if (endCol != null) {
	            // Example: start column 1 and end column 3 give colspan 3; a one-column span
	            // writes no attribute.
	            int colspan = endCol + 1 - repCell.getStartCol();
	            if (colspan > 1) {
	            	int hideColCnt = getHideColumnCnt();
	            	sbf.append("colspan='")
	                	.append(colspan - hideColCnt)
	                	.append("' ");
	            }
	        }
	        
	        if (endRow != null) {
	            // Rowspan comes from the template range, for example start row 4 and end row 5
	            // give 2.
	            rowspan = endRow + 1 - repCell.getStartRow();
	        }
        }

        // A non-"_" group sign carries the group's record count after its first two characters,
        // and the template rowspan is multiplied by it; with the count 3 and a template rowspan of
        // 2 the td gets rowspan 6.
        if (groupSign != null){
    		if (!"".equals(groupSign)) {
	    		if (!groupSign.startsWith("_")) {
	    			// 该组记录数
	    			int recCnt = Integer.parseInt(groupSign.substring(2));
	    			rowspan = rowspan * recCnt;
	    		}
    		}
        }
        
        
        if (rowspan > 1) {
            sbf.append("rowspan='")
            .append(rowspan)
            .append("' ");  
        }
        
        // 编辑模式
        int editMode = repCell.getEditMode();        
        // Editable cells expose the report and cell ids, the table field and the business id as
        // attributes for the page scripts.
        if (editMode != ReportCell.EDITMODE_NONE) {
            // 表和字段
        	sbf.append("editInfo=\"").append(repId).append("_").append(repCell.getId()).append("\" ");
        	
            // 实例主键
            sbf.append("bizTabFld=\"").append(repCell.getEditTabFld()).append("\" ");
            // The business id and value are escaped because they come from data and are placed
            // inside double-quoted attributes.
            sbf.append("bizId=\"").append(toAttrStr(bizId)).append("\" ");
            
            // 修改值作为最初值需要传入js
            if (repCell.isValueNeedReplace() || repCell.isValueNeedFormat()) {
                // The raw value is exposed only when the visible text differs from it, either
                // through replacement or through formatting.
                sbf.append("cellValue=\"").append(toAttrStr(value)).append("\" ");
            }

            // 单击. 行选择框例外
            if (editMode != ReportCell.EDITMODE_SELECTROW) {
                // Row selector cells get no click handler; their checkbox handles selection
                // itself.
                sbf.append("onclick=\"selRepInstCell(this);\" ");
            }
        }
        
        sbf.append(">");   
        return true;
    }

    /**
     * 转为html属性值.
     * @param v 值
     * @return 属性值串
     */
    private static String toAttrStr(Object v) {
        // Escapes the five HTML-sensitive characters, so a value such as a<b becomes a&lt;b; null
        // becomes an empty string.
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // 显示值
    private void calcValueDisplay() {
        // The display is computed once and then kept, so setDisplay or an earlier call wins over a
        // later recalculation.
        if (display == null) {
            switch (repCell.getEditMode()) {
            case ReportCell.EDITMODE_PASSWORD:
                // 密码, 以*显示
                StringBuffer sbf = new StringBuffer(value.toString().length());
                // The capacity of a fresh StringBuffer equals the requested size, so the mask has
                // one asterisk per character of the value, for example five for a five-character
                // password.
                for (int i = 0; i < sbf.capacity(); i++) {
                    sbf.append("*");
                }
                display = sbf.toString();
                break;                
                // 下拉列表
            case ReportCell.EDITMODE_COMBO:{
            	// Combo cells look up the stored code in the template's replacement data, so the
            	// cell shows the option text instead of the code.
            	ReplaceData rd = repCell.getRdEditData(repInst.repContext);
            	display = rd.get(value.toString());
            }
            	break;
            case ReportCell.EDITMODE_TREE:
            case ReportCell.EDITMODE_CUSTOM:
                // Edit modes not listed here leave display null, and callers then fall back to
                // String.valueOf(value).
                display = value.toString();
                break;
            }
        }
    }

    /**
     * 取得改格显示值.
     * @return 显示值
     */
    public String getFinalValue() {
        // getValue is called for its side effect of evaluating a pending expression; the text is
        // then built from the value field, not from the return value.
        getValue();
        String text = null;
        
        // For a cell needing replacement without a display mapping, the raw value text is used; a
        // null value gives null text in both branches.
        if (repCell.isValueNeedReplace()) {
            // 显示值
            if (value != null) {
                calcValueDisplay();
                if (display != null) {
                    text = display;
                }
                else {
                    text = String.valueOf(value);
                }
            }        
        }
        else {// 不需要替换
            if (value != null) {
                text = String.valueOf(value);
            }
        }
        
        return text;
    }
    
    /**
     * 格式化.
     * @param text 文本
     * @return 显示文本
     */
    private String formatText(String text) {
    	// Reformats text according to the template's format type and Java pattern, returning the
    	// input unchanged when either is unset, the type is unsupported, or parsing fails
    	// (failures are logged).
    	String finalText =  text;
    	int typeInFormat = repCell.getTypeFromFormat();
    	String javaFormat = repCell.getJavaFormat();
    	if ((typeInFormat != 0) && javaFormat != null && !javaFormat.equals("")){
    		if ((typeInFormat == ReportCell.BIZFLDTYPE_INT)
    			|| (typeInFormat == ReportCell.BIZFLDTYPE_FLOAT)
    			|| (typeInFormat == ReportCell.BIZFLDTYPE_PERCENT)){
    			try{
    				//格式化为数值
    				double dTmp = Double.parseDouble(finalText);
    				// Example: the text 1234.5 with the pattern #,##0.00 becomes 1,234.50.
    				DecimalFormat df = new DecimalFormat(javaFormat);
    				finalText = df.format(dTmp);
    			}catch (Exception e){
    				if (logger != null){
    					logger.error("format text ["+finalText+"] by format:"+javaFormat+"~"+typeInFormat + " error", e);
    				}
    			}
    		}else if (typeInFormat == ReportCell.BIZFLDTYPE_DATE){
    			try{
	    			//格式化为日期
    				SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd");
	    			// Date text must be in yyyy-MM-dd form before the template pattern can be
	    			// applied; anything else lands in the catch and keeps the original text.
	    			Date dTmp = parseSdf.parse(finalText);
	    			SimpleDateFormat sdf = new SimpleDateFormat(javaFormat);
	    			finalText = sdf.format(dTmp);
    			}catch (Exception e){
    				if (logger != null){
    					logger.error("format text ["+finalText+"] by format:"+javaFormat+"~"+typeInFormat + " error", e);
    				}
    			}
    		}else if (typeInFormat == ReportCell.BIZFLDTYPE_TIMESTAMP){
    			try{
	    			//格式化为日期时间
    				SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    			// Timestamps are parsed as yyyy-MM-dd HH:mm:ss and then formatted with the
	    			// template pattern.
	    			Date dTmp = parseSdf.parse(finalText);
	    			SimpleDateFormat sdf = new SimpleDateFormat(javaFormat);
	    			finalText = sdf.format(dTmp);
    			}catch (Exception e){
    				if (logger != null){
    					logger.error("format text ["+finalText+"] by format:"+javaFormat+"~"+typeInFormat + " error", e);
    				}
    			}
    		}else{
    			// An unknown non-zero type leaves the text as it is and only warns.
    			if (logger != null){
    				logger.warn("unsupported type:"+typeInFormat);
    			}
    		}
    	}
    	
    	return finalText;
    }

    /**
     * 转成html格式串.
     * @param sbf buffer
     * @param repId 报表Id
     */
    public void getHtmlString(StringBuffer sbf, String repId) {
        // A false start means a merged group cell, for which no td is produced.
        boolean bStart = this.getStartTdHtmlStr(sbf, repId);
        if (!bStart) {
        	return;
        }
        // 行选择框. 行选择框不放在处理内
        if (!repCell.isRowSelector()) {            
            String finalText = getFinalValue();   	
            // Formatting runs only on non-empty text, so an empty or null value yields an empty
            // td.
            if (null != finalText && !"".equals(finalText)) {
            	finalText = formatText(finalText);
                // Textarea cells are wrapped in pre so line breaks and spacing in the value
                // survive in the browser.
                if (repCell.getEditMode() != ReportCell.EDITMODE_TEXTAREA) {
                	// Escaping is controlled per template cell; when it is off, the text is
                	// inserted as markup.
                	sbf.append(repCell.isTransHtmlSpecChar() ? ReportUtil.toHtmlStr(finalText) : finalText);
                }
                else {
                    sbf.append("<pre>");
                    sbf.append(repCell.isTransHtmlSpecChar() ? ReportUtil.toHtmlStr(finalText) : finalText);
                    sbf.append("</pre>");
                }        
            }
        }
        else {
            int editStyle = repCell.getEditMode();
            // 行选择框
            if (editStyle == ReportCell.EDITMODE_SELECTROW) {
                // Each row checkbox shares the name repId_selRow so the page can gather all row
                // selections of one report.
                sbf.append("<input type='checkbox' name='").append(repId).append("_selRow'");
                // bizId为空时用灰色
                if (bizId == null || "".equals(bizId) || "0".equals(bizId)) {
                	// Rows without a usable business id (null, empty or "0") get a disabled
                	// checkbox, since there is nothing to select.
                	sbf.append(" disabled");
                }
                sbf.append(">");
            }
            // 行选择框表头
            else if (editStyle == ReportCell.EDITMODE_SELECTROWHEAD) {
                // The header checkbox calls selectRepRow with its checked state to toggle the
                // report's row checkboxes.
                sbf.append("<input type='checkbox' name='").append(repId).append("_selRowHead' ");
                sbf.append("onclick=\"selectRepRow('").append(repId).append("',this.checked);\"");
            }            
        }
        
        // 最后加上td尾
        sbf.append("</td>");    
    }
    
    /**
     * 从报表单元exp中递归获取表达式列表.
     * @param exp 报表单元.
     * @param cellList 单元表达式对象返回列表.
     */
    private void getCellExpListFromExp(Expression exp, ArrayList<Expression> cellList) {
        // Walks the operator tree depth first, so cell references nested at any depth of the
        // formula are collected in left-to-right order.
        if (exp instanceof Operator) {// 如果返回类型是运算符, 则递归查找
            Operator operTmp = (Operator)exp;
            
            // 参数列表
            ArrayList<Expression> operExpList = operTmp.getOperExpList();    
            for (int i = 0; i < operExpList.size(); i++) {
                Expression expTmp = operExpList.get(i);                
                getCellExpListFromExp(expTmp, cellList);
            }            
        }
        else {
            // Leaves that are neither operators nor cell references, such as constants, are
            // skipped.
            if (exp instanceof XlsCellExp) {
                cellList.add(exp);
            }     
        }
    }

    /**
     * Turns the template's Excel formula into one that points at instance rows, because expanded
     * data-set rows move template cells to new sheet rows.
     */
    private void setHSSFCellFormula(HSSFCell hssfCell) {
        ReportTemp repTemp = repInst.repContext.getRepTemp();
        ReportRowCol tgtRow = repTemp.getReportRow(repCell.getStartRow());

        // 备份表达式、 设置excel单元格名字
        Expression xlsFormula = (Expression)repCell.getExp().clone();

        // 所有公式表达式, 进行替换工作
        ArrayList<Expression> cellList = new ArrayList<Expression>();
        // The references gathered here belong to the clone, so renaming them changes only the
        // formula string built from this copy.
        getCellExpListFromExp(xlsFormula, cellList);

        // 该公式是否在展开行, 统一都同一处理
        boolean formulaInExpandRow = false;

        // 公式中的目标单元格在展开行, 则来源区域只能在同一行, 或者不包含目标行
        if (tgtRow.getExpandDataSetCode() != null) {
            // When the formula cell itself sits in an expanding row, each copy of the row must
            // refer to its own row, so references to that template row are later pinned to this
            // cell's instance row.
            formulaInExpandRow = true;
            for (int i = 0; i < cellList.size(); i++) {
                XlsCellExp cellExp = (XlsCellExp)cellList.get(i);

                if (cellExp.isRange()
                    && (cellExp.getFirstCellIndex()[0] != tgtRow.getIndex() || tgtRow.getIndex() != cellExp.getSecondCellIndex()[0])) {
                    // Example: with the target in template row 3, a range over rows 2..4 throws,
                    // while ranges over 3..3 or 5..7 are accepted.
                    if (cellExp.getFirstCellIndex()[0] <= tgtRow.getIndex() && cellExp.getSecondCellIndex()[0] >= tgtRow.getIndex()) {
                        throw new RuntimeException("target formula cell in expand row, source region cell must in same row or tgtrow not in region!");
                    }
                }
            }
        }

        // 处理区域单元格引用, 区域各个单元格均在各行纵向相同位置, 如果区域存在展开行, 则每个展开行均有一个单格元占位
        // 区域第一行, 单元格引用为整个展开行顶部单元格, 第二行起, 单元格引用为整个展开行底部单元格
        for (int i = 0; i < cellList.size(); i++) {
            XlsCellExp cellExp = (XlsCellExp)cellList.get(i);
            int rowIndex = cellExp.getFirstCellIndex()[0];
            ReportRowInst rowInst = repInst.getReportRowInst(rowIndex);
            String cellStr = "";
            if (cellExp.isRange()) {
                // A same-row range inside an expanding row keeps its columns but takes this cell's
                // own sheet row.
                if (formulaInExpandRow && rowIndex == tgtRow.getIndex()) {
                    cellStr = XlsCellExp.cellIndex2XlsCell(row, cellExp.getFirstCellIndex()[1]);
                    cellStr += ":" + XlsCellExp.cellIndex2XlsCell(row, cellExp.getSecondCellIndex()[1]);
                }
                else {
                    // 不在展开行, 但要检查区域最后一行, 是否属于展开行
                    cellStr = XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow()
                        , cellExp.getFirstCellIndex()[1]);

                    // 处理第二行单元格引用, 如果展开行, 则在最后一行, 否则在第一行即可
                    rowIndex = cellExp.getSecondCellIndex()[0];
                    // The end of a range ends at the last instance row when its template row
                    // expands, so the range covers every generated row; otherwise the row's start
                    // row is enough.
                    ReportRowCol repRow = repTemp.getReportRow(rowIndex);
                    rowInst = repInst.getReportRowInst(rowIndex);
                    if (repRow.getExpandDataSetCode() != null) {
                        cellStr += ":"
                            + XlsCellExp.cellIndex2XlsCell(rowInst.getEndRow()
                                , cellExp.getSecondCellIndex()[1]);
                    }
                    else {
                        cellStr += ":"
                            + XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow()
                                , cellExp.getSecondCellIndex()[1]);
                    }
                }
            }
            else {
                // A single reference to the same expanding row becomes the cell in this instance
                // row.
                if (formulaInExpandRow && rowIndex == tgtRow.getIndex()) {
                    cellStr = XlsCellExp.cellIndex2XlsCell(row, cellExp.getFirstCellIndex()[1]);
                }
                else {
                    // 检查单元格所在行是否属于展开行
                    ReportRowCol repRow = repTemp.getReportRow(rowIndex);
                    // 展开行取第一行单元格至最后一行单元格
                    if (repRow.getExpandDataSetCode() != null) {
                        // A single cell in another expanding row becomes a vertical range from its
                        // first to its last generated row, so a formula such as a sum covers all
                        // records.
                        cellStr = XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow()
                            , cellExp.getFirstCellIndex()[1]);

                        cellStr += ":"
                            + XlsCellExp.cellIndex2XlsCell(rowInst.getEndRow()
                                , cellExp.getFirstCellIndex()[1]);
                    }
                    else {
                        // Non-expanding rows map to exactly one sheet row, the instance's start
                        // row.
                        cellStr = XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow()
                            , cellExp.getFirstCellIndex()[1]);
                    }
                }
            }

            // 设置成excel名字
            cellExp.setInstCellName(cellStr);
        }

        // 设置最后的公式字符串
        hssfCell.setCellFormula(xlsFormula.toString());
    }
    
    /**
     * 生成excelcell.
     * @param repXlsContext xlsContext
     * @param hssfRow 行
     */
    public void createHSSFCell(ReportExportXlsContext repXlsContext, HSSFRow hssfRow) {
    	// 分组中被合并的格不生成
        if (groupSign != null && !"".equals(groupSign)){
    		// Merged group cells create no HSSF cell; the cell heading the group covers them
    		// through the merged region built below.
    		if (groupSign.startsWith("_")){
    			return;
    		}    		
    	}
        // 生成cell
        HSSFCell hssfCell = hssfRow.createCell(col);
        
        // 得到样式
        ReportStyle repStyle = repCell.getRepStyle();
        if (repStyle != null) {                
            // The HSSF style is obtained through the export context from the report style.
            hssfCell.setCellStyle(repXlsContext.getHSSFCellStyle(repStyle));            
        }
        else {
            repCell.logNullCell();
            
        }
        // 如果是excel公式
        if (repCell.isXlsFormula()) {        	
            // Formula cells skip value evaluation entirely; Excel computes them from the rewritten
            // references.
            setHSSFCellFormula(hssfCell);               
        }
        else {
            // 取值        
            getValue();
    
            // 需要替换的值
            if (repCell.isValueNeedReplace()) {
                // Replaced values are always written as text, using the display lookup when one
                // exists.
                if (value != null) {
                    calcValueDisplay();
                    hssfCell.setCellValue(display != null ? display : String.valueOf(value));
                }        
            }
            else {
            	if (value != null && !"".equals(value)) {
            		// 不需要替换的值
            		if (value instanceof Number) {
                        // Numbers are stored as numeric cells, so Excel can calculate with them.
                        hssfCell.setCellValue(((Number)value).doubleValue());
            		}
            		else {
                        String text = value.toString();
            			int typeInFormat = repCell.getTypeFromFormat();
            			if (typeInFormat == 0){//不指定格式
            				hssfCell.setCellValue(text);
            			}else if ((typeInFormat == ReportCell.BIZFLDTYPE_INT)
            					|| (typeInFormat == ReportCell.BIZFLDTYPE_FLOAT)
            					|| (typeInFormat == ReportCell.BIZFLDTYPE_PERCENT)){
            				//数值
            				try{
            					// Numeric format types turn text into a real number cell; the
            					// stored pattern is not applied here.
            					double dTmp = Double.parseDouble(text);
            					hssfCell.setCellValue(dTmp);	
            				}catch (Exception e){
            					// Unparseable text is still written as text, so no data is lost,
            					// and the failure is logged.
            					hssfCell.setCellValue(text);//解析失败的字符串仍然写入
            					if (logger != null){
                					logger.error("parse text ["+text+"] by type:"+typeInFormat + " error" ,e);
                				}
            				}            				
            			}else if (typeInFormat == ReportCell.BIZFLDTYPE_DATE){
            				//日期数值
            				try{
        						//格式化为日期
        		    			SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd");
        		    			Date dTmp = parseSdf.parse(text);
        		    			// Parsed dates are written as date values; the cell style decides
        		    			// how they look.
        		    			hssfCell.setCellValue(dTmp);
        					}catch (Exception e){
        						hssfCell.setCellValue(text);//解析失败的字符串仍然写入
        						if (logger != null){
        							logger.error("parse text ["+text+"] by type:"+typeInFormat + " error",e );
        						}
        					}
            			}else if (typeInFormat == ReportCell.BIZFLDTYPE_TIMESTAMP){
            				//日期时间数值
            				try{
        						//格式化为日期时间
        		    			SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		    			Date dTmp = parseSdf.parse(text);
        		    			hssfCell.setCellValue(dTmp);
        					}catch (Exception e){
        						hssfCell.setCellValue(text);//解析失败的字符串仍然写入
        						if (logger != null){
        							logger.error("parse text ["+text+"] by type:"+typeInFormat + " error", e);
        						}
        					}
            			}else{
            				// Unsupported format types write the text and warn.
            				hssfCell.setCellValue(text);
            				if (logger != null){
            					logger.warn("unsupported type:"+typeInFormat);
            				}
            			}
            		}
        		}
            }
        }
        
        // Spans default to one cell and grow from the template's end row and end column when these
        // are set.
        int colspan = 1;
        int rowspan = 1;
        
        if (repCell.getEndCol() != null || repCell.getEndRow() != null) {
            if (repCell.getEndRow() != null) {
                rowspan = repCell.getEndRow() + 1 - repCell.getStartRow();
            }
            if (repCell.getEndCol() != null) {
                colspan = repCell.getEndCol() + 1 - repCell.getStartCol();
            }
        }
        
        if (groupSign != null){
    		if (!"".equals(groupSign)) {
	    		if (!groupSign.startsWith("_")) {
	    			// 该组记录数
	    			int recCnt = Integer.parseInt(groupSign.substring(2));
	    			// The group record count multiplies the rowspan just as in the HTML path, so
	    			// the Excel merge covers every row of the group.
	    			rowspan = rowspan * recCnt;
	    		}
    		}
        }
        
        // 合并单元格
        if (colspan > 1 || rowspan > 1) {
            HSSFSheet sheet = hssfRow.getSheet();
            // Every cell of the merged area except the top-left one is created and styled, because
            // Excel shows a merged region's borders and fill only when each covered cell carries
            // the style.
            for (int i = row; i < row + rowspan; i++) {                
                HSSFRow otherRow = ReportCell.getOrCreateRow(sheet, i);                
                for (int j = col; j < col + colspan; j++) {                    
                    if (i != row || j != col) {
                        HSSFCell otherCell = otherRow.createCell(j);

                        // 单位单元格， 复制样式
                        // 必须每个单元格都设置样式, 否则excel识别不了合并单元格的样式
                        otherCell.setCellStyle(repXlsContext.getHSSFCellStyle(repStyle));
                    }
                }
            }            
            // Example: an instance at row 10, column 2 with rowspan 2 and colspan 3 merges rows
            // 10..11 and columns 2..4.
            CellRangeAddress cra =new CellRangeAddress(row, row + rowspan - 1, col, col + colspan - 1);
            sheet.addMergedRegion(cra);
        }
    }

    /**
     * 修改是否重新计算结果.
     * @param calcValue 是否重新计算标志
     */
    public void setCalcValue(boolean calcValue) {
        // Passing false makes the next getValue evaluate the template expression again with this
        // cell in context.
        this.calcValue = calcValue;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        // Null or empty ids are ignored, so an id that is already set is never cleared by a later
        // empty one.
        if (bizId != null && !"".equals(bizId)) {
            this.bizId = bizId;
        }
    }

    /**
     * 设置显示值.
     * @param display 显示值
     */
    public void setDisplay(String display) {
        // A display set here takes precedence over calcValueDisplay, which only fills display
        // while it is null.
        this.display = display;
    }

    /**
     * 返回所属分组代码.
     * @return 所属分组代码
     */
    public String getGroupSign() {
        return groupSign;
    }

    /**
     * 设置所属分组代码.
     * @param groupSign 所属分组代码
     */
    public void setGroupSign(String groupSign) {
        // The group sign drives both skipping ("_" prefix) and rowspan multiplication (record
        // count after the first two characters), in both the HTML and the Excel output.
        this.groupSign = groupSign;
    }

    /**
     * 返回 logger.
     * @return logger
     */
    public static AbstractLogger getLogger() {
        return logger;
    }

    /**
     * 设置 logger.
     * @param logger logger
     */
    public static void setLogger(AbstractLogger logger) {
        ReportCellInst.logger = logger;
    }

    /**
     * 返回 终止行.
     * @return 终止行
     */
    public int getEndRow() {
        // These instance end coordinates are only stored and returned here; span calculation in
        // this class uses the template cell's end row and end column instead.
        return endRow;
    }

    /**
     * 设置 终止行.
     * @param endRow 终止行
     */
    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    /**
     * 返回 终止列.
     * @return 终止列
     */
    public int getEndCol() {
        return endCol;
    }

    /**
     * 设置 终止列.
     * @param endCol 终止列
     */
    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
