/*
 * Serves as the expression context for filling a report instance, holding variables, request
 * parameters and the report template. Each varMap entry is a plain value, a Stack managed by
 * pushVarValue and popVarValue whose top is what getVarValue returns, or an UninitObj placeholder.
 * A placeholder marks a data set whose SQL runs only when the variable is first read.
 * calcExpedParameter replaces the parameter map with a copy that adds values computed from the
 * template's parameter expressions, evaluated against this context.
 */
package com.syvalor.report;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.report.inst.ReportInst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ReportInstContext extends ExpContext{
	public ReportTemp repTemp;
	private Map<?, ?> parameterMap;
	/**
	 * Shared placeholder marker: getInstance keeps one object per type, and equality is by type.
	 */
	public static final class UninitObj{
		private int type;
		private  UninitObj(int type){
			this.type = type;
		}
		public static final int TYPE_DATASET = 1;
		public int getType(){
			return type;
		}
		public boolean equals(Object obj){
			if(obj instanceof UninitObj){
				if(this.type == ((UninitObj)obj).type){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		public int hashCode(){
			return type;
		}
		/**
		 * Registry accessed only through the synchronized getInstance.
		 */
		private static HashMap<Object,Object> objMap = new HashMap<Object,Object>();
		public static synchronized UninitObj getInstance(int type){
			Integer typeObj = new Integer(type);
			Object obj = objMap.get(typeObj);
			if(obj == null){
				obj = new UninitObj(type);
				objMap.put(typeObj, obj);
			}
			return (UninitObj)obj;
		}

	}
	public ReportInstContext(){
		varMap = new HashMap<Object,Object>();
	}

	public ReportTemp getRepTemp() {
		return repTemp;
	}

	public void setRepTemp(ReportTemp repTemp) {
		this.repTemp = repTemp;
	}

	public HashMap<?, ?> getVarMap() {
		return varMap;
	}

	/**
	 * For a TYPE_DATASET placeholder, the variable name serves as the data set code, and the
	 * generated data set replaces the placeholder so its SQL runs once per context. An unknown
	 * code or placeholder type throws RuntimeException.
	 */
	public Object getVarValue(String varName) {
		Object obj = varMap.get(varName);
		if(obj instanceof UninitObj){
			int type = ((UninitObj)obj).getType();
			switch(type){
			case UninitObj.TYPE_DATASET:
				 ReportDataSet repDataSet = repTemp.findDataSet(varName);
				 if(repDataSet == null){
					 throw new RuntimeException("not found DatasetCode:"+varName);
				 }
				 obj = repDataSet.generateDataSet(this);
				 varMap.put(varName, obj);
				 break;
			default:throw new RuntimeException("unsupported unInitType:"+type);
			}
		}
		// A stacked variable reads as its top entry; peek on an empty stack throws
		// EmptyStackException.
		if(obj instanceof Stack<?>){
			return ((Stack<?>)obj).peek();
		}else{
			return obj;
		}
	}

	public void setVarValue(String varName, Object varValue) {
		varMap.put(varName, varValue);
	}
	public Map<?, ?> getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Map<?, ?> parameterMap) {
		this.parameterMap = parameterMap;

	}
	/**
	 * An array value yields its first element, while an empty array is returned as is. A null map
	 * gives null.
	 */
	public Object getParameterValue(String paramCode) {
		if (parameterMap == null) {
			return null;
		} else {
			Object obj = parameterMap.get(paramCode);
			if (obj != null && obj instanceof Object[]) {
				Object[] objArr = (Object[]) obj;
				if (objArr.length > 0) {
					return objArr[0];
				}
			}
			return obj;
		}
	}

	public ReportInst newReportInst() {
		return new ReportInst(this);
	}

	@Override
	public Object popVarValue(String varName) {
		// Expects the name to hold a Stack: a plain value there raises ClassCastException, and an
		// empty stack raises EmptyStackException.
		@SuppressWarnings("unchecked")
		Stack<Object> stack = (Stack<Object>)varMap.get(varName);
		if(stack != null){
			return stack.pop();
		}else{
			throw new RuntimeException("not found varName:"+varName);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void pushVarValue(String varName, Object varValue) {
		Stack<Object> stack = (Stack<Object>)varMap.get(varName);
		if(stack == null){
			stack = new Stack<Object>();
			varMap.put(varName, stack);
		}
		stack.push(varValue);
	}
	/**
	 * The map is copied only when the first parameter with an expression is met, so the original
	 * map is never modified, and it stays in place if no parameter has an expression. A failing
	 * expression is printed to stderr and rethrown with its text.
	 */
	public void calcExpedParameter(){
		HashMap<Object,Object> newParamMap = null;
		List<ReportParameter> paramList = repTemp.getParamList();
		for(int i=0;i<paramList.size();i++){
			ReportParameter repParam = paramList.get(i);
			Expression exp = repParam.getExp();
			if(exp == null){
				continue;
			}else{
				if(newParamMap == null){
					newParamMap = new HashMap<Object,Object>(parameterMap);
					parameterMap = newParamMap;
				}
				try{
					newParamMap.put(repParam.getParamCode(),exp.getResult(this));
				}catch(Exception e){
					String msg = "计算Exp:"+exp.toString()+";出错"+e.getMessage();
					System.err.println(msg);
					throw new RuntimeException(msg,e);
				}
			}
		}
	}

}
