/*
 * Represents one evaluated cell of a report instance, tied to its template cell and to the report
 * instance whose context supplies data. calcuate fills the value, business id and display text
 * from the template's expressions. getValue later returns that value, or evaluates it lazily for
 * spreadsheet-formula cells. The same state then drives two renderers: getHtmlString writes a td
 * element with span, style and edit attributes, and createHSSFCell writes a POI cell with a typed
 * value or rewritten formula and merges its span. A groupSign starting with an underscore
 * suppresses the cell in both outputs.
 */
package com.syvalor.report.inst2;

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
 * 报表实例单元格
 */
public class ReportCellInst implements Serializable
{
	/**
	 * Shared by all instances and replaceable through setLogger, possibly with null, so every use
	 * checks it first.
	 */
	static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	private static final long serialVersionUID = 1L;

	/**
	 * Name under which this cell is pushed into the report context while getValue re-evaluates its
	 * expression.
	 */
	public static final String CONTEXT_VAR = "_cell";

	/**
	 * Supplies repContext, used both for expression evaluation and for reading the template's
	 * column list.
	 */
	private ReportInst repInst;

	private ReportCell repCell;

	/**
	 * calcuate sets this false for spreadsheet-formula cells, and getValue sets it back to true
	 * after a successful evaluation.
	 */
	private boolean calcValue = true; // 单元格值是否已计算（为false时获取值需重新计算）

	/**
	 * Cached display text; calcValueDisplay fills it only while it is still null, so text set
	 * earlier by calcuate or setDisplay wins.
	 */
	private String display;
	private Object value;

	private String bizId;
	/**
	 * Sheet row and column of this instance, used as the POI cell position, as the top-left of any
	 * merged region and as the row for same-row formula references.
	 */
	private int row;
	private int col;
	private int endRow;
	private int endCol;
	/**
	 * Null or empty means a plain cell. A sign starting with an underscore hides the cell; any
	 * other sign must hold an integer from index 2 on, which multiplies the row span.
	 */
	private String groupSign;


	public ReportCell getRepCell()
	{
		return repCell;
	}

	public ReportCellInst(ReportInst repInst, ReportCell repCell)
	{
		super();
		this.repInst = repInst;
		this.repCell = repCell;
	}

	/**
	 * 获取单元格值
	 * @return
	 */
	public Object getValue()
	{
		if (calcValue) // 直接获取单元格值
		{
			// On this cached path a groupSign starting with an underscore yields null, matching
			// how such cells are left out of both outputs.
			if (this.groupSign != null)
			{
				if (this.groupSign.startsWith("_"))
					return null;
				else
					return this.value;
			}
			return this.value;
		} 
		else
		{ // 重新生成单元值
			// 获取报表实例上下文
			ReportInstContext repContext = repInst.repContext;
			// 增加cell上下文变量
			repContext.pushVarValue(CONTEXT_VAR, this);
			// The pop in finally keeps the push balanced, so a throwing expression does not leave
			// this cell bound as _cell for later evaluations.
			try
			{
				// If the expression throws, calcValue stays false and the next call evaluates
				// again.
				this.value = repCell.getExp().getResult(repContext);
				this.calcValue = true; // 重新计算后，复位为直接获取
			} 
			finally
			{
				// 删除cell上下文变量
				repContext.popVarValue(CONTEXT_VAR);
			}
			return this.value;
		}
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getCol()
	{
		return col;
	}

	public void setCol(int col)
	{
		this.col = col;
	}

	/**
	 * 得到单元格范围内隐藏列的数量
	 * @return
	 */
	private int getHideColumnCnt()
	{
		// Counts hidden template columns in the inclusive span startCol..endCol; for a cell over
		// columns 2 to 5 with column 3 hidden this returns 1.
		if (repCell.getEndCol() != null) // 需要跨列
		{
			List<ReportRowCol> tempColList = repInst.repContext.getRepTemp().getColList();
			int hideColCnt = 0;
			for (int i = repCell.getStartCol(); i <= repCell.getEndCol(); i++)
			{
				ReportRowCol repCol = tempColList.get(i);
				if (repCol.isHide())
					hideColCnt++;
			}
			return hideColCnt;
		}
		return 0;
	}

	/**
	 * 生成单元格起始标签
	 * @param sbf
	 * @param repId
	 */
	private boolean getStartTdHtmlStr(StringBuffer sbf, String repId)
	{
		// groupSign为下划线开始的结果记录不需要输出
		if (groupSign != null && !"".equals(groupSign) && groupSign.startsWith("_"))
			return false;

		// Returning false before anything is appended lets getHtmlString skip the whole cell,
		// including its closing tag.
		sbf.append("\r\n<td ");

		// 生成单元格风格
		ReportStyle repStyle = repCell.getRepStyle();
		if (repStyle != null)
		{
			sbf.append("class=\"").append(repId).append("_").append(repStyle.getId()).append("\" ");
		} 
		else
		{
			// A missing style still produces the td, just without a class attribute.
			repCell.logNullCell();
		}

		// 如果该单元所在的列为隐藏列则设置单元格style为隐藏
		List<ReportRowCol> tempColList = repInst.repContext.getRepTemp().getColList();
		// Only the cell's first column is checked, so a spanning cell whose start column is hidden
		// is hidden as a whole.
		ReportRowCol repCol = tempColList.get(repCell.getStartCol());
		if (repCol.isHide())
			sbf.append("style=\"display:none;\" ");

		// 获取单元格宽高
		Integer endCol = repCell.getEndCol();
		Integer endRow = repCell.getEndRow();
		int rowspan = 1; // 跨行数
		if (endCol != null || endRow != null) // 需要跨列跨行
		{
			if (endCol != null) // 需要跨列
			{
				// Example: startCol 2 and endCol 5 give colspan 4; with column 3 hidden the
				// written attribute is colspan='3'.
				int colspan = endCol - repCell.getStartCol() + 1;
				if (colspan > 1) // 输出colspan
				{
					// 计算单元格范围内隐藏列的数量
					int hideColCnt = getHideColumnCnt();
					sbf.append("colspan='").append(colspan - hideColCnt).append("' ");
				}
			}

			// rowspan stays 1 for cells without an end row, so only the group count below can
			// widen them.
			if (endRow != null) // 需要跨行
				rowspan = endRow - repCell.getStartRow() + 1;
		}

		// The characters from index 2 on are parsed as a record count, and parseInt throws
		// NumberFormatException if they are not an integer. Example: a template rowspan of 2 and a
		// count of 3 give rowspan='6'.
		if (groupSign != null && !"".equals(groupSign) && !groupSign.startsWith("_"))
		{
			// 非下划线开头为数量记录
			int recCnt = Integer.parseInt(groupSign.substring(2));
			rowspan = rowspan * recCnt; // 计算实际跨行
		}

		if (rowspan > 1)
		{ // 输出rowspan
			sbf.append("rowspan='").append(rowspan).append("' ");
		}
		// 特殊的单元格（可编辑）
		int editMode = repCell.getEditMode();
		// Editable cells are tagged with a key made of repId and the template cell id, the target
		// table field and the business id. When the shown text may differ from the stored value,
		// the raw value is tagged too. All of these pass through toHtmlAttr so a quote in the data
		// cannot end the attribute.
		if (editMode != ReportCell.EDITMODE_NONE)
		{
			sbf.append("editInfo=\"").append(repId).append("_").append(repCell.getId()).append("\" ");
			sbf.append("bizTabFld=\"").append(toHtmlAttr(repCell.getEditTabFld())).append("\" ");
			sbf.append("bizId=\"").append(toHtmlAttr(bizId)).append("\" ");
			// 如果单元格值需要替换或格式化则把原值保存到cellValue属性
			if (repCell.isValueNeedReplace() || repCell.isValueNeedFormat())
				sbf.append("cellValue=\"").append(toHtmlAttr(value)).append("\" ");
			// Row-selector cells get no onclick here; every other edit mode calls selRepInstCell
			// on click.
			if (editMode != ReportCell.EDITMODE_SELECTROW)
				sbf.append("onclick=\"selRepInstCell(this);\" ");
		}
		sbf.append(">");
		return true;
	}

	/**
	 * 将值转换为可放入HTML属性中的字符串
	 * @param obj
	 * @return
	 */
	private static String toHtmlAttr(Object obj)
	{
		// Null becomes an empty string. The five characters that could end or break a quoted
		// attribute are escaped, for example a"b becomes a&quot;b.
		if (obj == null)
			return "";
		String str = obj.toString();
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * 当编辑模式为密码、长字符串、枚举值时转变单元格值
	 */
	private void calcValueDisplay()
	{
		// Both callers run this only for cells whose value needs replacing and only with a
		// non-null value, which every branch needs for value.toString().
		if (display == null) // 显示值尚未设置
		{
			switch (repCell.getEditMode())
			{
				case ReportCell.EDITMODE_PASSWORD:
					// One asterisk per character keeps the mask's length, so "abc" shows as "***".
					// The loop bound reads the capacity, which stays equal to that length because
					// exactly that many characters are appended.
					StringBuffer sbf = new StringBuffer(value.toString().length());
					for (int i = 0; i < sbf.capacity(); i++)
					{
						sbf.append("*");
					}
					display = sbf.toString();
					break;

				case ReportCell.EDITMODE_COMBO:
					// The combo's replacement data maps the value's text to its shown text; a null
					// result leaves display null, so callers print the raw value.
					ReplaceData rd = repCell.getRdEditData(repInst.repContext);
					display = rd.get(value.toString());
					break;

			// 下面的两种直接以单元格值作为显示值
			case ReportCell.EDITMODE_TREE:
			case ReportCell.EDITMODE_CUSTOM:
				display = value.toString();
				break;
			// Other edit modes leave display null, so callers print the raw value.
			default:
				break;
			}
		}
	}

	/**
	 * 根据编辑模式获取最终值
	 * @return
	 */
	public String getFinalValue()
	{
		// Called for its side effect of refreshing value for cells awaiting re-evaluation; the
		// code below reads the field directly.
		getValue();
		// 如果单元格值不需要替换直接将其转换为字符串返回
		if (!repCell.isValueNeedReplace())
		{
			if (this.value != null)
				return String.valueOf(value);
			else
				return null;
		} 
		else
		{
			if (this.value != null)
			{
				calcValueDisplay(); // 计算显示值
				if (display != null)
					return display;
				else
					return String.valueOf(value);
			} 
			else
			{
				return null;
			}
		}

	}

	private String formatText(String text)
	{
		int typeInFormat = repCell.getTypeFromFormat();
		String javaFormat = repCell.getJavaFormat();
		// No declared type or an empty pattern returns the text unchanged. Numeric types parse the
		// text as a double and reformat it: "1234.5" with pattern #,##0.00 gives "1,234.50" where
		// the locale groups with commas. Dates are parsed as yyyy-MM-dd and timestamps as
		// yyyy-MM-dd HH:mm:ss before the pattern is applied.
		if (typeInFormat == 0 || javaFormat == null || javaFormat.equals(""))
			return text;
		else if (typeInFormat == ReportCell.BIZFLDTYPE_INT || typeInFormat == ReportCell.BIZFLDTYPE_FLOAT || typeInFormat == ReportCell.BIZFLDTYPE_PERCENT)
		{
			try
			{
				double dTmp = Double.parseDouble(text);
				DecimalFormat df = new DecimalFormat(javaFormat);
				return df.format(dTmp);
			} catch (Exception e)
			{
				// Any parse or pattern failure logs and returns the original text, so a bad value
				// or pattern does not stop the page; the date branches do the same.
				if (logger != null)
				{
					logger.error("format text [" + text + "] by format:" + javaFormat + "~" + typeInFormat + " error", e);
				}
				return text;
			}
		} 
		else if (typeInFormat == ReportCell.BIZFLDTYPE_DATE)
		{
			try
			{
				SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd");
				Date dTmp = parseSdf.parse(text);
				SimpleDateFormat sdf = new SimpleDateFormat(javaFormat);
				return sdf.format(dTmp);
			} catch (Exception e)
			{
				if (logger != null)
				{
					logger.error("format text [" + text + "] by format:" + javaFormat + "~" + typeInFormat + " error", e);
				}
				return text;
			}
		} 
		else if (typeInFormat == ReportCell.BIZFLDTYPE_TIMESTAMP)
		{
			try
			{
				SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dTmp = parseSdf.parse(text);
				SimpleDateFormat sdf = new SimpleDateFormat(javaFormat);
				return sdf.format(dTmp);
			} catch (Exception e)
			{
				if (logger != null)
				{
					logger.error("format text [" + text + "] by format:" + javaFormat + "~" + typeInFormat + " error", e);
				}
				return text;
			}
		} 
		else
		{
			if (logger != null)
			{
				logger.warn("unsupported type:" + typeInFormat);
			}
		}
		return text;
	}

	/**
	 * 生成单元格内容，包括标签
	 * @param sbf
	 * @param repId
	 */
	public void getHtmlString(StringBuffer sbf, String repId)
	{
		// A suppressed group cell writes nothing at all, not even an empty td.
		if (!getStartTdHtmlStr(sbf, repId))
			return;
		if (!repCell.isRowSelector()) // 不需要选行
		{
			String finalText = getFinalValue();
			// Null or empty text leaves the td empty and skips formatting.
			if (finalText != null && !"".equals(finalText))
			{
				// Formatting applies after replacement, so replaced text that fails to parse for
				// the cell's type is printed as is.
				finalText = formatText(finalText);
				// Textarea cells are wrapped in pre so line breaks and spacing survive; toHtmlStr
				// escaping applies only when the template asks for it.
				if (repCell.getEditMode() != ReportCell.EDITMODE_TEXTAREA)
					sbf.append(repCell.isTransHtmlSpecChar() ? ReportUtil.toHtmlStr(finalText) : finalText);
				else
				{ // 如果单元格为多行文本
					sbf.append("<pre>");
					sbf.append(repCell.isTransHtmlSpecChar() ? ReportUtil.toHtmlStr(finalText) : finalText);
					sbf.append("</pre>");
				}
			}
		} 
		else
		{ // 需要选行
			int editStyle = repCell.getEditMode();
			if (editStyle == ReportCell.EDITMODE_SELECTROW)
			{
				sbf.append("<input type='checkbox' name='").append(repId).append("_selRow'");
				// A selector with no usable business id (null, empty or "0") is rendered disabled
				// so its row cannot be selected.
				if (bizId == null || "".equals(bizId) || "0".equals(bizId))
					sbf.append(" disabled");
				sbf.append(">");
			} 
			else if (editStyle == ReportCell.EDITMODE_SELECTROWHEAD)
			{
				// Passes repId and the box's own checked state to selectRepRow.
				sbf.append("<input type='checkbox' name='").append(repId).append("_selRowHead' ");
				// 选择表头列时将指定表格全部行选上
				sbf.append("onclick=\"selectRepRow('").append(repId).append("',this.checked);\"");
			}
		}

		sbf.append("</td>");
	}

	/**
	 * 递归遍历表达式，将其中包含的单元格表达式节点找出来
	 * @param exp
	 * @param cellList
	 */
	private void getCellExpListFromExp(Expression exp, ArrayList<Expression> cellList)
	{
		// Depth-first walk: operator nodes recurse into each operand in order, cell-reference
		// nodes are collected, and any other node is ignored. For a formula adding one cell to the
		// sum of a range, the list holds the single-cell node and then the range node.
		if (exp instanceof Operator)
		{
			Operator operTmp = (Operator) exp;
			ArrayList<Expression> operExpList = operTmp.getOperExpList();
			for (int i = 0; i < operExpList.size(); i++)
			{
				Expression expTmp = operExpList.get(i);
				getCellExpListFromExp(expTmp, cellList);
			}
		} 
		else if (exp instanceof XlsCellExp)
		{
			cellList.add(exp);
		}
	}

	// 为excel输出设置单元格公式
	private void setHSSFCellFormula(HSSFCell hssfCell)
	{
		// 设置包含公式
		ReportTemp repTemp = repInst.repContext.getRepTemp();
		ReportRowCol tgtRow = repTemp.getReportRow(repCell.getStartRow());
		// 1、处理公式中的单元格替换部分
		// 复制一份新的公式
		Expression xlsFormula = (Expression) repCell.getExp().clone();

		// Nodes are collected from the clone, not from the template expression, before their names
		// are rewritten.
		ArrayList<Expression> cellList = new ArrayList<Expression>();
		// 获取单元格表达式list
		getCellExpListFromExp(xlsFormula, cellList);

		boolean formulaInExpandRow = false;
		// When the formula's template row is an expand row, a range that includes that row must
		// cover only that row. With the formula on template row 4, a range over rows 4..4 or 2..3
		// passes, while 3..5 throws.
		if (tgtRow.getExpandDataSetCode() != null)
		{ // 公式单元格在扩展行内
			formulaInExpandRow = true;
			for (int i = 0; i < cellList.size(); i++)
			{
				XlsCellExp cellExp = (XlsCellExp) cellList.get(i);
				if (cellExp.isRange() && // 如果为扩展行内但不在同一行或不包含公式单元格则直接抛出异常
						((cellExp.getFirstCellIndex()[0] != tgtRow.getIndex() || tgtRow.getIndex() != cellExp.getSecondCellIndex()[0]) && cellExp.getFirstCellIndex()[0] <= tgtRow.getIndex() && cellExp.getSecondCellIndex()[0] >= tgtRow.getIndex()))
				{
					throw new RuntimeException("target formula cell in expand row, source region cell must in same row or tgtrow not in region!");
				}
			}
		}

		for (int i = 0; i < cellList.size(); i++)
		{
			XlsCellExp cellExp = (XlsCellExp) cellList.get(i);
			// Template row indexes are mapped to sheet rows through the row instances, whose start
			// and end rows are the first and last sheet rows each template row produced.
			int rowIndex = cellExp.getFirstCellIndex()[0];
			ReportRowInst rowInst = repInst.getReportRowInst(rowIndex);
			String cellStr = "";
			// 根据整个范围的情况计算单元格相对所在行的转换
			if (cellExp.isRange())
			{
				// A same-row reference in an expand row points at this instance's own sheet row,
				// so each expanded copy refers to its own line.
				if (formulaInExpandRow && rowIndex == tgtRow.getIndex()) // 公式单元格所在行
				{
					cellStr = XlsCellExp.cellIndex2XlsCell(row, cellExp.getFirstCellIndex()[1]);
					cellStr += ":" + XlsCellExp.cellIndex2XlsCell(row, cellExp.getSecondCellIndex()[1]);
				} 
				else
				{
					// 计算范围首个单元格位置
					cellStr = XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow(), cellExp.getFirstCellIndex()[1]);
					// 重新处理第二个单元格位置
					rowIndex = cellExp.getSecondCellIndex()[0];
					// The range end is resolved on its own row. If that template row expands, the
					// end moves to the last sheet row it produced, so a range starting at sheet
					// row 1 and ending on a row expanded to sheet rows 5..9 reaches row 9.
					ReportRowCol repRow = repTemp.getReportRow(rowIndex);
					rowInst = repInst.getReportRowInst(rowIndex);
					if (repRow.getExpandDataSetCode() != null)
					{ // 如果第二个单元格在扩展区域内则取最下一行的位置+第二个单元格位置
						cellStr += ":" + XlsCellExp.cellIndex2XlsCell(rowInst.getEndRow(), cellExp.getSecondCellIndex()[1]);
					} 
					else
					{ // 不在扩展区域内，则计算第一行的位置
						cellStr += ":" + XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow(), cellExp.getSecondCellIndex()[1]);
					}
				}
			} 
			else
			{ // 单个单元格，则直接计算该单元格所在行
				if (formulaInExpandRow && rowIndex == tgtRow.getIndex()) // 公式单元格所在行
				{
					cellStr = XlsCellExp.cellIndex2XlsCell(row, cellExp.getFirstCellIndex()[1]);
				} 
				else
				{
					ReportRowCol repRow = repTemp.getReportRow(rowIndex);
					// A single reference to another expand row widens to the column across all its
					// produced rows: template row 3 expanded to sheet rows 10..14 in column 2
					// becomes a range from (10,2) to (14,2).
					if (repRow.getExpandDataSetCode() != null)
					{ // 如果单元格在扩展行内，则取扩展出的所有行的范围
						cellStr = XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow(), cellExp.getFirstCellIndex()[1]);
						cellStr += ":" + XlsCellExp.cellIndex2XlsCell(rowInst.getEndRow(), cellExp.getFirstCellIndex()[1]);
					} 
					else
					{ // 如果不在扩展行内则直接计算所在行
						cellStr = XlsCellExp.cellIndex2XlsCell(rowInst.getStartRow(), cellExp.getFirstCellIndex()[1]);
					}
				}
			}

			// Each reference node gets its sheet-level name before the clone is printed as the
			// formula text.
			cellExp.setInstCellName(cellStr);
		}
		// 重新设置表达式
		hssfCell.setCellFormula(xlsFormula.toString());
	}

	/**
	 * 生成单元格内容，输出到excel，只输出内容
	 * @param repXlsContext
	 * @param hssfRow
	 */
	public void createHSSFCell(ReportExportXlsContext repXlsContext, HSSFRow hssfRow)
	{
		if (groupSign != null && !"".equals(groupSign) && groupSign.startsWith("_"))
			return;

		// The cell goes at col on the row the caller supplies; the row field is used only for the
		// merge below.
		HSSFCell hssfCell = hssfRow.createCell(col);
		// 生成单元格风格
		ReportStyle repStyle = repCell.getRepStyle();
		if (repStyle != null)
		{
			hssfCell.setCellStyle(repXlsContext.getHSSFCellStyle(repStyle));
		} 
		else
		{
			repCell.logNullCell();
		}
		if (repCell.isXlsFormula())
		{ // 包含公式
			setHSSFCellFormula(hssfCell);
		} else
		{
			getValue();
			// Numbers become numeric cells; other values are converted by the template's format
			// type, so the sheet gets real numbers and dates where the text parses and plain text
			// otherwise. Null or empty values leave the styled cell blank.
			if (!repCell.isValueNeedReplace())
			{ // 单元格值不需要替换，则直接输出单元格的值
				if (this.value != null && !"".equals(value))
				{
					if (this.value instanceof Number) // 如果单元格值本身就是数值，则直接输出
						hssfCell.setCellValue(((Number) this.value).doubleValue());
					else
					{
						String text = value.toString(); // 单元格值转换为字符串
						int typeInFormat = repCell.getTypeFromFormat();
						if (typeInFormat == 0)
							hssfCell.setCellValue(text);
						else if (typeInFormat == ReportCell.BIZFLDTYPE_INT || typeInFormat == ReportCell.BIZFLDTYPE_FLOAT || typeInFormat == ReportCell.BIZFLDTYPE_PERCENT)
						{
							try
							{
								double dTmp = Double.parseDouble(text);
								hssfCell.setCellValue(dTmp);
							} catch (Exception e)
							{
								hssfCell.setCellValue(text);
								if (logger != null)
								{
									logger.error("parse text [" + text + "] by type:" + typeInFormat + " error", e);
								}
							}
						} 
						else if (typeInFormat == ReportCell.BIZFLDTYPE_DATE)
						{
							try
							{
								SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd");
								Date dTmp = parseSdf.parse(text);
								// The parsed date goes through POI's date setter, so how it shows
								// depends on the cell style.
								hssfCell.setCellValue(dTmp);
							} catch (Exception e)
							{
								hssfCell.setCellValue(text);
								if (logger != null)
								{
									logger.error("parse text [" + text + "] by type:" + typeInFormat + " error", e);
								}
							}
						} 
						else if (typeInFormat == ReportCell.BIZFLDTYPE_TIMESTAMP)
						{
							try
							{
								SimpleDateFormat parseSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date dTmp = parseSdf.parse(text);
								hssfCell.setCellValue(dTmp);
							} catch (Exception e)
							{
								hssfCell.setCellValue(text);
								if (logger != null)
								{
									logger.error("parse text [" + text + "] by type:" + typeInFormat + " error", e);
								}
							}
						} 
						else
						{
							hssfCell.setCellValue(text);
							if (logger != null)
							{
								logger.warn("unsupported type:" + typeInFormat);
							}
						}
					}
				}
			} 
			else
			{ // 单元格值需要替换
				if (this.value != null)
				{
					calcValueDisplay();
					// Cells needing replacement are always written as text: the display text if
					// one exists, else the raw value's string.
					hssfCell.setCellValue(display != null ? display : String.valueOf(value));
				}
			}
		}
		// 获取单元格宽高
		int colspan = 1; // 默认不跨列
		int rowspan = 1; // 默认不跨行
		if (repCell.getEndCol() != null || repCell.getEndRow() != null)
		{ // 需要跨列跨行
			// Spans are inclusive, so startRow 3 and endRow 5 give rowspan 3.
			rowspan = repCell.getEndRow() - repCell.getStartRow() + 1;
			colspan = repCell.getEndCol() - repCell.getStartCol() + 1;
		}

		// Same group rule as the HTML path: the integer from index 2 on multiplies rowspan.
		if (groupSign != null && !"".equals(groupSign) && !groupSign.startsWith("_"))
		{
			// 非下划线开头为数量记录
			int recCnt = Integer.parseInt(groupSign.substring(2));
			rowspan = rowspan * recCnt; // 计算实际跨行
		}

		// 如果有跨行跨列则设置合并单元格信息
		if (colspan > 1 || rowspan > 1)
		{
			// Every covered position except the anchor gets a cell with the same style before the
			// merge. Example: anchor (4,1) with rowspan 2 and colspan 3 creates five extra cells
			// and merges rows 4..5 and columns 1..3.
			HSSFSheet sheet = hssfRow.getSheet();
			// 需要给单元格设置跨行跨列的其余单元格
			for (int i = row; i < row + rowspan; i++) // 循环行
			{
				HSSFRow otherRow = ReportCell.getOrCreateRow(sheet, i);
				for (int j = col; j < col + colspan; j++) // 循环列
				{
					if (i != row || j != col) // 排除本单元格
					{
						HSSFCell otherCell = otherRow.createCell(j);
						otherCell.setCellStyle(repXlsContext.getHSSFCellStyle(repStyle));
					}
				}
			}
			// 合并单元格
			CellRangeAddress cra = new CellRangeAddress(row, // 第一行
					row + rowspan - 1, // 最后一行
					col, // 第一列
					col + colspan - 1 // 最后一列
			);
			sheet.addMergedRegion(cra); // 在表中加入合并单位格信息
		}
	} // end createHSSFCell

	public void setCalcValue(boolean calcValue)
	{
		this.calcValue = calcValue;
	}


	public String getBizId()
	{
		return bizId;
	}

	public void setBizId(String bizId)
	{
		// Null or empty ids are ignored and any earlier id is kept, so a blank result from the
		// bizId expression does not clear it.
		if (bizId != null && !"".equals(bizId))
			this.bizId = bizId;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	public String getGroupSign()
	{
		return groupSign;
	}

	public void setGroupSign(String groupSign)
	{
		this.groupSign = groupSign;
	}

	public static AbstractLogger getLogger()
	{
		return logger;
	}

	/**
	 * Replaces the logger shared by all instances; null is accepted and silences the error and
	 * warning output.
	 */
	public static void setLogger(AbstractLogger logger)
	{
		ReportCellInst.logger = logger;
	}

	public int getEndRow()
	{
		return endRow;
	}

	public void setEndRow(int endRow)
	{
		this.endRow = endRow;
	}

	public int getEndCol()
	{
		return endCol;
	}

	public void setEndCol(int endCol)
	{
		this.endCol = endCol;
	}

	/**
	 * Fills value, bizId and display from the template through the report context. Formula cells
	 * are not evaluated here; they are marked for lazy evaluation in getValue with _cell bound.
	 * Cells without an expression take the template's fixed display text as their value.
	 */
	void calcuate()
	{
		// 如果cell上有表达式则以表达式的计算值作为单元格值
		Expression exp = repCell.getExp();
		if (exp != null)
		{
			if (!repCell.isXlsFormula())
				// 获取表达式计算的值作为单元格值（excel公式不能计算值）
				this.setValue(exp.getResult(repInst.repContext));
			else
				this.setCalcValue(false);
		} 
		else
		{
			this.setValue(repCell.getDisplay());
		}
		// 获取编辑模式
		int cellEditMode = repCell.getEditMode();

		// 需要实例的bizId
		if (repCell.isInstNeedBizId())
		{
			Expression bizExp = repCell.getEditBizIdExp();
			if (bizExp != null) // 存在bizId表达式
			{
				this.setBizId(bizExp.getStringResult(repInst.repContext));
			} 
			else
			{
				this.setBizId(repCell.getEditBizId());
			}
		}

		// 以下的单元格需要重新计算显示值
		if (cellEditMode == ReportCell.EDITMODE_TREE || cellEditMode == ReportCell.EDITMODE_CUSTOM)
		{
			// Display text set here survives calcValueDisplay, which only fills a null display, so
			// for cells needing replacement it is shown instead of the raw value in both outputs.
			Expression displayExp = repCell.getDisplayExp();
			if (displayExp != null) // 存在表达式
			{
				this.setDisplay(displayExp.getStringResult(repInst.repContext));
			}
		}
	}

}
