/*
 * Turns a report SQL template containing bracketed parameter tokens into prepared statements ready
 * to run. On first use, parseSql replaces each bracketed token with "?" and parses the token into
 * a ParamExpInfo (expression, optional SQL type, optional null-check expression and removal
 * window). It also records the types in a shared PreParamStatement, and checkParsed guards this
 * one-time step. getExecutePpst evaluates every token expression against an ExpContext. It then
 * either copies the shared statement with those values or, when a token is raw SQL text or its
 * value counts as null, rebuilds the SQL text through reGeneratePpst. generateDataSet and
 * getFirstValue run the result through DBTableOper or DBOper looked up from ObjFactory.
 */
package com.syvalor.report;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.DBOperUtil;
import com.syvalor.util.obj.ObjFactory;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 报表模板中所用到的Sql定义
 *
 */
public class ReportSql implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Template text; "[" and "]" delimit parameter tokens, and tokens cannot nest.
	 */
	private String sql;
	/** 原始定义 解析后生成*/
	private PreParamStatement ppst;
	/** ParamExpInfo list*/
	private ArrayList<ParamExpInfo> paramExpList;
	
	/** 参数表达式信息*/
	static private final class ParamExpInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		/** null时操作为默认，调用者使用as IS NULL 或者 as IS NOT NULL(取决于具体操作)*/
		public final static int DONULL_DEFAULT=1;
		/** null时操作为移除无效 子句*/
		public final static int DONULL_REMOVE=2;
		/** ?替换字符串 */
		Expression exp;
		/** 预先执行?替换前的条件判断，只支持 IS NULL 与  IS NOT NULL*/
		Expression judgeNullExp;
		/** judgeNullExp执行结果*/
		Object judgeNullVal;
		/**
		 * 参数类别(sql类型)
		 */
		int paramType;
		/**
		 * 在原始sql模版中的起始Index
		 */
		int paramTokenIndex;
		/**
		 * null时操作类别
		 * <br>值为DONULL_DEFAULT则如果类别为字符类型为''否则为IS NULL
		 * <br>值为DONULL_REMOVE则移除removePre,removeNext之间的字串
		 */
		int doNullType=DONULL_DEFAULT;
		/** null时移除词法之前字符个数*/
		int removePre;
		/** null时移除词法之后字符个数*/
		int removeNext;
		
		/** 用于判断当前参数类型是否为简单sql拼接，如条件 直接替换 [(ycsx6.1-ycsx5.1)*sfyz.sjsl]*/
		boolean isConcatSql() {
			// paramType stays 0 when the token has no "#type" part, and such a value is spliced
			// into the SQL as text instead of being bound.
			if (this.paramType==0)
				return true;
			else return false;
		}
		/**
		 * 判定STR类型变量值为null时是否转为''，或者数据类型为空时执行removeInvalidSubexp
		 * @param paramValue
		 * @return
		 */
		boolean isDoWithAsNull(Object paramValue) {
			// When a null-check expression exists, its result (stored by getExecutePpst) decides
			// instead of the value itself. Null always counts as null. An empty string counts as
			// null in remove mode or for non-string SQL types, so under the default mode a
			// string-typed "" is bound as an empty string.
			if (this.judgeNullExp!=null) {//有条件判断
				paramValue=this.judgeNullVal;
			}
			if (paramValue==null) 
				return true;
			String strVal=String.valueOf(paramValue);
			if ("".equals(strVal)){
				//默认情况下
				if (this.doNullType!=ParamExpInfo.DONULL_DEFAULT) 
					return true;
				else if (!DBOperUtil.isStringSqlType(this.paramType))
					return true;
			}
			return false;
		}
		

		/**
		 * Token grammar: without "#", the whole text is an expression and paramType stays 0.
		 * Otherwise, the text before the first "#" is the expression and the text up to the second
		 * "#" is the type name passed to TabFieldDef.str2SQLType. Anything after the second "#"
		 * may start with a null-check expression ended by "~" and must then be "_pre,next". For
		 * example, "a#T#_5,2" sets remove mode with removePre 5 and removeNext 2. A missing comma,
		 * or text not starting with "_", throws.
		 */
		static ParamExpInfo getInstance(String paramStr) {
			int tmp=paramStr.indexOf("#");
			if (tmp==-1) {
				ParamExpInfo instance = new ParamExpInfo();
				instance.exp = Parser.parseExp(paramStr);// 执行表达式
				return instance;
			}
			/**[ _zt.0#i#2~xxx == null  _0,1	]*/
			final String script=paramStr.substring(0, tmp);
			ParamExpInfo instance = new ParamExpInfo();
			int tmp2=paramStr.indexOf("#", tmp+1);
			String paramTypeStr;
			if (tmp2==-1) {
				paramTypeStr=paramStr.substring(tmp+1);
			}
			else{
				paramTypeStr=paramStr.substring(tmp+1,tmp2);
			}
			instance.paramType=TabFieldDef.str2SQLType(paramTypeStr);
			instance.exp = Parser.parseExp(script);// 执行表达式
			if (tmp2!=-1) {
				String additionInfo=paramStr.substring(tmp2+1);
				tmp=additionInfo.indexOf("~");
				if (tmp!=-1) {
					instance.judgeNullExp = Parser.parseExp(additionInfo.substring(0,tmp));// 执行表达式
					additionInfo=additionInfo.substring(tmp+1);
				}
				if (additionInfo.startsWith("_")) {
					instance.doNullType=ParamExpInfo.DONULL_REMOVE;
					tmp=additionInfo.indexOf(",");
					if (tmp==-1) {
						throw new RuntimeException("must exist: ','");
					}
					instance.removePre=Integer.parseInt(additionInfo.substring(1,tmp));
					instance.removeNext=Integer.parseInt(additionInfo.substring(tmp+1));
				}
				else{
					throw new RuntimeException("unsupported additionInfo:"+additionInfo);
				}
			}
			return instance;
		}
	}
	
	private ReportSql() {
	}
	
	public static ReportSql getInstance(String sql) {
		ReportSql repSql=new ReportSql();
		repSql.sql=sql;
		return repSql;
	}
	/**
	 * 预先将脚本待?的替换token先进行解析,并同时获得PreParamStatement的原始sql以便后续执行
	 */
	private void parseSql() {
		String sqlStr=this.sql;
		int index=sqlStr.indexOf("[");
		this.paramExpList=new ArrayList<ParamExpInfo>();
		this.ppst=new PreParamStatement();
		try {
			int paramCnt=0;
			// Each pass rescans from the start of the already-rewritten text. Every recorded index
			// is therefore the position of "?" in the final SQL, and later replacements occur only
			// after it. For example, "a=[x] and b=[y]" becomes "a=? and b=?" with indexes 2 and
			// 10.
			while (index!=-1) {
				int index2 = sqlStr.indexOf("]",index);
				if (index2==-1) {
					throw new RuntimeException("[] is mismatch;sql:"+this.sql);
				}
				String paramStr = sqlStr.substring(index+1, index2);
				sqlStr = sqlStr.substring(0,index) + "?"+ sqlStr.substring(index2+1);
				ParamExpInfo paramExpInfo=ParamExpInfo.getInstance(paramStr);
				paramExpInfo.paramTokenIndex=index;
				this.paramExpList.add(paramExpInfo);
				++paramCnt;
				// Statement types are 1-based and follow token order.
				this.ppst.setType(paramCnt, paramExpInfo.paramType);
				index=sqlStr.indexOf("[");
			}
			this.ppst.setPreSql(sqlStr);
		} catch (RuntimeException e) {
			// On failure both fields are reset, so checkParsed retries the parse on the next call
			// instead of using a half-built state.
			this.ppst=null;
			this.paramExpList=null;
			throw e;
		}
	}
	
	/**
	 * Walks the tokens in order while adjustLen tracks how far earlier edits have shifted later
	 * "?" positions. Raw SQL replaces "?" with the value text and adds length minus 1. Remove mode
	 * deletes removePre characters before "?", the "?" itself and removeNext characters after it,
	 * subtracting pre+next+1. Values that are kept are bound at consecutive indexes, so numbering
	 * matches only the surviving placeholders.
	 */
	private PreParamStatement reGeneratePpst(Object[] paramValueArr){
		String sqlStr=this.ppst.getPreSql();
		//同时使用newPpst来接纳新的paramValueArr
		int newParamIndex=1;
		int adjustLen=0;
		PreParamStatement newPpst=new PreParamStatement();
		for (int i = 0; i < paramValueArr.length; i++) {
			ParamExpInfo paramExpInfo=this.paramExpList.get(i);
			int pIndex=paramExpInfo.paramTokenIndex+adjustLen;
			if (paramExpInfo.isConcatSql()){
				String partialSql=String.valueOf(paramValueArr[i]);
				sqlStr = sqlStr.substring(0,pIndex) + partialSql 
					+ sqlStr.substring(pIndex+1);
				adjustLen+=(partialSql.length()-1);
			}
			else if (paramExpInfo.isDoWithAsNull(paramValueArr[i])){
				if (paramExpInfo.doNullType==ParamExpInfo.DONULL_DEFAULT) {
					int eqIndex=sqlStr.lastIndexOf('=', pIndex);
					// Replaces everything from the last "=" through "?" with the 9-character " IS
					// NULL ". For "a=?", with "=" at 1 and "?" at 2, two characters go and nine
					// come in, so later positions shift by 7.
					adjustLen+=(9-(pIndex-eqIndex+1));
					if (eqIndex==-1){
						throw new RuntimeException("do null as default,oper must be =");
					}
					sqlStr = sqlStr.substring(0,eqIndex)+" IS NULL "+ sqlStr.substring(pIndex+1);
				}
				else if (paramExpInfo.doNullType==ParamExpInfo.DONULL_REMOVE){
					sqlStr = sqlStr.substring(0,pIndex-paramExpInfo.removePre) + sqlStr.substring(pIndex+1+paramExpInfo.removeNext);
					adjustLen+=(-(paramExpInfo.removePre+paramExpInfo.removeNext+1));
				}
				else{
					throw new RuntimeException("unsupported doNullType:"+paramExpInfo.doNullType);
				}
			}
			else{
				newPpst.setTypeAndData(newParamIndex++, paramExpInfo.paramType, paramValueArr[i]);
			}
		}
		newPpst.setPreSql(sqlStr);
		return newPpst;
	}
	
	/**
	 * Synchronized so that concurrent first calls parse only once.
	 */
	private synchronized void checkParsed() {
		if (this.ppst==null){
			this.parseSql();
		}
	}
	
	/**
	 * Must follow checkParsed, since paramExpList is null before parsing. Synchronized because
	 * judgeNullVal is stored on the shared ParamExpInfo objects between evaluation and the null
	 * test.
	 */
	protected synchronized PreParamStatement getExecutePpst(ExpContext repContext) {
		if (this.paramExpList.size()>0) {
			boolean needReGenerateSql=false;
			Object[] paramValueArr = new Object[this.paramExpList.size()];
			for (int i = 0; i < this.paramExpList.size(); i++) {
				ParamExpInfo paramExpInfo=this.paramExpList.get(i);
				paramValueArr[i] = paramExpInfo.exp.getResult(repContext);
				if (paramExpInfo.judgeNullExp!=null) {
					paramExpInfo.judgeNullVal=paramExpInfo.judgeNullExp.getResult(repContext);
				}
				if (!needReGenerateSql){
					if (paramExpInfo.isConcatSql()){
						needReGenerateSql=true;
					}
					else if (paramExpInfo.isDoWithAsNull(paramValueArr[i]))
						needReGenerateSql=true;
				}
			}
			// On the fast path the types and values go into a new statement, so the shared ppst
			// never carries values from a single call.
			if (!needReGenerateSql){
				//对ppst进行复制,以供并发调用
				PreParamStatement newPpst=new PreParamStatement(this.ppst.getPreSql(),this.ppst.getTypeSize());
				for (int typeIndex = 0; typeIndex < this.paramExpList.size(); typeIndex++) {
					newPpst.setType(typeIndex + 1, this.ppst.getType(typeIndex));
				}
				newPpst.setDatas(paramValueArr);
				return newPpst;
			}
			else{
				return this.reGeneratePpst(paramValueArr);
			}
		}
		// A template with no tokens returns the shared statement itself.
		return this.ppst;
	}

	/**
	 * 产生数据集
	 * @param repContext 获取参数值
	 * @return
	 */
	public DBTableObject generateDataSet(ExpContext repContext) {
		this.checkParsed();
		// The table operator is looked up by key on each call rather than held by this object.
		DBTableOper tabOper = (DBTableOper) ObjFactory.getInstance().getObjectByKey("DBTableOper");
		return tabOper.getTableObjectByPreSQL(this.getExecutePpst(repContext));
	}
	/**
	 * 获取第一行第一列的值
	 * @param repContext
	 * @return
	 */
	public Object getFirstValue(ExpContext repContext) {
		this.checkParsed();
		DBOper dbOper = (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
		return dbOper.getFirstValueFromPreQuery(this.getExecutePpst(repContext),
				false,null);
	}
}
