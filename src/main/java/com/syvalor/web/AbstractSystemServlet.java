/*
 * Base servlet that sends GET and POST through processRequest, which first tries dispatchMethod: a
 * "method" parameter naming an entry of methodNameArr runs that public method of the runtime class
 * reflectively with the request and response. Any other request has its response reset and is
 * handed to DefaultDbHttpServletSer. init clears temporary files, starts the DbRequestMonitor and
 * loads static settings from T_SYS_PARAMETER through reloadSysParameter, which can be called again
 * over HTTP; destroy stops the monitor. reloadLog4j swaps the log4j configuration and can rename
 * file appenders, and exceptions escaping a request become a 500 page holding the escaped
 * exception text.
 */
package com.syvalor.web;

import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.service.DbRequestMonitor;
import com.syvalor.http.servlet.DefaultDbHttpServletSer;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

public class AbstractSystemServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;
	protected static AbstractLogger logger=AbstractLogger.tryGetLog4jLogger();
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		processRequest(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		processRequest(request, response);
	}
	
	/**
	 * Hook run when reloadSysParameter cannot query its table; empty here, subclasses can override
	 * it.
	 */
	protected void initSysParamErrHandler(){}

	/**
	 * Passes null request and response, so nothing is written back; any failure is only logged,
	 * letting init finish.
	 */
	protected void initSysParameter() {
		try {
			reloadSysParameter(null, null);
		} catch (Throwable e) {
			logger.error("reloadSysParameter error",e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns newLogFile when given; otherwise the context path without its leading slash, e.g.
	 * "/demo" gives "demo". getContextPath is looked up reflectively, so a context lacking it
	 * falls to the next step. For an empty path the last segment of the real path is used, and
	 * "app_" when that is unavailable too.
	 */
	protected String getLoggerFileName(String newLogFile){
		if(newLogFile==null||"".equals(newLogFile)){
			String fileName=null;
			ServletContext sc=getServletContext();
            Class scCls=sc.getClass();
			try {
				Method method=scCls.getMethod("getContextPath", null);
				try {
					fileName = (String) method.invoke(sc, null);
					if(fileName.startsWith("/")){
						fileName=fileName.substring(1);
					}
				} catch (Exception e) {
					System.err.println("invoke getContextPath error;"+e.getMessage());
				}
			} catch (Exception e) {
				System.err.println("not found:getContextPath;"+e.getMessage());
			}
			if(fileName==null || "".equals(fileName)){
				fileName=sc.getRealPath("/");
				if(fileName==null || "".equals(fileName)){
					return "app_";
				}else{
					File f=new File(fileName);
					return f.getName();
				}
			}else{
				return fileName;
			}
		}else{
			return newLogFile;
		}
	}
	
	/**
	 * Points each root-logger FileAppender at a new file in append mode: the first gets name.log,
	 * later ones name1.log, name2.log and so on. A failing appender is reported to stderr and the
	 * rest are still renamed.
	 */
	protected void renameFileLogger(String newLogFile) {
		String fileName=getLoggerFileName(newLogFile);
		logger.warn("renameFileLogger to:"+fileName);
		Enumeration enumApp=LogManager.getLoggerRepository().getRootLogger().getAllAppenders();
		FileAppender fapp;
		String oldFName,newFName;
		int index=0;
		while(enumApp.hasMoreElements()){
			Appender app=(Appender)enumApp.nextElement();
			if(app instanceof FileAppender){
				fapp=(FileAppender)app;
				oldFName=fapp.getFile();
				newFName=fileName+(index==0?"":String.valueOf(index))+".log";
				index++;
				try {
					fapp.setFile(newFName, true, false, 8192);
				} catch (IOException e) {
					System.err.println("renameFileLogger("+oldFName+"->"+newFName+") error;"+e.getMessage());
				}
			}
		}
	}
	
	/**
	 * A cleanup failure is printed and ignored so the monitor and parameter load still run.
	 */
	public void init() throws ServletException {
		try {
			CommonUtil.clearDBOperTemporaryFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DbRequestMonitor.getInstance().startMonitor();
		initSysParameter();
	}
	
	public void destroy() {
		DbRequestMonitor.getInstance().endMonitor();
		System.gc();
	}

	/**
	 * Gate for the reflective methods only; returning false makes dispatchMethod answer 403. Here
	 * every request passes.
	 */
	protected boolean checkAuth(HttpServletRequest request){
		return true;
	}
	
	/**
	 * Names reachable through the method parameter; methodArr holds the resolved Method at the
	 * same index.
	 */
	protected String[] methodNameArr={"reloadSysParameter","reloadLog4j"};
	protected volatile Method[] methodArr=null;
	
	/**
	 * Resolves methodArr once with double-checked locking; the array is filled completely before
	 * it is assigned to the volatile field, so other threads never see it half built. A name
	 * without a public (HttpServletRequest, HttpServletResponse) method stays null and is never
	 * dispatched.
	 */
	private void initMethodArr(){
		if(methodArr==null){
			synchronized(this){
				if(methodArr==null){
					Method[] arr=new Method[methodNameArr.length];
					Class[] parameterTypes=new Class[]{HttpServletRequest.class,HttpServletResponse.class};
					for(int i=0;i<methodNameArr.length;i++){
						Class cls=this.getClass();
						try {
							arr[i]=cls.getMethod(methodNameArr[i], parameterTypes);
						} catch (Exception e) {
							logger.error("not found method:"+methodNameArr[i]);
							arr[i]=null;
						}
					}
					methodArr=arr;
				}
			}
		}
	}
	
	/**
	 * Returns true when the request was handled here, including the 403 case, and false to let
	 * processRequest delegate. Exceptions from the invoked method are rethrown unchecked and
	 * become a 500 in processRequest.
	 */
	protected boolean dispatchMethod(HttpServletRequest request, HttpServletResponse response)throws IOException{
		String methodName=request.getParameter("method");
		if(methodName!=null && !methodName.equals("")){
			initMethodArr();
			Method method=null;
			for(int i=0;i<methodNameArr.length;i++){
				if(methodNameArr[i].equals(methodName)){
					method=methodArr[i];
					break;
				}
			}
			if(method!=null){
				if(!checkAuth(request)){
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return true;
				}
				response.setContentType("text/html; charset=UTF-8");
				try {
					method.invoke(this, request,response);
					return true;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return false;
	}
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)throws IOException {
		try {
			boolean alreadyDo = dispatchMethod(request, response); 
			if(!alreadyDo){
				// Clears anything already buffered or set on the response before the delegate
				// writes its own.
				response.reset();
				String method=request.getParameter("method");
				DefaultDbHttpServletSer.getServletInstance().processIt(method, request, response);
			}
		} catch (Exception e) {
			// Partial output is discarded, and the exception text is escaped with XmlUtil before
			// being embedded in HTML.
			response.reset();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/html; charset=UTF-8");
			logger.error("AbstractSystemServlet doIt error", e);
			String msg = "<p>" + XmlUtil.encodeString(e.toString()) + "</p>";
			response.getOutputStream().write(msg.getBytes("UTF-8"));
		}
	}

	/**
	 * Sets, for each row with a non-null ASSOCIATED_CLS, the static property PARAM_NAME of that
	 * class to PARAM_VALUE. A query failure runs initSysParamErrHandler and returns early; a
	 * failure on one row is logged and later rows are still applied. Rows with a blank class or
	 * property name are skipped with a warning, and when called over HTTP the outcome is printed
	 * to the response.
	 */
	public void reloadSysParameter(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DBTableObject tabObj=null;
		try {
			DBTableOper tabOper=(DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
			tabObj=tabOper.getTableObject("T_SYS_PARAMETER","ASSOCIATED_CLS IS NOT NULL","ID",(RecPageInfor)null).getTabobj();
		} catch (Exception e) {
			String msg="reloadSysParameter_load data from table error:"+e.getMessage();
			logger.error(msg);
			System.err.println(msg);
			initSysParamErrHandler();
			if(response!=null){
				response.getWriter().print("reloadSysParameter error,query db:"+e.getMessage());
			}
			return;
		}

		String clsName,propName,propValue;
		while(tabObj.next()){
			clsName=tabObj.getFieldValue("ASSOCIATED_CLS");
			propName=tabObj.getFieldValue("PARAM_NAME");
			propValue=tabObj.getFieldValue("PARAM_VALUE");
			if(clsName!=null && !"".equals(clsName)){
				if(propName!=null && !"".equals(propName)){
					try{
						CommonUtil.setObjStaticPropValue(clsName, propName, propValue);
					}catch(Exception e){
						String msg="init set "+clsName+"."+propName+"="+propValue+" error:"+e.getMessage();
						logger.error(msg);
						System.err.println(msg);
					}
				}else{
					logger.warn("reloadSysParameter,PARAM_NAME is blank string!it is forbidden");
				}
			}else{
				logger.warn("reloadSysParameter,ASSOCIATED_CLS is blank string!it is forbidden");
			}
		}
		if(response!=null){
			response.getWriter().print("reloadSysParameter completely@"+System.currentTimeMillis());
		}
	}

	/**
	 * prodMode defaults to true; Boolean.valueOf treats anything but "true" in any case as false,
	 * so prodMode=yes selects log4j_debug.xml. renameFile is accepted only without a directory
	 * part; an empty value passes that check and lets renameFileLogger derive the name. dbLogger,
	 * if registered, gets setSimpleLogLevel(true) in debug mode and false otherwise.
	 */
	public void reloadLog4j(HttpServletRequest request, HttpServletResponse response){
		String prodMode=request.getParameter("prodMode");//true,if user not set it
		if(prodMode==null||"".equals(prodMode)){
			prodMode="true";
		}
		String logCfgFile=Boolean.valueOf(prodMode)?"log4j_release.xml":"log4j_debug.xml";
		logCfgFile="cfg/log/"+logCfgFile;
		try{
			logger.warn("reloadLog4j from cfgfile:"+logCfgFile);
			// Existing appenders are dropped first so the new configuration does not stack on the
			// old one.
			LogManager.resetConfiguration();
			DOMConfigurator.configure(Thread.currentThread().getContextClassLoader().getResource(logCfgFile));
			String renameFile=request.getParameter("renameFile");
			if(renameFile!=null){
				if(renameFile.equals(new File(renameFile).getName())){
					renameFileLogger(renameFile);
				}else{
					logger.warn("reloadLog4j,renameFile must be a plain file name:"+renameFile);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try {
			AbstractLogger loggerTmp=(AbstractLogger)ObjFactory.getInstance().getObjectByKey("dbLogger");
			if(loggerTmp!=null){
				loggerTmp.setSimpleLogLevel(!Boolean.valueOf(prodMode));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
