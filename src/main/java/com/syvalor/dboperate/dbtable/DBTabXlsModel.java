/*
 * Adapts one of two row sources, a DBTableObject or a JDBC ResultSet, into a column model for
 * spreadsheet export: field names, captions, source column indexes, widths or measured character
 * counts, and per-field replacement values. Setting one source through its setter clears the
 * other, and the row and cell methods branch on whether tabObj is set, otherwise using resultSet
 * and its cached metadata. Callers set the arrays or call autoCalcModelFromData, then
 * prepareExport, then loop over nextRow and read cells through getCurrRowColValue, getFieldString,
 * getFieldDouble or getFieldObject. The cursor lives in the source itself, so measuring column
 * widths scans every row and then calls reset to rewind.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.obj.ObjArrayOutputFilter;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.sql.RowSet;

public class DBTabXlsModel implements Serializable {
	private static final long serialVersionUID = 1L;

	//可由用户直接赋值
	private String sheetName;//工作表名称
	private String title;//工作表标题
	private String[] columnCaptionArr;//工作表列标题
	/**
	 * Filled by calcFieldCharCnt with the longest value seen in each exported column, capped at
	 * 50; it stays null for a plain ResultSet that is not a RowSet.
	 */
	int[] columnCharCntArr;//列字符数量，用户可不用设定，由<code>autoCalcModelFromData</code>方法
//	自动根据数据计算
	private int[] columnWidthArr;;//列宽
	private String[] columnFieldArr;// 要导出的字段名称，如果位数则自动从数据模型中获取
	private DBTableObject tabObj;
	private ResultSet resultSet;
	
	//字段替换信息
	Map<String, ReplaceData> fieldRepMap;

	// 如果为空，自动从数据模型中获取columnFieldArr
	int[] columnIndexArr;// columnFieldArr对应字段在模型中位置

	//根据字符串，查找到需要的对象
	private DBTableColumn tabCol;
	/**
	 * Cached from resultSet; null whenever the model reads from tabObj.
	 */
	private ResultSetMetaData rsmd;

	private int maxRecPerSheet = 60000;// 每个工作簿数据量最大数
	long maxNumInXls = 999999999999999L;// Excel里能处理的最大数字
	
	private boolean numAsStr=false;

	//blob字段按此字符集转为字符串，为空时直接按字符串读取
	protected String blobAsStringCharSet=null;

	/**
	 * Leaves both sources null, so calcFieldToIndex and autoCalcModelFromData throw "data is null"
	 * until setTabObj or setResultSet is called.
	 */
	public DBTabXlsModel() {
	}

	public DBTabXlsModel(DBTableObject tabObj) {
		this.tabObj = tabObj;
		this.tabCol = tabObj.getColInfor();
	}

	public DBTabXlsModel(ResultSet resultSet) {
		this.resultSet = resultSet;
		try {
			this.rsmd = resultSet.getMetaData();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates the map on first use; a second call with the same name replaces the first entry. For
	 * a ResultSet source, lookups use the upper-cased column label, so keys must be upper case to
	 * match.
	 */
	public void putFieldRepData(String fieldName,ReplaceData rd){
		if(fieldRepMap==null){
			fieldRepMap=new HashMap<String, ReplaceData>();
		}
		fieldRepMap.put(fieldName, rd);
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String[] getColumnCaptionArr() {
		return columnCaptionArr;
	}

	public void setColumnCaptionArr(String[] columnCaptionArr) {
		this.columnCaptionArr = columnCaptionArr;
	}

	public int[] getColumnWidthArr() {
		return columnWidthArr;
	}

	public void setColumnWidthArr(int[] columnWidthArr) {
		this.columnWidthArr = columnWidthArr;
	}

	public String[] getColumnFieldArr() {
		return columnFieldArr;
	}

	public void setColumnFieldArr(String[] columnFieldArr) {
		this.columnFieldArr = columnFieldArr;
	}

	public DBTableObject getTabObj() {
		return tabObj;
	}

	/**
	 * Switching to a table drops the result set and metadata so later reads take the table branch;
	 * columnIndexArr is not recomputed here.
	 */
	public void setTabObj(DBTableObject tabObj) {// 选择一个
		if (tabObj == null) {
			throw new IllegalArgumentException("tabObj is null");
		}
		this.tabObj = tabObj;
		this.tabCol = tabObj.getColInfor();
		this.resultSet = null;
		this.rsmd = null;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSet resultSet) {
		if (resultSet == null) {
			throw new IllegalArgumentException("resultSet is null");
		}
		this.resultSet = resultSet;
		this.tabObj = null;
		this.tabCol = null;
		try {
			this.rsmd = resultSet.getMetaData();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public int[] getColumnIndexArr() {
		return columnIndexArr;
	}

	// 根据模型数据填写columnCaptionArr、columnIndexArr、columnCharCntArr
	void prepareExport() {
		// Captions default to the same array as the field names; any supplied captions or widths
		// must match the field count exactly.
		if ((columnFieldArr == null) || (columnFieldArr.length == 0)) {
			throw new RuntimeException("export field is null");
		}
		if (columnCaptionArr == null) {
			columnCaptionArr = columnFieldArr;
		} else {
			if (columnFieldArr.length != columnCaptionArr.length) {
				throw new RuntimeException(
					"field array length is not equal field caption array");
			}
		}
		
		// Always rebuilds columnIndexArr from columnFieldArr, overwriting indexes set by
		// autoCalcModelFromData.
		calcFieldToIndex();
		
		if (columnWidthArr != null) {
			if (columnFieldArr.length != columnWidthArr.length) {
				throw new RuntimeException(
					"field array length is not equal column width array");
			}
		} else{
			// Counts are measured only when no widths were given and no earlier scan already
			// produced them.
			if(columnCharCntArr==null){
				calcFieldCharCnt();
			}
		}
	}
	
	/**
	 * Table indexes come from tabCol.indexOf; ResultSet indexes are 1-based JDBC positions of the
	 * first label matching case-insensitively. Example: field "name" against labels ID, NAME gives
	 * 2; an unmatched field throws.
	 */
	void calcFieldToIndex(){
		if (tabObj != null) {// 如果字段对应数据模型位置
			columnIndexArr = new int[columnFieldArr.length];
			for (int i = 0; i < columnFieldArr.length; i++) {
				columnIndexArr[i] = tabCol.indexOf(columnFieldArr[i]);
			}
		} else if (resultSet != null) {// 如果字段对应数据模型位置
			try {
				columnIndexArr = new int[columnFieldArr.length];
				int colCnt = rsmd.getColumnCount();
				for (int i = 0; i < columnFieldArr.length; i++) {
					boolean find = false;
					for (int j = 1; j <= colCnt; j++) {
						String fieldName = rsmd.getColumnLabel(j);
						if (fieldName.equalsIgnoreCase(columnFieldArr[i])) {
							find = true;
							columnIndexArr[i] = j;
							break;
						}
					}
					if (!find) {
						throw new RuntimeException("not found field:"
								+ columnFieldArr[i]);
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("data is null");
		}
	}

	/**
	 * SQLException from the result-set path is wrapped in RuntimeException.
	 */
	public void autoCalcModelFromData() {
		if (tabObj != null) {
			autoCalcModelFromTabObj();
		} else if (resultSet != null) {
			try {
				autoCalcModelFromResultSet();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("data is null");
		}
	}

	/**
	 * Both variants ignore their argument and test only whether the last column is named exactly
	 * PF__ROWID.
	 */
	protected boolean hasPFRowId(DBTableObject tabObject) {
		return tabCol.get(tabCol.size() - 1).equals("PF__ROWID");
	}

	protected boolean hasPFRowId(ResultSet resultSet) throws SQLException {
		return rsmd.getColumnLabel(rsmd.getColumnCount()).equals("PF__ROWID");
	}
	
	private void calcFieldCharCnt(){
		// A plain ResultSet is skipped, so its rows are read only once; table and RowSet sources
		// are scanned fully and then rewound.
		if ((resultSet != null)&&(!(resultSet instanceof RowSet))) {
			return;
		}
		columnCharCntArr = new int[columnIndexArr.length];
		while (nextRow()) {
			for(int j=0;j<columnIndexArr.length;j++){
				int fieldIndex=columnIndexArr[j];
				// String.valueOf turns a null cell into "null", which is measured as four
				// characters.
				String str = String.valueOf(getCurrRowColObject(fieldIndex));
				int len = CommonUtil.strLen_ZH(str);
				// Example: cell lengths 3, 80 and 12 yield 50, since every length is capped before
				// the maximum is taken.
				if (len > 50) {// 可能包含\n
					len = 50;
				}
				if (columnCharCntArr[j] < len) {
					columnCharCntArr[j] = len;
				}
			}
		} 
		reset();
	}

	/**
	 * Counts visible columns and drops one when the last column is a visible PF__ROWID. Example:
	 * five columns, four visible, last one PF__ROWID and visible, gives colSize 3; the colIndex <
	 * colSize guard then stops the ROWID from being copied.
	 */
	private void autoCalcModelFromTabObj() {
		int colCnt = tabCol.size();
		int colSize = 0;
		for (int i = 0; i < colCnt; i++) {
			if (tabCol.getVisible(i)) {
				colSize++;
			}
		}
		// 计算真正要输出的字段数量
		if (hasPFRowId(this.tabObj) && tabCol.getVisible(colCnt - 1)) {
			colSize--;
		}
		this.columnFieldArr = new String[colSize];
		this.columnCaptionArr = new String[colSize];
		this.columnIndexArr = new int[colSize];
		int colIndex = 0;

		for (int j = 0; j < colCnt; j++) {
			if (tabCol.getVisible(j)) {
				if (colIndex < colSize) {
					this.columnFieldArr[colIndex] = tabCol.get(j);
					this.columnCaptionArr[colIndex] = tabCol.getDisplayName(j);
					// Stores the tabCol position, which later reads pass back to tabObj.
					this.columnIndexArr[colIndex] = j;
					colIndex++;
				}
			}
		}
		
		calcFieldCharCnt();
	}

	/**
	 * Takes every column except a trailing PF__ROWID, using labels as both field names and
	 * captions and 1-based JDBC indexes.
	 */
	private void autoCalcModelFromResultSet() throws SQLException {
		// 计算真正要输出的字段数量
		int colCnt = rsmd.getColumnCount();
		int colSize = colCnt;
		if (hasPFRowId(resultSet)) {// 最后一个字段是PF__ROWID
			colSize--;
		}
		this.columnFieldArr = new String[colSize];
		this.columnCaptionArr = new String[colSize];
		this.columnIndexArr = new int[colSize];
		
		int colIndex = 0;
		for (int j = 1; j <= colCnt; j++) {
			if (colIndex < colSize) {
				this.columnFieldArr[colIndex] = rsmd.getColumnLabel(j);
				this.columnCaptionArr[colIndex] = columnFieldArr[colIndex];
						
				this.columnIndexArr[colIndex] = j;
				colIndex++;
			}
		}

		calcFieldCharCnt();
	}

	// 指定游标的操作封装
	void reset() {
		// The ResultSet branch relies on beforeFirst, which needs a scrollable cursor.
		if (tabObj != null) {
			tabObj.reset();
		} else {
			try {
				resultSet.beforeFirst();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	boolean nextRow() {
		// Keeps advancing while the table's output filter rejects the current row, so skipped rows
		// are never seen by callers; returns false at the end of data.
		if (tabObj != null) {
			ObjArrayOutputFilter<DBTableRow> filter = tabObj
					.getOutputFilter();
			boolean b;
			do {
				b = this.tabObj.next();
				if (!b) {
					return false;
				}
				if (filter == null) {
					break;
				}
			} while (!filter.filter(this.tabObj.getCurrRow()));
			return b;
		} else {
			try {
				return resultSet.next();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	ReplaceData getFieldRepData(int fieldIndex) {
		// A table column's own ReplaceData wins; fieldRepMap is consulted by the tabCol name only
		// when the column has none.
		if (tabObj != null) {
			ReplaceData rd = tabCol.getColumnInfo(fieldIndex).getRd();
			if ((rd == null) && (fieldRepMap != null)) {
				String fieldName = tabCol.get(fieldIndex);
				rd = fieldRepMap.get(fieldName);
			}
			return rd;
		} else if (fieldRepMap != null) {
			String fieldName;
			try {
				fieldName = rsmd.getColumnLabel(fieldIndex).toUpperCase();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			return fieldRepMap.get(fieldName);
		} else {
			return null;
		}
	}

	private Object getCurrRowColObject(int fieldIndex) {
		// With a replacement, a companion column named field + "$REP$" present in the current row
		// supplies the value; otherwise tabObj computes the replaced value.
		if (tabObj != null) {
			if (!tabObj.containsField(fieldIndex)) {
				return null;
			}
			ReplaceData rd = getFieldRepData(fieldIndex);
			if (rd == null) {
				return tabObj.getFieldObject(fieldIndex);
			}
			//按照替代进行的处理
			DBTableColumn tabCol = tabObj.getColInfor();
			String fieldName = tabObj.getColInfor().get(fieldIndex);
			fieldName += "$REP$";
			int index = tabCol.indexOfNoThrow(fieldName);
			if ((index != -1)&&(tabObj.getCurrRow().containsField(index))) {
				return tabObj.getCurrRow().getFieldValue(index);
			} else {//没有找到替换字段，取替换后的值
				return tabObj.getFieldReplaceValue(fieldIndex);
			}
		} else {
			ReplaceData rd = getFieldRepData(fieldIndex);
			try {
				if (rd == null) {
					return resultSet.getObject(fieldIndex);
				} else {
					// The raw value is read as a string and passed through the ReplaceData lookup.
					return rd.get(resultSet.getString(fieldIndex));
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	String getCurrRowColValue(int fieldIndex){
		//如果存在替换
		ReplaceData rd = getFieldRepData(fieldIndex);
		if (rd == null) {
			return getFieldString(fieldIndex);
		}
		//先查找替换字段，如果没有找到返回原值，然后再将原值进行替换
		if (tabObj != null) {
			if (!tabObj.containsField(fieldIndex)) {
				return null;
			}
			//按照替代进行的处理
			DBTableColumn tabCol = tabObj.getColInfor();
			String fieldName = tabObj.getColInfor().get(fieldIndex);
			fieldName += "$REP$";
			int index = tabCol.indexOfNoThrow(fieldName);
			if ((index != -1)&&(tabObj.getCurrRow().containsField(index))) {
				return tabObj.getCurrRow().getFieldValue(index);
			} else {//没有找到替换字段，取替换后的值
				return tabObj.getFieldReplaceValue(fieldIndex);
			}
		} else {
			return rd.get(getFieldString(fieldIndex));
		}
	}

	int getFieldType(int fieldIndex) {
		if (tabObj != null) {
			return tabCol.getType(fieldIndex);
		} else {
			try {
				return rsmd.getColumnType(fieldIndex);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	double getFieldDouble(int fieldIndex) {
		if (tabObj != null) {
			return tabObj.getFieldDouble(fieldIndex);
		} else {
			try {
				return resultSet.getDouble(fieldIndex);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	Object getFieldObject(int fieldIndex) {
		// Timestamp columns are read with getTimestamp so the result is a Timestamp whatever
		// getObject would return for that driver.
		if (tabObj != null) {
			return tabObj.getFieldObject(fieldIndex);
		} else {
			try {
				int type=getFieldType(fieldIndex);
				if(type==Types.TIMESTAMP){
					return resultSet.getTimestamp(fieldIndex);
				}
				return resultSet.getObject(fieldIndex);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Created on the first non-null timestamp and reused by later calls on this instance.
	 */
	private SimpleDateFormat sdf = null;

	String getFieldString(int fieldIndex) {
		if (tabObj != null) {
			// A field the current row lacks yields the null default passed here.
			return tabObj.getFieldDftValue_NotExist(fieldIndex,null);  
		} else {
			try {
				int type = getFieldType(fieldIndex);
				// Timestamps are formatted like 2020-01-31 08:05:09; a null timestamp stays null.
				if (type == Types.TIMESTAMP) {
					Timestamp ts = resultSet.getTimestamp(fieldIndex);
					if (ts != null) {
						if (sdf == null) {
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						}
						return sdf.format(ts);
					} else {
						return null;
					}
				} else if(type== Types.BLOB){
					//未指定字符集时直接按字符串读取
					if((blobAsStringCharSet==null)||("".equals(blobAsStringCharSet))){
						return resultSet.getString(fieldIndex);
					} else{
						try {
							Blob blob = resultSet.getBlob(fieldIndex);
							if (blob == null) {
								return null;
							}
							// Blob offsets start at 1, and the whole length is read in one call
							// after narrowing it to int.
							return new String(blob.getBytes(1L, (int) blob.length()), blobAsStringCharSet);
						} catch (Exception e) {
							// Any failure, including an unknown charset name, returns this marker
							// text for the cell instead of throwing.
							return "<BLOB> to String[" + blobAsStringCharSet + "] failed";
						}
					}
				} else {
					return resultSet.getString(fieldIndex);
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public int getMaxRecPerSheet() {
		return maxRecPerSheet;
	}

	/**
	 * Only stored here; the value is read back through getMaxRecPerSheet.
	 */
	public void setMaxRecPerSheet(int maxRecPerSheet) {
		this.maxRecPerSheet = maxRecPerSheet;
	}

	public boolean isNumAsStr() {
		return numAsStr;
	}

	public void setNumAsStr(boolean numAsStr) {
		this.numAsStr = numAsStr;
	}

	public long getMaxNumInXls() {
		return maxNumInXls;
	}

	public void setMaxNumInXls(long maxNumInXls) {
		this.maxNumInXls = maxNumInXls;
	}

	public String getBlobAsStringCharSet() {
		return blobAsStringCharSet;
	}

	/**
	 * Null or empty keeps the plain getString read for BLOB columns.
	 */
	public void setBlobAsStringCharSet(String blobAsStringCharSet) {
		this.blobAsStringCharSet = blobAsStringCharSet;
	}
}
