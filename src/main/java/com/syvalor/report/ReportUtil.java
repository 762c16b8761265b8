/*
 * Static helpers for the report code. They convert between twentieths of a point, pixels and 1/256
 * character widths, escape text for HTML, encode bytes as hex, and look up HSSF sheets and header
 * rows. getCellValue supplies the text that findColArr and findSheet compare case-insensitively
 * against expected column names, and findDataSetInExp walks an expression tree against a
 * template's data sets.
 */
package com.syvalor.report;

import com.syvalor.exp.ComplexExpression;
import com.syvalor.exp.Expression;
import com.syvalor.exp.VarExp;
import com.syvalor.exp.oper.Operator;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

/**
 * 
 * 报表操作包的工具集合类
 *
 */
public class ReportUtil {

	/**
	 * 20分之一点 转像素
	 * 
	 * @param pt
	 * @return
	 */
	public static int pt_20ToPx(int pt){
		// 1440 twentieths make one inch and one inch is 96 px, so 300 becomes 20 px; the result is
		// rounded.
		return (int)Math.round(pt * 96.0 / 1440.0);
	}
	
	/**
	 * 像素转20分之一点
	 * @param px
	 * @return
	 */
	public static int pxToPt_20(int px){
		// The inverse of pt_20ToPx: 20 px times 72 points times 20, divided by 96, gives 300.
		return (int)Math.round(px * 72.0 * 20 / 96.0);
	}
	
	
	/**
	 * 字符宽度转像素宽度(字符宽度,默认字体)
	 * @param chWidth
	 * @return
	 */
	public static int charWidth_256ToPx(int chWidth){
		// 256 units make one character, taken as 7 px, so 2560 becomes 70 px.
		return (int)Math.round(chWidth * 7.0 / 256.0);
	}
	
	/**
	 * 像素转字符宽度(字符宽度,默认字体)
	 * @param px
	 * @return
	 */
	public static int pxToCharWidth_256(int px){
		// The inverse of charWidth_256ToPx: 70 px gives 2560.
		return (int)Math.round(px * 256.0 / 7.0);
	}
	
	/**
	 * 为网页显示，而进行普通字符的转换
	 * @param str
	 * @return
	 */
	public static String toHtmlStr(String str){
		// Null passes through unchanged. Ampersands are replaced first so that the & of entities
		// added by later steps is not escaped again; for example "a<b c" becomes "a&lt;b&nbsp;c".
		if (str != null){
			if (str.indexOf("&") != -1){
				str = str.replaceAll("&", "&amp;");
			}
			if (str.indexOf(" ") != -1){
				str = str.replaceAll(" ", "&nbsp;");
			}
			if (str.indexOf("<") != -1){
				str = str.replaceAll("<", "&lt;");
			}
			if (str.indexOf(">") != -1){
				str = str.replaceAll(">", "&gt;");
			}
			if (str.indexOf("\n") != -1){
				str = str.replaceAll("\\n", "<br>");
			}
		}
		return str;
	}
	
	public static String byteArrToHex(byte ob[]){
        char Digit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };  
        char out[] = new char[ob.length * 2];  
        // Each byte becomes two uppercase hex digits, high nibble first. The 0x0F masks drop the
        // sign bits carried in by the int promotion, so byte -85 (0xAB) gives "AB".
        for (int i = 0; i < ob.length; i++) {  
                byte ib = ob[i];  
                out[i * 2] = Digit[(ib >>> 4) & 0X0F];  
                out[i * 2 + 1] = Digit[ib & 0X0F];  
        }  
        return new String(out);
	}
	
	/**
	 * findColArr 中用来返回cell中String类型的值
	 * @param cell
	 * @return
	 */
	public static String getCellValue(HSSFCell cell){
		if (cell == null) return null;
		CellType cellType = cell.getCellTypeEnum();
		switch(cellType){
		// Numbers print with up to ten decimals and no trailing zeros, so 3.0 gives "3" and 0.125
		// gives "0.125". Formula cells return their formula text, not a computed value.
		case NUMERIC:
			DecimalFormat df = new DecimalFormat("0.##########");
			return df.format(cell.getNumericCellValue());
		case STRING:
			return cell.getStringCellValue();
		case FORMULA:
			return cell.getCellFormula();
		case BLANK:
			return "";
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		case ERROR:
			return "error";
		}
		return "unknow cell type:" + cellType;
	}
	
	/**
	 * 为{@link ReportUtil#findSheet(HSSFWorkbook, String, String[])}方法查找到HSSFSheet后,调用此方法作标题翻译
	 * @param row
	 * @param colNameArr
	 * @return
	 */
	public static int[] findColArr(HSSFRow row, String colNameArr[][]){
		// For each name in colNameArr[i][0], the row is scanned from column i to the end and then
		// from 0 up to i. There is no early exit, so the last match wins, and a match before
		// column i takes priority over one at or after it; -1 means not found. With names ID and
		// NAME and a header row of NAME, ID, the result is [1, 0].
		int intArr[] = new int[colNameArr.length];
		boolean b;
		for (int i = 0; i < colNameArr.length; i++){
			String colName = colNameArr[i][0];
			b = false;
			for (int j = i; j < row.getLastCellNum(); j++){
				HSSFCell cell = row.getCell(j);
				if (cell != null && colName.equalsIgnoreCase(getCellValue(cell))){
					intArr[i] = j;
					b = true;
				}
			}
			for (int j = 0; j < i; j++){
				HSSFCell cell = row.getCell(j);
				if (cell != null && colName.equalsIgnoreCase(getCellValue(cell))){
					intArr[i] = j;
					b = true;
				}
			}
			if (!b){
				intArr[i] = -1;
			}
		}
		return intArr;
	}
	
	/**
	 * 在整个Excel中查找指定的页签(从第二个页签开始)
	 * @param wb HSSF类型的Excel对像
	 * @param sheetName 指定找页签名称
	 * @param colNameArr 要查找的Sheet中列名称
	 * @return
	 */
	public static HSSFSheet findSheet(HSSFWorkbook wb, String sheetName, String[] colNameArr){
		HSSFSheet sheetTmp, sheet;
		// The search starts at sheet index 1, so the first sheet is never returned. A name match
		// with a null colNameArr returns at once. Otherwise row 0 must hold colNameArr in its
		// leading columns, in order and case-insensitively, or the search moves on to later
		// sheets.
		for (int i = 1; i < wb.getNumberOfSheets(); i++){
			sheetTmp = wb.getSheetAt(i);
			if (sheetName.equalsIgnoreCase(sheetTmp.getSheetName())){
				if (colNameArr == null) return sheetTmp;
				sheet = sheetTmp;
				HSSFRow row = sheet.getRow(0);
				if (row != null){
					boolean b = true;
					for (int j = 0; j < colNameArr.length; j++){
						HSSFCell cell = row.getCell(j);
						if (cell != null && colNameArr[j].equalsIgnoreCase(getCellValue(cell))){
						}else{
							b = false;
							break;
						}
					}
					if (b) return sheet;
				}
			}
		}
		return null;
	}
	
	/**
	 * 递归查找表达式中引用的数据集名称,未找到返回空值
	 * 
	 * @param exp
	 * @return
	 */
	public static String findDataSetInExp(Expression exp, ReportTemp repTemp){
		// Depth-first. A VarExp naming a data set that repTemp knows is returned at once.
		// Otherwise the operands of an Operator, or the parts of a ComplexExpression, are searched
		// in order and the first name found is returned, or null when there is none.
		if (exp instanceof VarExp){
			VarExp varExp = (VarExp)exp;
			String varName = varExp.getVarName();
			if (repTemp.findDataSet(varName) != null){
				return varName;
			}
		}
		List<Expression> expList = null;
		if (exp instanceof Operator){
			Operator operExp = (Operator)exp;
			expList = operExp.getOperExpList();
		}else if (exp instanceof ComplexExpression){
			expList = ((ComplexExpression)exp).getExpList();
		}
		if (expList != null){
			for (int i = 0; i < expList.size(); i++){
				String code = findDataSetInExp(expList.get(i), repTemp);
				if (code != null) return code;
			}
			return null;
		}else{
			return null;
		}
	}
}
