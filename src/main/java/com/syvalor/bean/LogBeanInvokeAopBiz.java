/*
 * Logs a method call around an AOP callback. onBefore decides whether this call is logged, either
 * always or by evaluating the parsed isLogExp against the call's arguments. When it is logged,
 * onBefore stores a three-slot array {buffer, start time, thrown exception} in the context.
 * onAfter and onException read that array to append the start, exception and result text, and a
 * null slot means logging is off for this call. onException alone writes nothing; the text reaches
 * the logger only when onAfter runs buildResultMsg.
 */
package com.syvalor.bean;

import com.syvalor.bean.annotation.LogBeanInvoke;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

public class LogBeanInvokeAopBiz implements AopCallback {
	protected AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	protected LogBeanInvoke logBeanInvoke;
	protected Expression isLogExp;
	
	/**
	 * The expression is parsed once here and reused on every call. An empty isLogExp leaves
	 * isLogExp null, which onBefore treats as "log every call".
	 */
	public void setLogBeanInvoke(LogBeanInvoke logBeanInvoke) {
		this.logBeanInvoke=logBeanInvoke;
		
		String exp=this.logBeanInvoke.isLogExp();
		if(exp!=null&&exp.length()>0){
			isLogExp=Parser.parseExp(exp);
		}
	}
	
	/**
	 * An empty or null argument array yields "Arguments[];". For arguments {1,"a"} the loop gives
	 * "Arguments[1,a," and the trailing comma is then removed, giving "Arguments[1,a];".
	 */
	protected void buildStartMsg(StringBuilder sb,final AopContext context){
		String msg=logBeanInvoke.message();
		if(msg!=null&&msg.length()>0){
			sb.append(msg).append(";\r\n");
		}
		sb.append("Invoke method[").append(context.getOrigMethod()).append("];\r\n");
		
		sb.append("Arguments[");
		Object[] args=context.getArgArr();
		if(args!=null){
			for(Object obj:args){
				sb.append(obj).append(',');
			}
		}
		// drop the trailing comma
		if(args!=null&&args.length>0){
			// This step only runs when at least one argument was appended, so it never deletes the
			// '['.
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append("];\r\n");
	}
	
	protected void buildExceptionMsg(StringBuilder sb,final AopContext context,Throwable e){
		sb.append("Throw Exception:").append(CommonUtil.getExceptionStackTrace(e)).append(";\r\n");
	}
	
	/**
	 * startTime comes from onBefore, so the cost includes the whole invocation: a start of 1000
	 * and a current time of 1250 gives "Cost[250]". The full buffer is then logged.
	 */
	protected void buildResultMsg(StringBuilder sb,final AopContext context,final Object retValue,final long startTime){
		sb.append("Return Value[").append(retValue).append("];\r\n");
		long cost=System.currentTimeMillis()-startTime;
		sb.append("Cost[").append(cost).append("]");
		logMsg(sb);
	}

	protected void logMsg(StringBuilder sb){
		AbstractLogger.forceLog(logger, sb.toString());
	}
	
	public void onBefore(final AopContext context) {
		boolean isLog=true;
		if(isLogExp!=null){
			ExpContext expCntx=new ExpContext();
			Object[] args=context.getArgArr();
			// A null argument array is replaced by an empty array, so the expression always sees a
			// non-null "args".
			if(args==null){
				args=new Object[0];
			}
			expCntx.setVarValue("args", args);
			isLog=isLogExp.getBooleanResult(expCntx);
		}
		
		if(isLog){
			StringBuilder sb = new StringBuilder(1024);
			long startTime=System.currentTimeMillis();
			// Slot 2 starts null. onException fills it, and onAfter uses it to tell whether the
			// start text is already written.
			context.setData(new Object[]{sb,startTime,null});
		}else{
			context.setData(null);
		}
	}
		
	public void onAfter(final AopContext context, final Object retValue) {
		Object data=context.getData();
		if(data!=null){
			Object[] datas=(Object[]) data;
			StringBuilder sb=(StringBuilder)datas[0];
			long startTime=(Long)datas[1];
			
			// If onException already appended the start text, it is not appended a second time.
			if(datas[2]==null){
				buildStartMsg(sb,context);
			}
			buildResultMsg(sb,context,retValue,startTime);
		}
	}

	public void onException(final AopContext context, Throwable e) {
		Object data=context.getData();
		if(data!=null){
			Object[] datas=(Object[]) data;
			StringBuilder sb=(StringBuilder)datas[0];
			// Recording the exception makes a later onAfter skip buildStartMsg.
			datas[2]=e;
			
			buildStartMsg(sb,context);
			buildExceptionMsg(sb,context,e);
		}
	}
}
