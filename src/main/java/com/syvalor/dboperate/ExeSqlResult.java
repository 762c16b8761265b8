/*
 * Holds the outcome of one executed statement: the statement object and its execution cost, with
 * an update subclass carrying two int arrays and a query subclass carrying fetch cost, record
 * count and fetched value. toString(Writer) is the formatting hook. The base writes the statement
 * followed by ";\n", and each subclass calls it first and then appends its own fields. Any
 * IOException from the Writer is rethrown as DBException.
 */
package com.syvalor.dboperate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public abstract class ExeSqlResult {
	protected Object sql;
	protected int exeCost = 0;

	public int getExeCost() {
		return exeCost;
	}

	public void setExeCost(int exeCost) {
		this.exeCost = exeCost;
	}

	public Object getSql() {
		return sql;
	}

	public void setSql(Object sql) {
		this.sql = sql;
	}

	// 打印数据库语句
	@Override
	public String toString() {
		StringWriter sbf = new StringWriter(256);
		this.toString(sbf);
		return sbf.toString();
	}

	/**
	 * Writes nothing when sql is null, so subclass output then starts directly with "cost:".
	 */
	public void toString(Writer sbf) {
		if (sql != null) {
			try {
				sbf.append(String.valueOf(sql)).append(";\n");
			} catch (IOException e) {
				throw new DBException(e);
			}
		}
	}

	public static class UpdSqlResult extends ExeSqlResult {
		protected int[] editCntArr;
		protected int[] updCostArr;

		public int[] getEditCntArr() {
			return editCntArr;
		}

		public UpdSqlResult() {

		}

		public UpdSqlResult(int exeCost, int[] editCntArr, int[] updCostArr) {
			this.exeCost = exeCost;
			this.editCntArr = editCntArr;
			this.updCostArr = updCostArr;
		}

		public void setEditCntArr(int[] editCntArr) {
			this.editCntArr = editCntArr;
		}

		public int[] getUpdCostArr() {
			return updCostArr;
		}

		public void setUpdCostArr(int[] updCostArr) {
			this.updCostArr = updCostArr;
		}

		@Override
		public void toString(Writer sbf) {
			super.toString(sbf);
			try {
				sbf.append("cost:").append(String.valueOf(exeCost));
				if (editCntArr != null) {
					sbf.append(";DML row count:");
					// Values are comma separated, with a newline after every tenth comma; with 12
					// entries, the 11th value starts a new line.
					for (int i = 0; i < editCntArr.length; ++i) {
						if (i > 0) {
							sbf.append(',');
							if (i % 10 == 0) {
								sbf.append("\n");
							}
						}
						sbf.append(String.valueOf(editCntArr[i]));
						// updCostArr is read with the same index, so when present it must be at
						// least as long as editCntArr.
						if (updCostArr != null) {
							sbf.append("(cost:").append(
									String.valueOf(updCostArr[i])).append(")");
						}
					}
				}
			} catch (IOException e) {
				throw new DBException(e);
			}
		}
	}

	public static class QuerySqlResult extends ExeSqlResult {
		/**
		 * -1 marks a value not set; toString omits either field while it is negative.
		 */
		protected int fetchCost = -1;
		protected int fetchRecCnt = -1;
		protected Object fetchValue;

		public QuerySqlResult() {
		}

		public QuerySqlResult(int exeCost, int fetchCost, int fetchRecCnt) {
			this.exeCost = exeCost;
			this.fetchCost = fetchCost;
			this.fetchRecCnt = fetchRecCnt;
		}

		public int getFetchCost() {
			return fetchCost;
		}

		public void setFetchCost(int fetchCost) {
			this.fetchCost = fetchCost;
		}

		public int getFetchRecCnt() {
			return fetchRecCnt;
		}

		public void setFetchRecCnt(int fetchRecCnt) {
			this.fetchRecCnt = fetchRecCnt;
		}

		@Override
		public void toString(Writer sbf) {
			super.toString(sbf);
			try {
				sbf.append("cost:").append(String.valueOf(exeCost));
				if (fetchCost >= 0) {
					sbf.append(";fetch data cost:").append(
							String.valueOf(fetchCost));
				}
				if (fetchRecCnt >= 0) {
					sbf.append(";fetch rec cnt:").append(
							String.valueOf(fetchRecCnt));
				}
				if (fetchValue != null) {
					// An Object array is printed element by element through Arrays.toString;
					// anything else through String.valueOf.
					if (fetchValue instanceof Object[]) {
						sbf.append(";fetchValue:").append(
								Arrays.toString((Object[]) fetchValue));
					} else {
						sbf.append(";fetchValue:").append(
								String.valueOf(fetchValue));
					}
				}
			} catch (IOException e) {
				throw new DBException(e);
			}
		}

		public Object getFetchValue() {
			return fetchValue;
		}

		public void setFetchValue(Object fetchValue) {
			this.fetchValue = fetchValue;
		}
	}
}
