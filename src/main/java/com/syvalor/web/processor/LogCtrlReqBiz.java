/*
 * Writes one forced log entry per handled request, controlled by a LogCtrlRequest annotation. The
 * entry holds the annotation's message, request details, the return value or thrown exception, and
 * the cost. setLogCtrlRequest must be called before logRequest, because it stores the annotation
 * and parses its optional condition. logRequest evaluates that condition with the request bound as
 * "request" and builds the entry only when the condition is true.
 */
package com.syvalor.web.processor;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.net.HttpUtil;
import com.syvalor.web.annotation.LogCtrlRequest;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

public class LogCtrlReqBiz{
	protected AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	protected LogCtrlRequest logCtrlRequest;
	protected Expression isLogExp;
	public LogCtrlReqBiz(){
	}
	public void setLogCtrlRequest(LogCtrlRequest logCtrlRequest){
		this.logCtrlRequest = logCtrlRequest;
		// The expression is parsed once here and reused on every call. An empty expression leaves
		// isLogExp null, so every request is logged.
		String exp = this.logCtrlRequest.isLogExp();
		if(exp!=null && exp.length()>0){
			isLogExp = Parser.parseExp(exp);
		}
	}
	protected String buildMsg(long cost,HttpServletRequest request,Object resultObj){
		StringWriter sb = new StringWriter(1024);
		String msg = logCtrlRequest.message();
		if(msg!=null && msg.length()>0){
			sb.append(msg);
			sb.append(";\r\n");
		}
		String[] headNames = new String[0];
		try {
			// Passes an empty name array when logRequestHead is set and null otherwise; HttpUtil
			// decides what each means. If it throws IOException, the separator line is skipped and
			// the entry goes on.
			HttpUtil.putRequestDetailMsg(sb, request, logCtrlRequest.logRequestHead()?headNames:null, null);
			sb.append("\r\n");
		} catch (IOException e) {
		}
		// A Throwable result is logged as its stack trace, and anything else through
		// String.valueOf, so null prints as "null".
		if(resultObj instanceof Throwable){
			sb.append("Throw Exception:").append(CommonUtil.getExceptionStackTrace((Throwable)resultObj)).append(";\r\n");
		}else{
			sb.append("Return Value[").append(String.valueOf(resultObj)).append("];\r\n");
		}
		sb.append("Cost[").append(String.valueOf(cost)).append("]");
		return sb.toString();
	}
	protected void writeLog(String msg){
		// forceLog is used so the entry is written regardless of the logger's level check.
		AbstractLogger.forceLog(logger, msg);
	}
	public void logRequest(long cost,HttpServletRequest request,Object resultObj){
		boolean isLog = true;
		if(isLogExp!=null){
			ExpContext expCntx = new ExpContext();
			expCntx.setVarValue("request", request);
			isLog = isLogExp.getBooleanResult(expCntx);
		}
		if(isLog){
			String msg = buildMsg(cost,request, resultObj);
			writeLog(msg);
		}
	}
}
