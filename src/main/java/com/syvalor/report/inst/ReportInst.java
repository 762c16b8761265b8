/*
 * Builds a computed report from a template and renders it as an HTML table or an .xls workbook.
 * The constructor stores the instance in the context under "_rep" so that expressions evaluated
 * against the context can reach it, and resolves any parameter expressions. calculate() walks the
 * template rows in order and creates one ReportRowInst for each. A row bound to a data set expands
 * to one physical row per record, and a running row index gives each instance its absolute start
 * and end rows. Group marking then runs. Both exports call calculate() first, and it does its work
 * only once per instance.
 */
package com.syvalor.report.inst;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.exp.Expression;
import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportDataSet;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportInstContext;
import com.syvalor.report.ReportRowCol;
import com.syvalor.report.ReportSql;
import com.syvalor.report.ReportTemp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ReportInst {
  /**
   * Name of the context variable that holds this instance.
   */
  public static final String CONTEXT_VAR = "_rep";

  ReportInstContext repContext;
  /**
   * Entries are appended in template order, so index i always matches template row i;
   * getReportRowInst, calcGroup and reCalcRepCellExp depend on this alignment.
   */
  private ArrayList<ReportRowInst> calcRowList; // 已计算单元格值的表格行集合

  public ReportInst(ReportInstContext repContext) {
    this.repContext = repContext;
    // This is registered before the parameters are resolved, so parameter expressions can already
    // see this instance.
    this.repContext.setVarValue(CONTEXT_VAR, this);

    repContext.calcExpedParameter(); // 报表参数中的动态参数和缺省值可能包含表达式，先根据上下文的变量计算出来真实值。
    calcRowList = new ArrayList<ReportRowInst>(this.repContext.getRepTemp().getRowList().size());
  }

  public Object getParam(String paramCode) {
    return repContext.getParameterValue(paramCode);
  }

  public Calendar getSysCalendar() {
    return Calendar.getInstance();
  }

  /**
   * 根据表达式汇总的时候，只能访问已计算的实例行中的单元格。
   *
   * @param row
   * @return
   */
  public ReportRowInst getRow(int row) {
    // This is a linear scan over the rows appended so far. During calculate() only earlier rows
    // and the current instance are present. While a data-set row is still expanding, its end row
    // still equals its start row, so only its first physical row can be found.
    for (int i = 0; i < calcRowList.size(); i++) {
      ReportRowInst rowInst = calcRowList.get(i);
      if (rowInst.getStartRow() <= row && rowInst.getEndRow() >= row) {
        return rowInst;
      }
    }

    // Returns null when no calculated instance covers the row yet, or when the row lies beyond the
    // report.
    return null;
  }

  public Object getCellVal(int row, int col) {
    ReportRowInst rowInst = getRow(row);
    if (rowInst != null) {
      // The absolute row is converted to an offset inside the instance. For example, an instance
      // covering rows 3–7 asked for row 5 gives offset 2. The column is then matched against each
      // cell's template start column.
      int rowOffset = row - rowInst.getStartRow();
      ReportCellInst cellInst = rowInst.getCell(rowOffset, col);
      return cellInst == null ? null : cellInst.getValue();
    }

    return null;
  }

  public Object getFirstValueBySql(String sql) {
    ReportSql repSql = ReportSql.getInstance(sql);
    // The SQL text is turned into a ReportSql, and the first value is read using the current
    // context.
    return repSql.getFirstValue(repContext);
  }

  public Object getFirstValueByDataSet(String dataSetCode) {
    // The data set is looked up by code in the template before its first value is read.
    ReportDataSet repDataSet = repContext.getRepTemp().findDataSet(dataSetCode);
    return repDataSet.getFirstValueByDataSet(repContext);
  }

  /**
   * Set at the end of calculate() so that later calls, such as a second export, reuse calcRowList
   * instead of appending to it again.
   */
  private boolean isCalc = false;

  /**
   * Computes one physical row. Cells are appended in template array order and null slots are kept
   * as null, so list positions keep matching the cellArr indices that the renderers use.
   */
  private void calcReportRow(ReportRowInst rowInst, int rowIndex, ReportCell[] cellArr) {
    if (cellArr != null) {
      for (int j = 0; j < cellArr.length; j++) {
        ReportCell cellTmp = cellArr[j];

        if (cellTmp == null) {
          rowInst.addCellInst(null);
          continue;
        }

        Expression exp = cellTmp.getExp();
        ReportCellInst cellInst = new ReportCellInst(this, cellTmp);
        // The absolute row and the template start column are stored; getCell later matches on this
        // column value.
        cellInst.setRow(rowIndex);
        cellInst.setCol(cellTmp.getStartCol());
        if (exp != null) {
          // Excel formula cells are left uncomputed and flagged so the formula itself is kept.
          if (cellTmp.isXlsFormula() == false) {
            // 不论普通单元格还是数据展开单元格，都根据模板中的表达式计算单元格值。
            cellInst.setValue(exp.getResult(repContext));
          } else {
            // 如果是excel报表原公式，那么先保留，不计算值。
            cellInst.setCalcValue(false);
          }
        } else {
          // 无表达式时直接使用单元格的显示值。
          cellInst.setValue(cellTmp.getDisplay());
        }

        int cellEditMode = cellTmp.getEditMode();
        // When a business id is needed, an id expression takes precedence over the static id from
        // the template.
        if(cellTmp.isInstNeedBizId()) {//获得业务标识的表达式
          Expression bizExp = cellTmp.getEditBizIdExp();
          if(bizExp != null) {
            cellInst.setBizId(bizExp.getStringResult(repContext));
          } else {
            cellInst.setBizId(cellTmp.getEditBizId());
          }
        }
        // Display text is only evaluated for tree and custom edit modes, and only when a display
        // expression exists.
        if (cellEditMode == ReportCell.EDITMODE_TREE || cellEditMode == ReportCell.EDITMODE_CUSTOM) {
          Expression displayExp = cellTmp.getDisplayExp();
          if (displayExp != null) {
            cellInst.setDisplay(displayExp.getStringResult(repContext));
          }
        }

        rowInst.addCellInst(cellInst);
      }
    } else {
      // With no cell array, no cell is added, so this instance gets no physical row.
      rowInst.getRepRow().logNullCellsRow();
    }
  }

  private void setRepRowInstGrpInfo(ReportRowInst repRowInst, int start, int end, int groupLevel, ReportCell grpRepCell,
      List<ReportCell> grpedCellList) {
    // Offsets are relative to the instance. The first row of a run gets "level_count", and every
    // later row gets "_level". For example, a level-1 run at offsets 2–4 marks offset 2 as "1_3"
    // and offsets 3 and 4 as "_1".
    String grpSign = groupLevel + "_" + (end - start + 1);
    int grpCellColIndex = grpRepCell.getStartCol();
    ReportCellInst cellInstTmp = repRowInst.getCell(start, grpCellColIndex);
    cellInstTmp.setGroupSign(grpSign);
    for (int j = 0; j < grpedCellList.size(); j++) {
      ReportCell cellTmp = grpedCellList.get(j);
      cellInstTmp = repRowInst.getCell(start, cellTmp.getStartCol());
      cellInstTmp.setGroupSign(grpSign);
    }
    grpSign = "_" + groupLevel;
    // Applies the continuation sign to both the group cell and each cell grouped with it at this
    // level.
    for (int j = start + 1; j <= end; j++) {
      cellInstTmp = repRowInst.getCell(j, grpCellColIndex);
      cellInstTmp.setGroupSign(grpSign);
      for (int k = 0; k < grpedCellList.size(); k++) {
        ReportCell cellTmp = grpedCellList.get(k);
        cellInstTmp = repRowInst.getCell(j, cellTmp.getStartCol());
        cellInstTmp.setGroupSign(grpSign);
      }
    }
  }

  /**
   * 按分组级别依次把相邻值相同的分组单元格标记为同一组。
   *
   * @return 是否存在带分组信息的行
   */
  private boolean calcGroup() {
    ReportTemp repTemp = repContext.getRepTemp();
    List<ReportRowCol> rowList = repTemp.getRowList();

    boolean doGroup = false;
    for (int rowIndex = 0; rowIndex < rowList.size(); rowIndex++) {
      ReportRowCol repRow = rowList.get(rowIndex);
      ReportCell grpRepCell = null;
      ArrayList<ReportCell> grpedCellList = new ArrayList<ReportCell>();

      if (repRow.hasRowGroupInfo()) {
        doGroup = true;
        // Relies on calcRowList being index-aligned with the template row list.
        ReportRowInst repRowInst = calcRowList.get(rowIndex);
        int groupLevel = 0;
        // Levels are probed as "1", "2" and so on until one has no group cell, so a gap in the
        // level numbers ends the scan.
        while (true) {
          groupLevel++;
          String grpLevel = String.valueOf(groupLevel);
          grpRepCell = repRow.getGroupCellByLevel(grpLevel);
          if (grpRepCell == null) {
            break;
          } else {
            repRow.getGroupedCellByLevel(grpLevel, grpedCellList);

            int rowCnt = repRowInst.getEndRow() - repRowInst.getStartRow() + 1;
            Object currVal = null;
            Object preVal = null;
            ReportCellInst currCellInst = null;
            int grpCellColIndex = grpRepCell.getStartCol();
            int preRowIndex = 0;
            for (int i = 0; i < rowCnt; i++) {
              currCellInst = repRowInst.getCell(i, grpCellColIndex);
              currVal = currCellInst.getValue();
              if (i == 0) {
                preVal = currVal;
                preRowIndex = 0;
              }
              // This comparison treats two nulls as equal. For values A, A, B, the run at offsets
              // 0–1 is closed when i is 2.
              if (i > 0 && (currVal == null ? preVal != null : !currVal.equals(preVal))) { // 值变化，结束上一组
                setRepRowInstGrpInfo(repRowInst, preRowIndex, i - 1, groupLevel, grpRepCell, grpedCellList);
                preRowIndex = i;
                preVal = currVal;
              }
            }

            // Closes the last open run, which always reaches the final physical row.
            setRepRowInstGrpInfo(repRowInst, preRowIndex, rowCnt - 1, groupLevel, grpRepCell, grpedCellList);
          }
        }
      }
    }

    return doGroup;
  }

  /**
   * Runs after grouping. For each template cell that is an Excel formula, it marks every physical
   * instance of that cell as uncomputed, including the placeholder row written for an empty data
   * set.
   */
  private void reCalcRepCellExp() {
    ReportTemp repTemp = repContext.getRepTemp();

    int tempRowCnt = repTemp.getRowList().size();
    for (int i = 0; i < tempRowCnt; i++) {
      ReportRowCol repRowTmp = repTemp.getReportRow(i);
      ReportCell[] cellTmpArr = repRowTmp.getCellArr();

      for (int j = 0; cellTmpArr != null && j < cellTmpArr.length; j++) {
        ReportCell cellTmp = cellTmpArr[j];
        if (cellTmp != null) {
          Expression exp = cellTmp.getExp();
          if (exp != null && cellTmp.isXlsFormula()) {
            int colIndex = cellTmp.getStartCol();

            ReportRowInst rowInst = getReportRowInst(i);
            int rowInstCnt = rowInst.getEndRow() - rowInst.getStartRow() + 1;
            for (int k = 0; k < rowInstCnt; k++) {
              // Offsets run from 0 to the instance's row count minus 1.
              rowInst.getCell(k, colIndex).setCalcValue(false);
            }
          }
        }
      }
    }
  }

  public void calculate() {
    if (isCalc) {
      return;
    }

    List<ReportRowCol> rowList = repContext.getRepTemp().getRowList();

    // A running absolute row index across all template rows, which expanded rows advance by more
    // than one.
    int rowIndex = 0;
    for (int i = 0; i < rowList.size(); i++) {
      ReportRowCol reportRow = rowList.get(i);

      ReportRowInst rowInst = new ReportRowInst();
      rowInst.setRepRow(reportRow);
      rowInst.setStartRow(rowIndex);
      // The end row starts equal to the start row and is corrected after expansion.
      rowInst.setEndRow(rowIndex);

      // Appended before any of its cells are computed, so expressions in this row can already find
      // its first row through getRow.
      calcRowList.add(rowInst);

      String expandDataSetCode = reportRow.getExpandDataSetCode(repContext.getRepTemp());
      ReportCell[] cellArr = reportRow.getCellArr();
      if (expandDataSetCode != null) {
        // The data set is read from the context variable with the same code, and each next()
        // produces one physical row.
        DBTableObject tabObj = (DBTableObject) repContext.getVarValue(expandDataSetCode);
        if (tabObj.isEmpty() == false) { // 可以展开
          while (tabObj.next()) {
            rowInst.makeARow();
            calcReportRow(rowInst, rowIndex, cellArr);

            rowIndex++;
          }
          // For example, starting at row 3 with 4 records, rowIndex ends at 7, so the end row
          // becomes 6.
          rowInst.setEndRow(rowIndex - 1);
        } else {
          // An empty data set still takes one row index, filled with placeholder cells that hold
          // no computed value.
          rowInst.makeARow();
          for (int j = 0; j < cellArr.length; j++) {
            if (cellArr[j] == null) {
              rowInst.addCellInst(null);
            } else {
              ReportCellInst cellInst = new ReportCellInst(this, cellArr[j]); // 展开数据集为空时仍输出一行不计算值的单元格
              cellInst.setRow(rowIndex);
              cellInst.setCol(cellArr[j].getStartCol());
              rowInst.addCellInst(cellInst);
            }
          }

          rowIndex++;
        }
      } else {
        calcReportRow(rowInst, rowIndex, cellArr);

        rowIndex++;
      }
    }

    // Formula cells are only re-flagged when at least one template row carries group info.
    if (calcGroup()) {
      reCalcRepCellExp();
    }
    isCalc = true;
  }

  public String getHtmlString(String repId) {
    calculate();

    ReportTemp repTmp = repContext.getRepTemp();

    // The buffer size is estimated at 64 characters per template cell.
    StringBuffer sbf = new StringBuffer(repTmp.getRowList().size() * repTmp.getColList().size() * 64);
    repTmp.getTableStyleHtmlString(sbf, repId, repContext);

    // Rows are rendered in template order; each instance emits all of its physical rows.
    for (int i = 0; i < calcRowList.size(); i++) {
      ReportRowInst rowInt = calcRowList.get(i);

      rowInt.getHtmlString(sbf, repId);
    }
    sbf.append("</table>");

    return sbf.toString();
  }

  public void exportExcel(OutputStream xlsStream) throws IOException {
    calculate();

    ReportExportXlsContext repXlsContext = new ReportExportXlsContext(); // 导出Excel的执行环境
    // HSSF writes the binary .xls format.
    HSSFWorkbook workBook = new HSSFWorkbook();
    repXlsContext.setWorkBook(workBook);

    ReportTemp repTemp = repContext.getRepTemp();
    HSSFSheet sheet = repTemp.createHSSFSheet(workBook);
    repXlsContext.setSheet(sheet);

    repTemp.createHSSFTableStyle(repXlsContext);
    for (int i = 0; i < calcRowList.size(); i++) {
      ReportRowInst rowInt = calcRowList.get(i);

      rowInt.createHSSFRow(repXlsContext);
    }

    // The stream is written but not closed here.
    workBook.write(xlsStream);
  }

  public ReportInstContext getRepContext() {
    return repContext;
  }

	/**
	 * Takes a template row index, not an absolute report row.
	 */
	public ReportRowInst getReportRowInst(int rowTempId) {
    return calcRowList.get(rowTempId);
	}
}
