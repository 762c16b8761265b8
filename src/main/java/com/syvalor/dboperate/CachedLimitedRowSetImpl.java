/*
 * Caches a JDBC result set in memory like CachedRowSetImpl, but fails with RowSetLimitedException
 * once more rows arrive than the shared limitRows setting allows. populate and populateRows build
 * fresh metadata through RowSetWrapper, then read each row column by column, turning LOB, struct,
 * SQLData and array values into their serial forms, and append the rows to the superclass's
 * private row vector. That vector, the row count and the warning chain are private to
 * CachedRowSetImpl. A static block therefore resolves them by reflection once, and each instance
 * lazily caches the vector and warning objects before writing through them.
 */
package com.syvalor.dboperate;

import com.sun.rowset.CachedRowSetImpl;
import com.sun.rowset.internal.Row;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;
import com.syvalor.util.CommonUtil;

import java.lang.reflect.Field;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetWarning;
import javax.sql.rowset.serial.SerialArray;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.serial.SerialStruct;

/**
 * 在com.sun.rowset.CachedRowSetImpl基础上增加读取行数的限制参数,
 * 超过限制行数时抛出RowSetLimitedException
 */
@SuppressWarnings("unchecked")
public class CachedLimitedRowSetImpl extends CachedRowSetImpl {
	private static final long serialVersionUID = 1L;
	/**
	 * Reflective handles on CachedRowSetImpl's private numRows, rvh and rowsetWarning fields,
	 * resolved once in the static block and shared by all instances.
	 */
	private static Field numRowsField = null;
	private static Field rvhField = null;
	private static Field rowsetWarningField = null;
	/**
	 * Shared by every instance in the JVM; zero or below turns the row limit off, because both
	 * populate methods test limitRows > 0 first.
	 */
	private static int limitRows = 50000;
	/**
	 * Cached reference to the superclass row vector, filled on first use by checkRvhVar; new rows
	 * are appended to it directly.
	 */
	private Vector<Object> rvhDuplicate;
	/**
	 * Cached superclass warning object, filled by checkRowsetWarningVar only when a max-rows
	 * warning has to be chained.
	 */
	private RowSetWarning rowsetWarningDuplicate;

	static {
		// 通过反射访问父类的私有字段
		Class<?> $cls = CachedRowSetImpl.class;
		// A missing field makes the static initializer throw, so the class cannot load and no
		// instance can be created.
		try {
			numRowsField = $cls.getDeclaredField("numRows");
			rvhField = $cls.getDeclaredField("rvh");
			rowsetWarningField = $cls.getDeclaredField("rowsetWarning");
		} catch (Exception $exp) {
			throw new RuntimeException($exp);
		}
		// Each field is passed to CommonUtil.chkAndSetFieldAccess here, before any instance calls
		// get or set on it.
		CommonUtil.chkAndSetFieldAccess(numRowsField);
		CommonUtil.chkAndSetFieldAccess(rvhField);
		CommonUtil.chkAndSetFieldAccess(rowsetWarningField);
	}

	public CachedLimitedRowSetImpl() throws SQLException {
		super();
	}

	public CachedLimitedRowSetImpl(Hashtable<?, ?> $env) throws SQLException {
		super((Hashtable) $env);
	}

	/**
	 * Reads a column using the type recorded in the row set's own metadata, so it must run after
	 * setMetaData. TIMESTAMP columns go through getTimestamp and everything else through
	 * getObject; it is used only when no type map is set.
	 */
	private Object getFieldValue(ResultSet $resultset, int $fieldIndex)
			throws SQLException {
		final int $fieldType = getMetaData().getColumnType($fieldIndex);
		switch ($fieldType) {
			case Types.TIMESTAMP:
				return $resultset.getTimestamp($fieldIndex);
			default:
				return $resultset.getObject($fieldIndex);
		}
	}

	@Override
	public void populate(ResultSet $resultset) throws SQLException {
		Map $sqlMap = getTypeMap();
		if ($resultset == null) {
			throw new SQLException("resultset is null");
		} else {
			RowSetMetaDataImpl RowSetMD = new RowSetMetaDataImpl();
			RowSetWrapper.initMetaData(RowSetMD, $resultset.getMetaData());
			setMetaData(RowSetMD);
			int $numCols = RowSetMD.getColumnCount();
			// Rows past getMaxRows are still stored and only add a warning, while crossing
			// limitRows throws.
			int $maxRows = getMaxRows();
			int $numRows = 0;
			checkRvhVar();
			while ($resultset.next()) {
				// The check runs before the row is built. With limitRows 50000, a result of
				// exactly 50000 rows succeeds, and the exception comes when next() yields row
				// 50001 while $numRows is 50000.
				if (limitRows > 0 && $numRows >= limitRows) {
					RowSetLimitedException $exp = 
						new RowSetLimitedException("fetch rows exceeded limited row setting:" + limitRows);
					$exp.setLimitedCnt(limitRows);
					throw  $exp;
				}
				Row row = new Row($numCols);
				// With maxRows 10, rows 11 and later each chain another RowSetWarning; a maxRows
				// of 0 skips this.
				if (($numRows >= $maxRows) && ($maxRows > 0)) {
					checkRowsetWarningVar();
					rowsetWarningDuplicate.setNextWarning(new RowSetWarning("Populating rows " + "setting has exceeded max row setting"));
				}
				for (int $i = 1; $i <= $numCols; ++$i) {
					Object $obj = null;
					// Without a type map the column goes through getFieldValue; with one,
					// user-defined types are mapped by getObject(int, Map).
					if ($sqlMap == null) {
						$obj = getFieldValue($resultset, $i);
					} else {
						$obj = $resultset.getObject($i, $sqlMap);
					}
					// Driver LOB, struct and array objects are replaced by serial objects built
					// from them, so the cached row holds serializable values rather than
					// result-set-bound ones.
					if ($obj instanceof Struct) {
						$obj = new SerialStruct((Struct) $obj, $sqlMap);
					} else if ($obj instanceof SQLData) {
						$obj = new SerialStruct((SQLData) $obj, $sqlMap);
					} else if ($obj instanceof Blob) {
						$obj = new SerialBlob((Blob) $obj);
					} else if ($obj instanceof Clob) {
						$obj = new SerialClob((Clob) $obj);
					} else if ($obj instanceof Array) {
						$obj = new SerialArray((Array) $obj, $sqlMap);
					}
					row.initColumnObject($i, $obj);
				}
				++$numRows;
				rvhDuplicate.add(row);
			}
			// The count from this call's loop is written into the superclass field by reflection
			// so size() reports the new rows; listeners are then told the contents changed.
			setNumRows($numRows);
			notifyRowSetChanged();
		}
	}

	/**
	 * Same steps as populate, but stops once $rowCnt rows are collected. The limitRows check still
	 * applies: with $rowCnt 100 and limitRows 50, the call throws when the 51st row is read.
	 */
	public void populateRows(ResultSet $resultset, int $rowCnt) throws SQLException {
		Map $sqlMap = getTypeMap();
		if ($resultset == null) {
			throw new SQLException("resultset is null");
		} else {
			RowSetMetaDataImpl RowSetMD = new RowSetMetaDataImpl();
			RowSetWrapper.initMetaData(RowSetMD, $resultset.getMetaData());
			setMetaData(RowSetMD);
			int $numCols = RowSetMD.getColumnCount();
			int $maxRows = getMaxRows();
			int $numRows = 0;
			checkRvhVar();
			while ($resultset.next() && $numRows < $rowCnt) {
				if (limitRows > 0 && $numRows >= limitRows) {
					RowSetLimitedException $exp = 
						new RowSetLimitedException("fetch rows exceeded limited row setting:" + limitRows);
					$exp.setLimitedCnt(limitRows);
					throw  $exp;
				}
				Row row = new Row($numCols);
				if (($numRows >= $maxRows) && ($maxRows > 0)) {
					checkRowsetWarningVar();
					rowsetWarningDuplicate.setNextWarning(new RowSetWarning("Populating rows " + "setting has exceeded max row setting"));
				}
				for (int $i = 1; $i <= $numCols; ++$i) {
					Object $obj = null;
					if ($sqlMap == null) {
						$obj = getFieldValue($resultset, $i);
					} else {
						$obj = $resultset.getObject($i, $sqlMap);
					}
					if ($obj instanceof Struct) {
						$obj = new SerialStruct((Struct) $obj, $sqlMap);
					} else if ($obj instanceof SQLData) {
						$obj = new SerialStruct((SQLData) $obj, $sqlMap);
					} else if ($obj instanceof Blob) {
						$obj = new SerialBlob((Blob) $obj);
					} else if ($obj instanceof Clob) {
						$obj = new SerialClob((Clob) $obj);
					} else if ($obj instanceof Array) {
						$obj = new SerialArray((Array) $obj, $sqlMap);
					}
					row.initColumnObject($i, $obj);
				}
				++$numRows;
				rvhDuplicate.add(row);
			}
			setNumRows($numRows);
			notifyRowSetChanged();
		}
	}

	/**
	 * Fetches the superclass warning object once per instance; any reflection failure surfaces as
	 * a RuntimeException.
	 */
	private void checkRowsetWarningVar() {
		if (rowsetWarningDuplicate == null) {
			try {
				rowsetWarningDuplicate = 
					(RowSetWarning) rowsetWarningField.get(this);
			} catch (Exception $exp) {
				throw new RuntimeException($exp);
			}
		}
	}

	/**
	 * Fetches the superclass row vector once per instance. Both populate methods call it before
	 * their loop, so rvhDuplicate is set when rows are added.
	 */
	private void checkRvhVar() {
		if (rvhDuplicate == null) {
			try {
				rvhDuplicate = 
						(Vector)rvhField.get(this);
			} catch (Exception $exp) {
				throw new RuntimeException($exp);
			}
		}
	}

	/**
	 * Boxes the count and stores it in the superclass's private numRows field; a reflection
	 * failure becomes a RuntimeException.
	 */
	private void setNumRows(int $numRows) {
		try {
			numRowsField.set(this, new Integer($numRows));
		} catch (Exception $exp) {
			throw new RuntimeException($exp);
		}
	}


	public static int getLimitRows() {
		return limitRows;
	}

	/**
	 * The field is static, so this changes the limit for every instance; the populate loops read
	 * it again on each row.
	 */
	public static void setLimitRows(int $limitRows) {
		limitRows = $limitRows;
	}

	/**
	 * Timing harness that runs the same query ten times. Each pass populates first a plain
	 * CachedRowSetImpl and then this class, printing each row count and elapsed milliseconds to
	 * standard error.
	 */
	public static void main(String[] args) throws Exception {
		DBConnectFactory $factory = new DBConnectFactory();
		$factory.testSetup();
		Connection conn = $factory.getConnection();
		try {
			Statement st = conn.createStatement();
			String $sql = 
				"SELECT *" + 
				" FROM USERID.T_RSXX_YGJBXX" +
				" FETCH FIRST 50 ROWS ONLY";
			long $time1;
			long $time2;
			for (int $i = 0; $i < 10; ++$i) {
				ResultSet rs = st.executeQuery($sql);
				$time1 = System.currentTimeMillis();
				com.sun.rowset.CachedRowSetImpl $rowSet = 
					new com.sun.rowset.CachedRowSetImpl();
				$rowSet.populate(rs);
				$time2 = System.currentTimeMillis();
				System.err.println($rowSet.size() + ";spend:" + ($time2 - $time1));
				rs = st.executeQuery($sql);
				$time1 = System.currentTimeMillis();
				CachedLimitedRowSetImpl $limitedRowSet = 
					new CachedLimitedRowSetImpl();
				$limitedRowSet.populate(rs);
				$time2 = System.currentTimeMillis();
				System.err.println($limitedRowSet.size() + ";spend:" + ($time2 - $time1));
				System.err.println("----------------------------");
			}

		} finally {
			conn.close();
		}
	}
}
