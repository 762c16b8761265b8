/*
 * Turns one non-expanding template row into RepRowData. It walks the report's column instances in
 * order, creating a computed cell instance for each template cell under a single column and for
 * the cells of each expand column. Each cell's output column is the column instance's start plus
 * the cell's offset inside the template area. The static calcuateRowData lets code holding a
 * RepExpandRowPath compute data for a template row along that path; row positions then come from
 * the path's root row instead of startIndex. HTML output is delegated to the row data.
 */
package com.syvalor.report.inst2;

import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportExpandArea;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportRowCol;

import java.util.ArrayList;

public class ReportSingleRowInst extends ReportGeneralRowInst
{
    /**
     * Created by calcuateRowData; getHtmlString needs it to exist.
     */
    protected RepRowData rowData;
    private ReportRowCol repRow;
    /**
     * Set only through the static calcuateRowData; null for instances created directly by
     * ReportInst.
     */
    private RepExpandRowPath expRowPath;
    
    public ReportSingleRowInst(ReportInst repInst,ReportRowCol repRow)
    {
        this.repInst=repInst;
        this.repRow=repRow;
    }
    
    /**
     * Used when the expand column has no data. Each template cell of the area is added once,
     * without calcuate, shifted by the area's offset. With the area starting at template column 2,
     * expCol.startIndex 5 and a cell at 3 with colLen 2, the cell gets columns 6..7.
     */
    protected void calcNoDataExpColInst(ReportExpandColInst expCol)
    {
        ReportExpandArea expArea=expCol.getExpandArea();
        int startIndex=expArea.getStartIndex();
        for(int j=startIndex;j<=expArea.getEndIndex();j++)
        {
            ReportCell rc=this.repRow.getCellArr()[j];
            if(rc!=null)
            {
                ReportCellInst cellInst=new ReportCellInst(this.repInst,rc);
                cellInst.setCol(expCol.startIndex+(rc.getStartCol()-startIndex));
                cellInst.setEndCol(cellInst.getCol()+rc.getColLen()-1);
                rowData.cellList.add(cellInst);
            }
        }
    }
    
    /**
     * The area's master cell, and cells whose top master is that cell, are added on every call.
     * Cells with no top master are added only when isStart is true. Cells with some other top
     * master produce nothing.
     */
    protected void onlyCalcExpandColInst(ReportExpandColInst expCol,ReportCell rc,boolean isStart)
    {
        ReportCell masterCell=expCol.getExpandArea().getMasterCell();
        
        if (rc != null)
        {
            if (rc == masterCell || rc.getTopMasterCell() == masterCell)
            {                
                ReportCellInst cellInst = new ReportCellInst(repInst, rc);
                cellInst.calcuate();
                cellInst.setCol(expCol.startIndex+ (rc.getStartCol() - expCol.getExpandArea().getStartIndex()));
                cellInst.setEndCol(cellInst.getCol() + rc.getColLen() - 1);
                
                rowData.cellList.add(cellInst);
            }
            else
            {                
                // cells without a top master are only emitted once, at the start of the expansion
                if (rc.getTopMasterCell() == null)
                {
                    if(isStart)
                    {
                        ReportCellInst cellInst = new ReportCellInst(repInst, rc);
                        cellInst.calcuate();
                        cellInst.setCol(expCol.startIndex+ (rc.getStartCol() - expCol.getExpandArea().getStartIndex()));
                       
                        ReportExpandArea expArea=expCol.getExpandArea();
                        
                        // A cell reaching the area's right edge is stretched to the expand
                        // instance's end. With the area at template 2..4, the instance at 5..13
                        // and the cell at 3..4, it spans 6..13.
                        if(rc.getEndCol()==expArea.getEndIndex())
                        {
                            cellInst.setEndCol(expCol.endIndex);
                            
                        }
                        else
                        {
                            cellInst.setEndCol(cellInst.getCol() + rc.getColLen() - 1);
                        }
                        rowData.cellList.add(cellInst);
                    }
                }
            }
        }
        
    }
    
    
    /**
     * For each repetition in oneColInstList, advances the data set, then walks the area's template
     * columns. Without child areas it visits every column. With children it visits the part before
     * the first child, each child, the gaps between children, and the tail after the last child.
     */
    protected void calcExpandColInst(ReportExpandColInst expCol,boolean isStart)
    {
       
        ReportExpandArea expArea=expCol.getExpandArea();
        if(expCol.isNoData()==false)
        {
            ReportExpandArea[] childExpArr=expArea.getChildExpArea();
            for(int loop=0;loop<expCol.oneColInstList.size();loop++)
            {
                ReportExpandColInst.ExpOneColInst oneCol=expCol.oneColInstList.get(loop);
                // The data set index is advanced before any cell of this repetition is calculated.
                oneCol.jumpDataSetIndex();
                
                if(childExpArr==null)
                {
                    for(int i=expArea.getStartIndex();i<=expArea.getEndIndex();i++)
                    {
                        ReportCell rc=this.repRow.getCellArr()[i];                        
                        // isStart holds only for the first repetition, so cells without a master
                        // are emitted once.
                        onlyCalcExpandColInst(expCol,rc,isStart&&loop==0);
                    }
                }
                else
                {
                                        
                    for(int i=expArea.getStartIndex();i<childExpArr[0].getStartIndex();i++)
                    {
                        ReportCell rc=this.repRow.getCellArr()[i];
                        onlyCalcExpandColInst(expCol,rc,isStart&&loop==0);
                    }
                    
                    for(int i=0;i<childExpArr.length;i++)
                    {
                        ReportExpandArea childExp=childExpArr[i];
                        
                        // The child area covers only rows getOtherStart..getOtherEnd. For a row
                        // outside that range, the child's columns are handled as ordinary cells of
                        // this area; otherwise the matching child instance of this repetition is
                        // recursed into.
                        if(this.repRow.getIndex()<childExp.getOtherStart()||this.repRow.getIndex()>childExp.getOtherEnd())
                        {
                            for(int j=childExp.getStartIndex();j<=childExp.getEndIndex();j++)
                            {
                                ReportCell rc=this.repRow.getCellArr()[j];                        
                                onlyCalcExpandColInst(expCol,rc,isStart&&loop==0);
                            }
                        }
                        else
                        {
                            calcExpandColInst(oneCol.getChildExpInstArr()[i],isStart&&loop==0);
                            
                        }
                        if(i>0)
                        {
                            
                            // The gap between the previous child and this one is added after this
                            // child's cells.
                            for(int j=childExpArr[i-1].getEndIndex()+1;j<childExp.getStartIndex();j++)
                            {
                                ReportCell rc=this.repRow.getCellArr()[j];
                                onlyCalcExpandColInst(expCol,rc,isStart&&loop==0);
                            }
                        }
                    }
                    
                    // Columns after the last child, up to the area's end.
                    for(int i=childExpArr[childExpArr.length-1].getEndIndex()+1;i<=expArea.getEndIndex();i++)
                    {
                        ReportCell rc=this.repRow.getCellArr()[i];
                        onlyCalcExpandColInst(expCol,rc,isStart&&loop==0);
                    }
                }
            }
        }
        else
        {
            calcNoDataExpColInst(expCol);
        }
    }
    
    /**
     * Builds a temporary instance bound to the path and returns only its computed row data.
     */
    static RepRowData calcuateRowData(ReportInst repInst,ReportRowCol repRow,RepExpandRowPath path)
    {
        ReportSingleRowInst singleRowTmp=new ReportSingleRowInst(repInst,repRow);
        singleRowTmp.expRowPath=path;
        singleRowTmp.calcuateRowData();
        return singleRowTmp.rowData;
    }
    
    
    @Override
    public void calculate()
    {
        
    }
    
    protected void calcExpRowIndex(ReportCell rc,ReportCellInst cellInst)
    {
        // Only cells with no left master that are the path root's master cell get a row range;
        // other cells keep their default row.
        ReportCell rowMasterCell=rc.getLeftMasterCell();
        if(rowMasterCell==null)
        {
            ReportExpandRowInst.ExpOneRowInst rootRow =this.expRowPath.getRootNode();
            if(rootRow.getMasterCell()==rc)
            {                
               int start=rootRow.getCalcRowIndex(rc);
               cellInst.setRow(start);
               cellInst.setEndRow(start+rootRow.getEndIndex());
            }
        }
    }
    
    @Override
    public void calcuateRowData()
    {
        // Uses startIndex, so this must run after calcStartEndIndex; ReportInst.calculate ensures
        // this by calling calcRowData after calcRowList.
        rowData=new RepRowData(repRow,startIndex);
        ArrayList<ReportGeneralColInst> colInstList=repInst.getColInstList();
        for(int i=0;i<colInstList.size();i++)
        {
            ReportGeneralColInst colInst=colInstList.get(i);
            if(colInst instanceof ReportSingleColInst)
            {
                ReportSingleColInst singleCol=(ReportSingleColInst)colInst;
                // A single column's template index selects the cell of this row. With startIndex 7
                // and colLen 2, the cell spans columns 7..8.
                ReportCell rc=this.repRow.getCellArr()[singleCol.repCol.getIndex()];
                if(rc!=null)
                {
                    ReportCellInst cellInst=new ReportCellInst(this.repInst,rc);
                    cellInst.calcuate();
                    cellInst.setCol(colInst.startIndex);
                    cellInst.setEndCol(colInst.startIndex+rc.getColLen()-1);
                    if(this.expRowPath!=null)
                    {
                        calcExpRowIndex(rc,cellInst);
                    }
                    else
                    {
                        cellInst.setRow(startIndex);
                        // Without a path the cell starts at this row's output index, e.g. 3 with
                        // rowLen 2 gives rows 3..4.
                        cellInst.setEndRow(startIndex+rc.getRowLen()-1);
                    }
                    rowData.cellList.add(cellInst); 
                }
            }
            else if(colInst instanceof ReportExpandColInst)
            {
                ReportExpandColInst expCol=(ReportExpandColInst)colInst;
                // Top-level call, so cells without a master are emitted for the first repetition.
                calcExpandColInst(expCol,true);
            }
            
        }
        
    }
    @Override
    public int getTempStartIndex()
    {
        // A single row's template start and end are both its own index.
        return repRow.getIndex();
    }
    @Override
    public void calcLenIndex()
    {
        // A non-expanding row always occupies one output row.
        this.lenIndex=1;
        
    }
    @Override
    public void calcStartEndIndex(int startIndex)
    {
        this.startIndex=startIndex;
        this.endIndex=this.startIndex+this.lenIndex-1;
        
    }
    @Override
    public void getHtmlString(StringBuffer sbf, String repId)
    {
        this.rowData.getHtmlString(sbf, repId);
        
    }
    @Override
    public void createHSSFRow(ReportExportXlsContext repXlsContext)
    {
        
    }
    @Override
    public int getTempEndIndex()
    {
        return this.repRow.getIndex();
    }
}
