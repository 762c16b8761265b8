/*
 * A template column that does not expand: it occupies exactly one output column, placed wherever
 * the layout pass starts it.
 */
package com.syvalor.report.inst2;

import com.syvalor.report.ReportRowCol;

public class ReportSingleColInst extends ReportGeneralColInst
{
    protected ReportRowCol repCol;
    public ReportSingleColInst(ReportInst repInst,ReportRowCol repCol)
    {
        this.repInst=repInst;
        this.repCol=repCol;
    }
    @Override
    public void calculate()
    {
    }
    @Override
    public int getTempStartIndex()
    {
        return repCol.getIndex();
    }
    @Override
    public void calcLenIndex()
    {
        this.lenIndex=1;
        
    }
    @Override
    public void calcStartEndIndex(int startIndex)
    {
        this.startIndex=startIndex;
        // With lenIndex 1, the end always equals the start, e.g. 4..4.
        this.endIndex=this.startIndex+this.lenIndex-1;
        
    }
}
