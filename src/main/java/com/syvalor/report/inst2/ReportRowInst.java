/*
 * Holds the cell instances of one template row that may be repeated into several output rows.
 * rowList keeps one cell list per output row, and cellList is the list currently being filled.
 * getHtmlString and createHSSFRow walk these lists, emitting one tr or sheet row per entry, with
 * sheet rows at startRow, startRow+1 and so on. Each cell instance is paired with the template
 * cell at the same position. When there are no lists, both methods still emit one empty row so the
 * row keeps its place.
 */
package com.syvalor.report.inst2;

import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportRowCol;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

public class ReportRowInst implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Each inner list is one output row; getCell's rowOffset indexes into it.
     */
    private ArrayList<ArrayList<ReportCellInst>> rowList=new ArrayList<ArrayList<ReportCellInst>>();
    /**
     * Null until makeARow or the first addCellInst creates it.
     */
    private ArrayList<ReportCellInst> cellList ;
    private ReportRowCol repRow;
    private int startRow;
    private int endRow;
    public ReportRowCol getRepRow()
    {
        return repRow;
    }

    public void setRepRow(ReportRowCol repRow)
    {
        this.repRow = repRow;
    }

    public int getStartRow()
    {
        return startRow;
    }
    
    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }

    public int getEndRow()
    {
        return endRow;
    }

    public void setEndRow(int endRow)
    {
        this.endRow = endRow;
    }

    /**
     * Starts a new output row; later addCellInst calls go into it.
     */
    public void makeARow()
    {
        this.cellList=new ArrayList<ReportCellInst>();
        this.rowList.add(cellList);
    }
    
    public void addCellInst(ReportCellInst cellInst)
    {
        // The first row is created lazily, so cells can be added without calling makeARow first.
        if(this.cellList==null)
        {
            this.cellList=new ArrayList<ReportCellInst>();
            this.rowList.add(cellList);
        }
        this.cellList.add(cellInst);
    }
    
    /**
     * rowOffset picks the output row, and col is matched against each cell instance's output
     * column, not its list position. Returns null when nothing matches or there are no rows. A
     * rowOffset past the row count throws IndexOutOfBoundsException from ArrayList.get.
     */
    public ReportCellInst getCell(int rowOffset,int col)
    {
        if(this.rowList.size()>0)
        {
            ArrayList<ReportCellInst> cellListTmp=rowList.get(rowOffset);
            for(int i=0;i<cellListTmp.size();i++)
            {
                ReportCellInst cellInst=cellListTmp.get(i);
                if(cellInst.getCol()==col)
                {
                    return cellInst;
                }
            }
        }
        else
        {
            return null;
        }
        return null;
        
    }
    
    public void getHtmlString(StringBuffer sbf,String repId)
    {
        ReportCell[] cellArr=repRow.getCellArr();
        int rowCnt=rowList.size();
        if(rowCnt>0)
        {
            for(int i=0;i<rowCnt;i++)
            {
                repRow.getStartTrHtmlStr(sbf);
                ArrayList<ReportCellInst> cellListTmp=rowList.get(i);
                // Cells are paired by position: instance j is written only if template cell j is
                // non-null and j is within this row's list. With a template of length 3 whose
                // entry 1 is null, instances 0 and 2 are written.
                if(cellArr!=null)
                {

                    for(int j=0;j<cellArr.length;j++)
                    {
                        ReportCell repCell=cellArr[j];
                        if(repCell!=null)
                        {
                            ReportCellInst cellInst=null;
                            if(j<cellListTmp.size())
                            {
                                cellInst=cellListTmp.get(j);    
                            }
                            if(cellInst!=null)
                            {
                                cellInst.getHtmlString(sbf, repId);
                            }
                        }
                    }

                }
                else
                {
                    repRow.logNullCellsRow();
                }
                sbf.append("\r\n</tr>");
            }
        }
        else
        {
            // With no data rows, an empty tr still keeps this row in the table.
            repRow.getStartTrHtmlStr(sbf);
            sbf.append("\r\n</tr>");
        }
    }
    
    public ArrayList<ArrayList<ReportCellInst>> getRowList()
    {
        return rowList;
    }
    
        
    public void createHSSFRow(ReportExportXlsContext repXlsContext)
    {
        HSSFSheet sheet=repXlsContext.getSheet();
        ReportCell[] cellArr=repRow.getCellArr();
        int rowCnt=rowList.size();
        if(rowCnt>0)
        {
            for(int i=0;i<rowCnt;i++)
            {
                // Output row i of this instance lands on sheet row startRow + i.
                int rowIndex=startRow+i;
                HSSFRow hssfRow=ReportCell.getOrCreateRow(sheet, rowIndex);                
                // POI's setHeight takes a short in twentieths of a point, hence the cast.
                hssfRow.setHeight((short)this.repRow.getWidthHeight());
                if(this.repRow.isHide())
                {
                    // Hidden template rows are kept in the sheet but collapsed to zero height.
                    hssfRow.setZeroHeight(true);
                }
                ArrayList<ReportCellInst> cellListTmp=rowList.get(i);
                if(cellArr!=null)
                {
                    for(int j=0;j<cellArr.length;j++)
                    {
                        ReportCell repCell=cellArr[j];
                        if(repCell!=null)
                        {
                            ReportCellInst cellInst=null;
                            if(j<cellListTmp.size())
                            {
                                cellInst=cellListTmp.get(j);    
                            }
                            if(cellInst!=null)
                            {
                                cellInst.createHSSFCell(repXlsContext,hssfRow);
                            }
                        }
                    }
                }
                else
                {
                    repRow.logNullCellsRow();
                }                
            }
        }
        else
        {
            // With no data rows, the sheet row is still created with its height and hidden flag.
            HSSFRow hssfRow=ReportCell.getOrCreateRow(sheet, startRow);                
            hssfRow.setHeight((short)this.repRow.getWidthHeight());
            if(this.repRow.isHide())
            {
                hssfRow.setZeroHeight(true);
            }
        }
    }
}
