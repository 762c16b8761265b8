/*
 * Holds one report data set (a code, a name and an SQL text) and moves it between three forms. It
 * is written as XML by toXmlString and read back by fetchInfoByNode. It is also stored as rows of
 * an HSSF sheet named DATASET with CODE, NAME and SQL columns. Finally, it is turned into a lazily
 * built ReportSql that runs the query. That ReportSql is created from the sql field on the first
 * call to generateDataSet or getFirstValueByDataSet and then kept, so later setSql calls do not
 * rebuild it. replaceData2Json is a standalone helper that renders a ReplaceData as a JSON array
 * of key/value pairs.
 */
package com.syvalor.report;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.exp.ExpContext;
import com.syvalor.json.JsonUtil;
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

public class ReportDataSet implements Serializable{
	private static final long serialVersionUID = 1L;
	private String dataSetCode;
	private String dataSetName;
	private String sql;
	/**
	 * Volatile so that the double-checked creation in checkRepSql hands other threads a fully
	 * built ReportSql.
	 */
	private volatile ReportSql repSql;

	public String getDataSetCode() {
		return dataSetCode;
	}

	public void setDataSetCode(String dataSetCode) {
		this.dataSetCode = dataSetCode;
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	
	/**
	 * Double-checked locking: the unlocked null test keeps the common path free of locking, and
	 * the second test inside the lock stops two threads that both saw null from each building an
	 * instance.
	 */
	private void checkRepSql(){
		if(repSql == null){
			synchronized(this){
				if(repSql == null){
					repSql = ReportSql.getInstance(sql);
				}
			}
		}
	}
	/**
	 * Delegates to the cached ReportSql, passing the expression context that supplies values to
	 * the query.
	 */
	public DBTableObject generateDataSet(ExpContext repContext){
		checkRepSql();
		return repSql.generateDataSet(repContext);
	}
	public Object getFirstValueByDataSet(ExpContext repContext){
		checkRepSql();
		return repSql.getFirstValue(repContext);
	}
	/**
	 * Output shape: keys a and b with values 1 and 2 append [["a","1"],["b","2"]]. Every key and
	 * value goes through String.valueOf before quoting, so each entry is a pair of JSON strings.
	 * An empty ReplaceData yields [].
	 */
	public static void replaceData2Json(StringBuffer sbf,ReplaceData replaceData ){
		sbf.append("[");
		for(int i=0;i<replaceData.size();i++){
			if(i >0){
				sbf.append(",");
			}
			sbf.append("[").append(JsonUtil.quoteAsJson(String.valueOf(replaceData.getKey(i)))).append(",").append(JsonUtil.quoteAsJson(String.valueOf(replaceData.get(i)))).append("]");
		}
		sbf.append("]");
	}

	/**
	 * Writes a dataSet element with CRLF line ends. Code and name are XML-escaped, while sql goes
	 * into a CDATA section so its quotes and angle brackets stay as written. fetchInfoByNode reads
	 * this same shape back.
	 */
	public void toXmlString(StringBuffer sbf){
		sbf.append("<dataSet>\r\n");
		sbf.append("<code>").append(XmlUtil.encodeString(dataSetCode)).append("</code>\r\n");
		sbf.append("<name>").append(XmlUtil.encodeString(dataSetName)).append("</name>\r\n");
		sbf.append("<sql><![CDATA[").append(sql).append("]]></sql>\r\n");
		sbf.append("</dataSet>\r\n");
	}
	/**
	 * Only element children count, so whitespace text and comments are skipped. Any element other
	 * than code, name or sql aborts with a RuntimeException, and a missing child leaves its field
	 * unchanged.
	 */
	public void fetchInfoByNode(Node dataSetNode){
		NodeList nodeList = dataSetNode.getChildNodes();
		for(int i=0;i<nodeList.getLength();i++){
			Node nodeTmp = nodeList.item(i);
			if(nodeTmp.getNodeType()!=Node.ELEMENT_NODE){
				continue;
			}
			Element node = (Element)nodeTmp;
			String nodeName = node.getNodeName();
			if(nodeName.equals("code")){
				dataSetCode = XmlUtil.getElementText(node);
			}else if(nodeName.equals("name")){
				dataSetName = XmlUtil.getElementText(node);
			}else if(nodeName.equals("sql")){
				sql = XmlUtil.getElementText(node);
			}else{
				throw new RuntimeException("unsupported nodeName:"+nodeName);
			}
		}
	}
	/**
	 * Creates the DATASET sheet with the header in row 0. writeDataToHSSFRow fills later rows in
	 * the same column order.
	 */
	public static HSSFSheet createDataSetSheet(ReportExportXlsContext repXlsContext) {
		HSSFSheet sheet = repXlsContext.getWorkBook().createSheet("DATASET");
		HSSFRow row = sheet.createRow(0);
		String[] colNameArr = new String[]{"CODE","NAME","SQL"};
		for(int i=0;i<colNameArr.length;i++){
			row.createCell(i).setCellValue(colNameArr[i]);
		}
		return sheet;
	}

	public void writeDataToHSSFRow(HSSFRow row) {
		row.createCell(0).setCellValue(getDataSetCode());
		row.createCell(1).setCellValue(getDataSetName());
		row.createCell(2).setCellValue(getSql());
	}

	/**
	 * Returns null when findSheet finds no matching sheet. Otherwise it returns a list with one
	 * data set per non-null row after the header row 0.
	 */
	public static ArrayList<ReportDataSet> getInstListFromWorkbook(HSSFWorkbook wb) {
		String[] colNameArr = new String[]{"CODE","NAME","SQL"};
		HSSFSheet sheet = ReportUtil.findSheet(wb, "DATASET", colNameArr);
		ArrayList<ReportDataSet> dataSetList = null;
		if(sheet != null){
			dataSetList = new ArrayList<ReportDataSet>();
			int maxRowIndex = sheet.getLastRowNum() ;
			// getLastRowNum gives 0 both for a header-only sheet and for a sheet with no rows, so
			// the physical row count is used instead. For a header-only sheet that gives 0 and the
			// loop body never runs.
			if(maxRowIndex == 0){
				maxRowIndex = sheet.getPhysicalNumberOfRows() - 1;
			}
			for(int i=1;i<=maxRowIndex;i++){
				HSSFRow  row = sheet.getRow(i);
				if(row == null){
					continue;
				}
				ReportDataSet rds = new ReportDataSet();
				for(int j=0;j<colNameArr.length;j++){
					HSSFCell cell = row.getCell(j);
					// A missing cell becomes an empty string rather than null.
					String tmp = "" ;
					if(cell !=null){
						tmp = cell.getStringCellValue();
					}
					switch(j){
					case 0://CODE
						rds.setDataSetCode(tmp);
						break;
					case 1://NAME
						rds.setDataSetName(tmp);
						break;
					case 2:
						rds.setSql(tmp);
						break;
					}
				}
				dataSetList.add(rds);
			}
			return dataSetList;
		}
		return dataSetList;
	}
}
