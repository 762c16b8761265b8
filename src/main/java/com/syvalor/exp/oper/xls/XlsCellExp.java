/*
 * Base type for spreadsheet-style cell references such as "B3" or "A1:C2". It converts between
 * letter-digit names and zero-based row and column indexes, and it parses reference text into an
 * instance of a class that can be swapped. That class is loaded through the context class loader.
 * Subclasses supply getResultImpl, and the firstCellIndex and secondCellIndex fields hold the
 * parsed positions they read.
 */
package com.syvalor.exp.oper.xls;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.util.regex.Pattern;

public abstract class XlsCellExp extends Expression {

	private static final long serialVersionUID = 1L;

	protected String cellName; // like A1 or A1:B1
	protected String instCellName;

	/**
	 * Holds the zero-based row in element 0 and column in element 1, filled by cellName2Index.
	 */
	protected int[] firstCellIndex = new int[2];

	/**
	 * Allocated only by parseExp for range text, so a non-null value is what marks a range.
	 */
	protected int[] secondCellIndex;

	public boolean isRange(){
		if(secondCellIndex != null){
			return true;
		}
		return false;
	}

	/**
	 * Uses bijective base 26, where a zero remainder stands for 'Z'. For index 27, n=28 gives 'B'
	 * and then n=1 gives 'A', so the result is "AB". Index 25 gives "Z".
	 */
	public static String colIndex2XlsCol(int index){
		String s = "";

		int n = index + 1;
		while (n > 0) {
			int m = n % 26;
			if (m == 0) {
				m = 26;
			}

			s = (char) (64 + m) + s;
			n = (n - m) / 26;
		}

		return s;
	}

	public static int rowIndex2XlsRow(int index){
		return index + 1;
	}

	public static String cellIndex2XlsCell(int rowIndex, int colIndex){
		return colIndex2XlsCol(colIndex) + rowIndex2XlsRow(rowIndex);
	}



	/**
	 * Splits the name at its first digit. The trailing digits are the one-based row, and the
	 * leading letters are the column. A name with no digit throws.
	 */
	public static void cellName2Index(String cellName, int[] cellIndex) {
		String rowStr = null;
		String colStr = null;

		for(int i = 0; i < cellName.length(); i++){
			char ch = cellName.charAt(i);
			if (ch >= 48 && ch <= 57) { // numbers:0-9
				rowStr = cellName.substring(i);
				colStr = cellName.substring(0, i);
				break;
			}
		}

		if(rowStr == null ){
			throw new RuntimeException("unsupported cellName:" + cellName);
		}

		cellIndex[0] = Integer.parseInt(rowStr) - 1;
		cellIndex[1] = 0;

		int colLen = colStr.length();
		for (int i = 0; i < colLen; i++) {
			char ch = colStr.charAt(i);

			if (i != colLen - 1) {
				// Leading letters are weighted by powers of 26 with a one-based value, and the
				// last letter is zero-based. "AB12" gives row 11 and column 26*1+1=27.
				cellIndex[1] += (int) Math.pow(26, colLen - 1 - i) * (ch - 65 + 1);
			} else {
				cellIndex[1] += (ch - 65);// A->0
			}
		}
	}

	/**
	 * Accepts one or two uppercase letters followed by digits. A range must match this on both
	 * sides of its colon.
	 */
	static Pattern xlsCellPattern = Pattern.compile("^[A-Z]{1,2}\\d+$");

	public static boolean isXlsCellStr(String cellStr){
		int index = cellStr.indexOf(':');

		if(index == -1){
			return xlsCellPattern.matcher(cellStr).matches();
		}
		String firstCellStr = cellStr.substring(0, index);
		String secondCellStr = cellStr.substring(index + 1);

		if(xlsCellPattern.matcher(firstCellStr).matches() && xlsCellPattern.matcher(secondCellStr).matches()){
			return true;
		}

		return false;

	}


	private static String xlsCellClsName;
	private static volatile Class<?> xlsCellCls;

	/**
	 * Loads the implementation class once, using double-checked locking on a volatile field. The
	 * default is DefaultXlsCellExp. Every call returns a new instance built with the no-argument
	 * constructor.
	 */
	protected static XlsCellExp getInstance() {
		if (xlsCellCls == null) {
			synchronized (XlsCellExp.class) {
				if (xlsCellCls == null) {
					if (xlsCellClsName == null) {
						xlsCellClsName = "com.syvalor.exp.oper.xls.DefaultXlsCellExp";
					}

					try {
						xlsCellCls = Thread.currentThread()
								.getContextClassLoader()
								.loadClass(xlsCellClsName);
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}

		try {
			return (XlsCellExp) xlsCellCls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("instance XlsCellExp error:", e);
		}
	}

	/**
	 * Text containing a colon becomes a range with both corners parsed. Otherwise only
	 * firstCellIndex is set, and isRange stays false.
	 */
	public static XlsCellExp parseExp(String cellStr){
		XlsCellExp cellExp = getInstance();
		cellExp.cellName = cellStr;

		int index = cellStr.indexOf(':');

		if(index == -1){
			cellName2Index(cellStr, cellExp.firstCellIndex);
		}else{
			cellExp.secondCellIndex = new int[2];

			String firstCellStr = cellStr.substring(0, index);
			String secondCellStr = cellStr.substring(index + 1);

			cellName2Index(firstCellStr, cellExp.firstCellIndex);
			cellName2Index(secondCellStr, cellExp.secondCellIndex);
		}

		return cellExp;
	}

	@Override
	protected Object getResultImpl(ExpContext context) {
		throw new UnsupportedOperationException();
	}



	/**
	 * A name set through setInstCellName takes precedence over the parsed text.
	 */
	@Override
	public void toString(StringBuffer sbf){
		if(instCellName == null){
			sbf.append(cellName);
		}else{
			sbf.append(instCellName);
		}
	}

	public int[] getFirstCellIndex() {
		return firstCellIndex;
	}

	public int[] getSecondCellIndex() {
		return secondCellIndex;
	}

	public void setInstCellName(String instCellName) {
		this.instCellName = instCellName;
	}

	public static String getXlsCellClsName() {
		return XlsCellExp.xlsCellClsName;
	}


	/**
	 * Loads the class before storing the name, so an unknown name throws and leaves the stored
	 * name unchanged. It also replaces the cached class that getInstance uses.
	 */
	public static synchronized void setXlsCellClsName(String xlsCellClsName) {
		if(xlsCellClsName == null || "".equals(xlsCellClsName)){
			throw new IllegalArgumentException("xlsCellClsName is null or blank");
		}
		try {
			xlsCellCls = Thread.currentThread().getContextClassLoader()
					.loadClass(xlsCellClsName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		XlsCellExp.xlsCellClsName = xlsCellClsName;
	}

	public static void main(String[] args) {
		System.err.println(colIndex2XlsCol(0));
		System.err.println(colIndex2XlsCol(26));
		System.err.println(colIndex2XlsCol(27));
		System.err.println(colIndex2XlsCol(52));
		String colRow = "AAA36";
		int[] rowCol = new int[2];
		XlsCellExp.cellName2Index(colRow, rowCol);
		System.out.println(rowCol[0] + ":" + rowCol[1]);
	}
}
