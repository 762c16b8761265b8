/*
 * Holds the physical rows produced from one template row, as a list of cell lists, along with the
 * absolute start and end rows they occupy. makeARow begins a new physical row, and addCellInst
 * appends to the current one, creating the first row if none has been started. The HTML and Excel
 * renderers walk the physical rows and pair each list position with the same index in the template
 * cell array. The HTML renderer emits tr elements, and the Excel renderer emits sheet rows at
 * startRow plus the row offset.
 */
package com.syvalor.report.inst;

import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportRowCol;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * 报表实例行（实际报表行）：报表行实例化生成
 *
 *
 */
public class ReportRowInst implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The outer list holds physical rows; each inner list is indexed like the template cell array,
   * with nulls included.
   */
  private ArrayList<ArrayList<ReportCellInst>> rowList = new ArrayList<>();
  /**
   * The row currently receiving cells.
   */
  private ArrayList<ReportCellInst> cellList; // 可能需要展开
  private ReportRowCol repRow; // 以ReportRow对象为基础展开、扩展

  private int startRow; // 第一个展开行
  private int endRow; // 最后一个展开行

  public ReportRowCol getRepRow() {
    return repRow;
  }

  public void setRepRow(ReportRowCol repRow) {
    this.repRow = repRow;
  }

  public int getStartRow() {
    return startRow;
  }

  public void setStartRow(int startRow) {
    this.startRow = startRow;
  }

  public int getEndRow() {
    return endRow;
  }

  public void setEndRow(int endRow) {
    this.endRow = endRow;
  }

  /**
   * Starts a new current row; earlier rows stay in rowList.
   */
  public void makeARow() {
    cellList = new ArrayList<ReportCellInst>();
    rowList.add(cellList);
  }

  public void addCellInst(ReportCellInst cellInst) {
    // Non-expanded rows add cells without calling makeARow, so the first add creates their only
    // row.
    if (cellList == null) {
      cellList = new ArrayList<ReportCellInst>();
      rowList.add(cellList);
    }

    cellList.add(cellInst);
  }

  /**
   * rowOffset is relative to startRow, not absolute. Returns null when there are no rows or no
   * cell has the column. An offset outside the list makes ArrayList.get throw
   * IndexOutOfBoundsException.
   */
  public ReportCellInst getCell(int rowOffset, int col) {

    if (rowList.size() > 0) {
      ArrayList<ReportCellInst> cellListTmp = rowList.get(rowOffset);

      for (int i = 0; i < cellListTmp.size(); i++) {
        ReportCellInst cellInst = cellListTmp.get(i);
        if (cellInst != null && cellInst.getCol() == col) {
          return cellInst;
        }
      }

      return null;
    } else
      return null;
  }

  public void getHtmlString(StringBuffer sbf, String repId) {
    ReportCell[] cellArr = repRow.getCellArr();

    int rowCnt = rowList.size();
    // When there are no physical rows, an empty tr is still written so the row keeps its place.
    if(rowCnt > 0) {
      for (int i = 0; i < rowCnt; i++) {
        repRow.getStartTrHtmlStr(sbf);

        ArrayList<ReportCellInst> cellListTmp = rowList.get(i);
        if (cellArr != null) {
          for (int j = 0; j < cellArr.length; j++) {
            ReportCell repCell = cellArr[j];
            if (repCell != null) {
              ReportCellInst cellInst = null;
              // Guards against a cell list that is shorter than the template array.
              if (j < cellListTmp.size()) {
                cellInst = cellListTmp.get(j);
              }

              if (cellInst != null) {
                cellInst.getHtmlString(sbf, repId);
              }
            }
          }
        } else {
          repRow.logNullCellsRow();
        }

        sbf.append("\r\n</tr>");
      }
    } else {
      repRow.getStartTrHtmlStr(sbf);
      sbf.append("\r\n</tr>");
    }
  }

  public ArrayList<ArrayList<ReportCellInst>> getRowList() {
    return rowList;
  }

  /**
   * 将本实例行的各展开行写入Excel工作表。
   *
   * @param repXlsContext
   */
  public void createHSSFRow(ReportExportXlsContext repXlsContext) {
    HSSFSheet sheet = repXlsContext.getSheet();
    ReportCell[] cellArr = repRow.getCellArr();

    int rowCnt = rowList.size();
    if(rowCnt > 0) {
      for (int i = 0; i < rowCnt; i++) {
        // The absolute sheet row is the instance start plus the offset.
        int rowIndex = startRow + i;
        HSSFRow hssfRow = ReportCell.getOrCreateRow(sheet, rowIndex);
        hssfRow.setHeight((short) repRow.getWidthHeight());

        if (repRow.isHide()) { // 非常简单的隐藏行处理
          // The row is hidden by giving it zero height; it still exists in the sheet.
          hssfRow.setZeroHeight(true);
        }

        ArrayList<ReportCellInst> cellListTmp = rowList.get(i);
        if (cellArr != null) {
          for (int j = 0; j < cellArr.length; j++) {
            ReportCell repCell = cellArr[j];
            if (repCell != null) {
              ReportCellInst cellInst = null;
              if (j < cellListTmp.size()) {
                cellInst = cellListTmp.get(j);
              }

              if (cellInst != null) {
                cellInst.createHSSFCell(repXlsContext, hssfRow);
              }
            }
          }
        } else {
          repRow.logNullCellsRow();
        }
      }
    } else {
      // Without physical rows, a sized empty row is still created at startRow.
      HSSFRow hssfRow = ReportCell.getOrCreateRow(sheet, startRow);
      hssfRow.setHeight((short) repRow.getWidthHeight());
      if (repRow.isHide()) {
        hssfRow.setZeroHeight(true);
      }
    }
  }
}
