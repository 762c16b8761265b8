/*
 * Runtime variables and parameters for one report instance, extending ExpContext and creating its
 * varMap. A variable may hold an UninitObj marker: the first getVarValue looks up the dataset of
 * that name in repTemp, generates it with this context and replaces the marker, so later reads
 * reuse it. A name may instead hold a Stack filled by pushVarValue, and getVarValue returns its
 * top. setRepTemp must be called before a dataset is resolved or calcExpedParameter runs.
 */
package com.syvalor.report.inst;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.report.ReportDataSet;
import com.syvalor.report.ReportParameter;
import com.syvalor.report.ReportTemp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 报表实例化时生成的运行时环境
 * 每一个报表实例对应一个该环境类(1对1),报表运行时数据集也在该类作为一个变量放入环境中
 *
 */

public class ReportInstContext extends ExpContext {
	private ReportTemp repTemp; //其报表当前运行的报表模板
	private Map parameterMap; //参数map(HashMap)
	
	public ReportInstContext(){
		this.varMap = new HashMap();
	}

	public ReportTemp getRepTemp() {
		return repTemp;
	}

	public void setRepTemp(ReportTemp repTemp) {
		this.repTemp = repTemp;
	}

	/**
	 * @return the varMap
	 */
	public HashMap getVarMap() {
		return varMap;
	}
	
	/**
	 * 适合数据集的工作方式:第一次取值时生成数据集
	 * 
	 * @param varName String
	 * @return Object
	 */	
	public Object getVarValue(String varName){
		Object obj=varMap.get(varName);
		
		if(obj instanceof UninitObj){
			int type=((UninitObj)obj).getType();
			switch(type){
			case UninitObj.TYPE_DATASET:
				// The variable name doubles as the dataset code in the template.
				ReportDataSet repDataSet=repTemp.findDataSet(varName);
				if(repDataSet==null){
					throw new RuntimeException("not found DatasetCode:"+varName);
				}
				obj=repDataSet.generateDataSet(this); //生成数据集
				varMap.put(varName, obj);
				break;
			default:
				throw new RuntimeException("unsupported unInitType:"+type);
			}
		}
		
		// peek leaves the value on the stack. On an empty stack, java.util.Stack throws
		// EmptyStackException.
		if(obj instanceof Stack){
			return ((Stack)obj).peek();
		}else{
			return obj;
		}		
	}
	
	/**
	 * 
	 * @param varName String
	 * @param varValue Object
	 */
	public void setVarValue(String varName,Object varValue){
		varMap.put(varName,varValue);
	}
	/**
	 * @return the parameterMap
	 */
	public Map getParameterMap() {
		return parameterMap;
	}
	/**
	 * @param parameterMap the parameterMap to set
	 */
	public void setParameterMap(Map parameterMap) {
		this.parameterMap = parameterMap;
	}
	public Object getParameterValue(String paramCode){
		if(parameterMap==null)return null;
		Object obj=parameterMap.get(paramCode);
		if(obj!=null){
			// For array values, only the first element is returned. An empty array is returned
			// unchanged.
			if(obj instanceof Object[]){
				Object[] objArr=(Object[])obj;
				if(objArr.length>0){
					return objArr[0];
				}
			}
			
		}
		return obj;
	}
	public static final class UninitObj{
		public static final int TYPE_DATASET=1;
		/**
		 * Holds one shared marker per type, so getInstance returns the same object each time for a
		 * given type.
		 */
		private static HashMap objMap=new HashMap();
		private int type;
		private UninitObj(int aType){
			this.type=aType;
		}
		public int getType() {
			return type;
		}
		public boolean equals(Object obj){
			if(obj instanceof UninitObj){
				if(this.type==((UninitObj)obj).type){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		/**
		 * The method is already static synchronized, so the nested lock on objMap and the second
		 * lookup only repeat the check under another lock.
		 */
		public static synchronized UninitObj getInstance(int type){
			Integer typeObj=Integer.valueOf(type);
			Object obj=objMap.get(typeObj);
			if(obj==null){
				synchronized(objMap){
					obj=objMap.get(typeObj);
					if(obj==null){
						obj=new UninitObj(type);
						objMap.put(typeObj, obj);
					}
				}
			}
			return (UninitObj)obj;
		}
	}

	public ReportInst newReportInst(){
		return new ReportInst(this);
	}

	public void pushVarValue(String varName,Object varValue)
	{
		// A name that holds a non-Stack value fails here with ClassCastException.
		Stack stack=(Stack)varMap.get(varName);
		if(stack==null){
			stack=new Stack();
			varMap.put(varName, stack);
		}
		stack.push(varValue);
	}
	
	public Object popVarValue(String varName){
		Stack stack=(Stack)varMap.get(varName);
		if(stack==null){
			throw new RuntimeException("not found varName:"+varName);
		}
		return stack.pop();
	}
	
	public void calcExpedParameter(){
		HashMap newParamMap=null;
		List paramList=repTemp.getParamList();
		for (int i=0;i<paramList.size();i++){
			ReportParameter repParam=(ReportParameter)paramList.get(i);
			repParam.compilerScript();
			Expression exp=repParam.getExp();
			if(exp!=null){
				if(newParamMap==null){
					// The map is copied on the first parameter that has an expression, so the map
					// passed to setParameterMap is not changed. Because parameterMap then points
					// to the copy, later expressions see earlier computed values.
					newParamMap=new HashMap(parameterMap);
					parameterMap=newParamMap;
				}
				newParamMap.put(repParam.getParamCode(), exp.getResult(this));
			}
		}
	}
}
