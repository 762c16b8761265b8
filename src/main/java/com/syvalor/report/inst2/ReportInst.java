/*
 * Builds one computed instance of a report template and renders it. The constructor stores this
 * instance in the context under CONTEXT_VAR, evaluates the expanded parameters, and sizes the row
 * and column instance lists from the template. calculate() runs once: it lays out the column
 * instances, then the row instances, then fills each row's data, which reads the column layout.
 * getHtmlString and exportExcel both call calculate and then walk the row instances in order,
 * producing either an HTML table or an HSSF workbook. Layout is consecutive, so each instance
 * starts one past the end of the instance before it.
 */
package com.syvalor.report.inst2;

import com.syvalor.report.ReportDataSet;
import com.syvalor.report.ReportExpandArea;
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

public class ReportInst
{
    /**
     * Key under which the constructor stores this instance among the context's variables.
     */
    public static final String CONTEXT_VAR="_rep";
    ReportInstContext repContext;
    private ArrayList<ReportGeneralRowInst> rowInstList;
    private ArrayList<ReportGeneralColInst> colInstList;
    public ReportInst(ReportInstContext repContext)
    {
        this.repContext=repContext;     
        // Registering happens before calcExpedParameter, so the instance is already reachable
        // through the context while parameters are evaluated.
        this.repContext.setVarValue(CONTEXT_VAR,this);
        repContext.calcExpedParameter();        
        // Initial capacities are the template counts; expansion can add more entries and the lists
        // grow as needed.
        rowInstList=new ArrayList<ReportGeneralRowInst>(this.repContext.getRepTemp().getRowList().size());
        colInstList=new ArrayList<ReportGeneralColInst>(this.repContext.getRepTemp().getColList().size());
    }
    
    
    
    public Object getParam(String paramCode)
    {
        return repContext.getParameterValue(paramCode);
    }
    
    /**
     * Returns a new Calendar set to the current time on each call.
     */
    public Calendar getSysCalendar()
    {
        return Calendar.getInstance();
    }
   
    
    /**
     * Linear search for the row instance whose startIndex..endIndex range contains row. For
     * instances spanning 0..0, 1..4 and 5..5, row 3 returns the second one. It returns null if no
     * range matches, including before calculate has run.
     */
    public ReportGeneralRowInst getRow(int row)
    {
        for(int i=0;i<rowInstList.size();i++)
        {
            ReportGeneralRowInst rowInst=rowInstList.get(i);
            if(rowInst.getStartIndex()<=row&&rowInst.getEndIndex()>=row)
            {
                return rowInst;
            }
        }
        return null;
    }
    
    public Object getCellVal(int row,int col)
    {
        return null;
    }

    public Object getFirstValueBySql(String sql)
    {
        // The SQL text is turned into a ReportSql and evaluated against this report's context.
        ReportSql repSql=ReportSql.getInstance(sql);        
        return repSql.getFirstValue(repContext);
    }
    
    public Object getFirstValueByDataSet(String dataSetCode)
    {
        ReportDataSet repDataSet=repContext.getRepTemp().findDataSet(dataSetCode);
        return repDataSet.getFirstValueByDataSet(repContext);
    }
    
    /**
     * Guards calculate so that the layout and data passes run at most once per instance.
     */
    private boolean isCalc=false;
    
    /**
     * A column inside an expand area turns the whole area into one ReportExpandColInst, and the
     * loop jumps past the area's end. Every other column becomes one ReportSingleColInst.
     */
    protected void calcColList()
    {
        List<ReportRowCol> colList=repContext.getRepTemp().getColList();
        for(int i=0;i<colList.size();)
        {
            ReportRowCol reportCol=colList.get(i);
            ReportGeneralColInst colInst=null;
            if(reportCol.getInExpand()==ReportRowCol.INEXPAND_YES)
            {               
                ReportExpandArea expArea=reportCol.getColExpandArea();
                ReportExpandColInst expColInst=new ReportExpandColInst(this,expArea);
                expColInst.calculate();
                colInst=expColInst;
                // skip the columns covered by the expand area
                i=expArea.getEndIndex()+1;
            }
            else
            {
                ReportSingleColInst singleColInst=new ReportSingleColInst(this,reportCol);
                singleColInst.calculate();
                colInst=singleColInst;
                i++;
            }
            colInstList.add(colInst);
        }
        // Second pass assigns output positions. Take a single column at template 0, an expand area
        // whose instance has length 6, and a single column at template 4. They get 0..0, 1..6 and
        // 7..7.
        int startIndex=0;
        for(int i=0;i<this.colInstList.size();i++)
        {
            ReportGeneralColInst colInst=colInstList.get(i);            
            if(i==0)
            {                
                startIndex=colInst.getTempStartIndex();
            }
            else
            {
                ReportGeneralColInst preColInst=colInstList.get(i-1);
                startIndex=preColInst.getEndIndex()+1;
            }
            // Length must be set before calcStartEndIndex, because the end index is derived as
            // start + length - 1.
            colInst.calcLenIndex();
            colInst.calcStartEndIndex(startIndex);
        }
    }
    
    /**
     * Mirrors calcColList, turning template rows into single and expand row instances.
     */
    protected void calcRowList()
    {
        List<ReportRowCol> rowList=repContext.getRepTemp().getRowList();
        for(int i=0;i<rowList.size();)
        {
            ReportRowCol reportRow=rowList.get(i);
            ReportGeneralRowInst rowInst=null;
            if(reportRow.getInExpand()==ReportRowCol.INEXPAND_YES)
            {               
                ReportExpandArea expArea=reportRow.getRowExpandArea();
                ReportExpandRowInst expRowInst=new ReportExpandRowInst(this,expArea);
                expRowInst.calculate();
                rowInst=expRowInst;
                // skip the rows covered by the expand area
                i=expArea.getEndIndex()+1;
            }
            else
            {
                ReportSingleRowInst singleRowInst=new ReportSingleRowInst(this,reportRow);
                singleRowInst.calculate();
                rowInst=singleRowInst;
                i++;
            }
            rowInstList.add(rowInst);
        }
        int startIndex=0;
        // Same chaining as for columns. These ranges are what getRow searches.
        for(int i=0;i<this.rowInstList.size();i++)
        {
            ReportGeneralRowInst rowInst=rowInstList.get(i);            
            if(i==0)
            {                
                startIndex=rowInst.getTempStartIndex();
            }
            else
            {
                ReportGeneralRowInst preRowInst=rowInstList.get(i-1);
                startIndex=preRowInst.getEndIndex()+1;
            }
            rowInst.calcLenIndex();
            rowInst.calcStartEndIndex(startIndex);
        }
    }
    
    /**
     * Must run after both layouts, because single-row data reads each column instance's
     * startIndex.
     */
    protected void calcRowData()
    {
        for(int i=0;i<rowInstList.size();i++)
        {
            ReportGeneralRowInst rowInst=rowInstList.get(i);
            rowInst.calcuateRowData();
        }
    }
    
    
    /**
     * The order is required: calcRowData depends on the column list built by calcColList and on
     * the row positions set by calcRowList. isCalc is set only after all three steps have run.
     */
    public void calculate()
    {
        if(isCalc)
        {
            return;
        }
        calcColList();
        calcRowList();
        calcRowData();
        isCalc=true;
    }
    
    public String getHtmlString(String repId)
    {
        calculate();
        ReportTemp repTmp=repContext.getRepTemp();
        // The initial buffer size is a guess of 64 chars per template cell; a 10x5 template starts
        // at 3200.
        StringBuffer sbf=new StringBuffer(repTmp.getRowList().size()*repTmp.getColList().size()*64);
        // The template writes the opening table markup and styles; this method writes only the
        // closing tag.
        repTmp.getTableStyleHtmlString(sbf, repId, repContext);
        for(int i=0;i<rowInstList.size();i++)
        {
            ReportGeneralRowInst rowInt=rowInstList.get(i);
            rowInt.getHtmlString(sbf, repId);
        }
        sbf.append("</table>");
        return sbf.toString();
    }
    
    /**
     * Builds a fresh workbook with one sheet from the template, applies table styles, lets each
     * row instance create its sheet rows, then writes the workbook to the stream. The stream is
     * not closed here.
     */
    public void exportExcel(OutputStream xlsStream) throws IOException
    {
        calculate();
        ReportExportXlsContext repXlsContext=new ReportExportXlsContext();
        HSSFWorkbook workBook=new HSSFWorkbook();
        repXlsContext.setWorkBook(workBook);
        ReportTemp repTemp=repContext.getRepTemp();
        HSSFSheet sheet=repTemp.createHSSFSheet(workBook);
        repXlsContext.setSheet(sheet);
        repTemp.createHSSFTableStyle(repXlsContext);
        for(int i=0;i<rowInstList.size();i++)
        {
            ReportGeneralRowInst rowInt=rowInstList.get(i);
            rowInt.createHSSFRow(repXlsContext);

        }
        workBook.write(xlsStream);
    }
     
    public ReportInstContext getRepContext()
    {
        return repContext;
    }
    
    public ReportRowInst getReportRowInst(int rowTempId)
    {
        return null;
    }
    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<ReportGeneralRowInst> getRowInstList()
    {
        return rowInstList;
    }
    /**
     * ReportSingleRowInst.calcuateRowData reads this list to place cells at each column instance's
     * startIndex.
     */
    public ArrayList<ReportGeneralColInst> getColInstList()
    {
        return colInstList;
    }
}
