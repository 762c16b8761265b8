/*
 * Runs each HTTP request through three named processor lists around the filter chain. The pre
 * processors run first, then the preDoFilter hook, then the post processors and the chain. Last of
 * all, even after an exception, any BodyCacheResponseWrapper is flushed and the last processors
 * run. Processors implementing HttpWrapperProcessor may replace the request or response that every
 * later step sees. Concurrent requests are counted through RequestMonitor, and slow or failing
 * requests are logged using the decoded request. init loads static parameters from T_SYS_PARAMETER
 * before it registers the processors.
 */
package com.syvalor.web;

import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.service.DbRequestMonitor;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.VMUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.net.HttpUtil;
import com.syvalor.util.net.HttpUtilByHttpclient;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.web.processor.BodyCacheResponseWrapper;
import com.syvalor.web.processor.HttpWrapperProcessor;
import com.syvalor.web.processor.SystemUriAction;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AbstractSystemFilter  implements  Filter {
	/** 设置字符编码属性*/
	protected String encoding = null;
	/** 请求处理耗时超过该值(ms)时记录日志 */
	protected long logDoRequestTime = 1000;
	
	/**
	 * Request attribute that may hold a decoded copy of the request; both logging methods prefer
	 * that copy over the request they are given.
	 */
	public static final String DECODE_REQUEST_KEY = "DECODE_REQUEST_KEY";

	/**
	 * Request attribute whose toString() is appended to slow-request and error logs; when it is
	 * absent, no extra info is logged.
	 */
	public static final String KEY_REQ_EXTRA_INFO = "KEY_REQ_EXTRA_INFO";
	
	/**是否需要启动时加载系统参数配置项*/
	protected boolean loadSysParameter = false;
	
	/**
	 * CopyOnWriteArrayList lets doFilter iterate a snapshot while processors are added or removed
	 * at runtime, without ConcurrentModificationException. Names are unique within each list, not
	 * across the lists.
	 */
	private List<FilterProcessor> preProcessorList = new CopyOnWriteArrayList<FilterProcessor>();
	
	private List<FilterProcessor> postProcessorList = new CopyOnWriteArrayList<FilterProcessor>();
	
	/** 保留给子类使用WrapperResponse FILTER */
	protected List<FilterProcessor> lastProcessorList = new CopyOnWriteArrayList<FilterProcessor>();
	
	protected ServletContext servletContext;
	
	/**
	 * May be null; every direct call on it in this class sits behind a null check.
	 */
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	protected long startTime;
	
	protected static AbstractSystemFilter sysFilter;
	
	
	/**
	 * Each construction overwrites the static sysFilter, so getSysFilter returns the most recently
	 * constructed filter.
	 */
	public AbstractSystemFilter(){
		sysFilter = this;
	}
	
	
	/**
	 * 设置响应不缓存头
	 * @param httpResp
	 */
	protected void setNoCacheHeader(HttpServletResponse httpResp){
		HttpUtil.setNoCacheHeader(httpResp);
	}
	
	/**
	 * Called once from init, after initSysParameter. An exception thrown here is only logged, so
	 * the filter still starts with whatever processors were added before the failure.
	 */
	protected void initProcessorList(){
		addPreProcessor(new SystemUriAction());
	}
	
	/**
	 * Linear search by exact name that returns null when nothing matches. The cast is unchecked,
	 * so a wrong T surfaces as a ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public <T extends FilterProcessor> T getPreFilterProcessor(String name){
		for (FilterProcessor fp : preProcessorList) {
			if(fp.getName().equals(name)){
				return (T)fp;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends FilterProcessor> T getPostFilterProcessor(String name){
		for (FilterProcessor fp : postProcessorList) {
			if(fp.getName().equals(name)){
				return (T)fp;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends FilterProcessor> T getLastFilterProcessor(String name){
		for (FilterProcessor fp : lastProcessorList) {
			if(fp.getName().equals(name)){
				return (T)fp;
			}
		}
		return null;
	}
	
	/**
	 * Returns the position of the first processor with an equal name, or -1. A processor whose
	 * getName returns null makes this throw NullPointerException.
	 */
	protected int indexOfProcessor(String name,List<FilterProcessor> processors){
		for (int i = 0; i < processors.size(); i++) {
			FilterProcessor fp = processors.get(i);
			if(fp.getName().equals(name)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * This public lookup searches only the post list; pre and last processors are never found
	 * here.
	 */
	public int indexOfProcessor(String name){
		return indexOfProcessor(name,postProcessorList);
	}
	
	protected void addPreProcessor(FilterProcessor fp){
		addPreProcessor(preProcessorList.size(),fp);
	}
	
	/**
	 * Checks the name for uniqueness and initialises the processor before inserting it. A
	 * duplicate name throws IllegalArgumentException without running init, while an out-of-range
	 * index makes List.add throw after init has already run.
	 */
	protected void addPreProcessor(int index,FilterProcessor fp){
		if(indexOfProcessor(fp.getName(),preProcessorList)==-1){
			this.initProcessor(fp);
			this.preProcessorList.add(index, fp);
			AbstractLogger.warnMsg(logger, new StringBuilder("addPreProcessor[")
					.append(fp.getName()).append("] to index[").append(index)
					.append("] ok!").toString());
		}else{
			throw new IllegalArgumentException(
					new StringBuilder("FilterProcessor[")
					.append(fp.getName()).append("] already exist!").toString()
					);
		}
	}
	
	public void addProcessor(FilterProcessor fp){
		addProcessor(postProcessorList.size(),fp);
	}
	
	/**
	 * Same contract as addPreProcessor, but for the post list, which runs only after every pre
	 * processor and preDoFilter return true.
	 */
	public void addProcessor(int index,FilterProcessor fp){
		if(indexOfProcessor(fp.getName(),postProcessorList)==-1){
			this.initProcessor(fp);
			this.postProcessorList.add(index, fp);
			AbstractLogger.warnMsg(logger, new StringBuilder("addProcessor[")
					.append(fp.getName()).append("] to index[").append(index)
					.append("] ok!").toString());
		}else{
			throw new IllegalArgumentException(
					new StringBuilder("FilterProcessor[")
					.append(fp.getName()).append("] already exist!").toString()
					);
		}
	}
	
	/**
	 * 添加最后处理器
	 * @param fp
	 */
	protected void addLastProcessor(FilterProcessor fp){
		addLastProcessor(lastProcessorList.size(),fp);
	}
	
	/**
	 * Processors in this list run from the finally block of doFilter, so they also see requests
	 * whose earlier steps threw.
	 */
	protected void addLastProcessor(int index,FilterProcessor fp){
		if(indexOfProcessor(fp.getName(),lastProcessorList)==-1){
			this.initProcessor(fp);
			this.lastProcessorList.add(index, fp);
			AbstractLogger.warnMsg(logger, new StringBuilder("addLastProcessor[")
				.append(fp.getName()).append("] to index[").append(index)
				.append("] ok!").toString());
		}else{
			throw new IllegalArgumentException(
					new StringBuilder("FilterProcessor[")
					.append(fp.getName()).append("] already exist!").toString()
					);
		}
	}
	
	/**
	 * 重加载已有处理器
	 * @param fp
	 */
	public void resetProcessor(FilterProcessor fp){
		// Replaces the processor of the same name in place. With post list [A, B, C], resetting B
		// destroys the old B, removes it from index 1 and inserts fp at index 1. fp is initialised
		// only through fp.initProcessor(null), without the reflective setServletContext step. An
		// unknown name throws IllegalArgumentException.
		int index = indexOfProcessor(fp.getName(),postProcessorList);
		if(index!=-1){
			this.removeProcessor(fp.getName());
			fp.initProcessor(null);
			this.postProcessorList.add(index, fp);
			AbstractLogger.warnMsg(logger, new StringBuilder("resetProcessor[")
				.append(fp.getName()).append("] ok!").toString());
		}else{
			throw new IllegalArgumentException(
					new StringBuilder("FilterProcessor[")
					.append(fp.getName()).append("] is not exist!").toString()
					);
		}
	}

	/**
	 * Calls destroyProcessor on the removed instance before returning it, and returns null,
	 * without error, when no post processor has that name.
	 */
	public FilterProcessor removeProcessor(String name){
		int index = indexOfProcessor(name,postProcessorList);
		if(index!=-1){
			FilterProcessor fp = this.postProcessorList.remove(index);
			fp.destroyProcessor(null);
			AbstractLogger.warnMsg(logger, new StringBuilder("removeProcessor[")
					.append(fp.getName()).append("] ok!").toString());
			return fp;
		}		
		return null;
	}
	
	public FilterProcessor removePreProcessor(String name){
		int index = indexOfProcessor(name,preProcessorList);
		if(index!=-1){
			FilterProcessor fp = this.preProcessorList.remove(index);
			fp.destroyProcessor(null);
			AbstractLogger.warnMsg(logger, new StringBuilder("removePreProcessor[")
					.append(fp.getName()).append("] ok!").toString());
			return fp;
		}		
		return null;
	}
	
	/**
	 * 移除尾部执行处理器
	 * @param name
	 * @return
	 */
	protected FilterProcessor removeLastProcessor(String name){
		int index = indexOfProcessor(name,lastProcessorList);
		if(index!=-1){
			FilterProcessor fp = this.lastProcessorList.remove(index);
			fp.destroyProcessor(null);
			AbstractLogger.warnMsg(logger, new StringBuilder("removeLastProcessor[")
					.append(fp.getName()).append("] ok!").toString());
			return fp;
		}		
		return null;
	}
	
	/**
	 * 记录超过预定最大请求时间(默认1s)的请求
	 *
	 */
	protected void logLongRequest(HttpServletRequest httpReq,
			long cost){
		// The message is built from the decoded request when one was stored, and the extra info
		// and the elapsed milliseconds are appended. An IOException while collecting the details
		// is written into the message, and the warning is still logged.
		if(logger!=null){
			StringWriter sbf = new StringWriter(1024);
			sbf.append("do request cost is too long;");
			try{				
				//原请求处理 httpReq 如果有加密处理,则需要获取解密请求
				//才能获取到请求参数
				httpReq = chkAndReturnDecodeRequest(httpReq);
				Object extraObj = httpReq.getAttribute(KEY_REQ_EXTRA_INFO);
				String extraInfo=extraObj!=null?extraObj.toString():null;
				HttpUtil.putRequestDetailMsg(sbf, httpReq, extraInfo);				
			}catch(IOException e){
				e.printStackTrace();
				sbf.append("HttpUtil.putRequestDetailMsg error:").append(e.toString());
			}
			sbf.append("\ncost:").append(String.valueOf(cost));
			logger.warn(sbf.toString());
		}
	}
	
	
	protected HttpServletRequest chkAndReturnDecodeRequest(
			HttpServletRequest httpReq){
		// For example, if a pre processor stored a decoded wrapper under DECODE_REQUEST_KEY, that
		// wrapper is returned; otherwise the request passed in comes back unchanged.
		HttpServletRequest decodeReq =(HttpServletRequest)httpReq.
			getAttribute(DECODE_REQUEST_KEY); 
		return decodeReq!=null?decodeReq:httpReq;
	}
	
	/**
	 * Logs the failure with the request details. It returns false only for ThreadDeath, which is
	 * also logged a second time at error level; every other throwable yields true.
	 */
	protected boolean logErrorRequest(HttpServletRequest httpReq,Throwable th){
		if(logger!=null){
			String startStr = "do request error;";
			httpReq = chkAndReturnDecodeRequest(httpReq);
			Object extraObj = httpReq.getAttribute(KEY_REQ_EXTRA_INFO);
			String extraInfo=extraObj!=null ? extraObj.toString() : null;
			HttpUtil.logRequestAndErrorInfo(logger, httpReq, th, 
					startStr, extraInfo);
		}
		if(th instanceof ThreadDeath){
			if(logger!=null){
				logger.error("do request encounter threadDeath!!",th);
			}
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * preDoFilter 开始
	 * @param httpReq
	 * @param httpResp
	 * @throws IOException
	 * @throws ServletException
	 * @return 是否可以继续处理
	 */
	protected boolean preDoFilter(HttpServletRequest httpReq,
			HttpServletResponse httpResp) throws IOException,
			ServletException {		
		// Runs after all pre processors succeed. Returning false skips the post processors and the
		// filter chain, but the last processors still run.
		return true;
	}
	
	/**
	 * 是否需要对请求作监控(请求数控制)
	 * @param request
	 * @return
	 */
	protected boolean needMonitorRequest(HttpServletRequest request){
		// Returning false exempts the request from RequestMonitor counting and from rejection
		// through TooManyRequestException.
		return true;
	}
	
	public void doFilter(ServletRequest request,ServletResponse response,
			FilterChain chain)throws IOException, ServletException {
		if(request instanceof HttpServletRequest){
			HttpServletRequest httpReq = (HttpServletRequest)request;
			HttpServletResponse httpResp = (HttpServletResponse)response;
			// The encoding is set before any processor or wrapper can read the request, because
			// setCharacterEncoding has no effect once the parameters have been read.
			if(encoding!=null && encoding.length()>0){
				httpReq.setCharacterEncoding(encoding);
				httpResp.setCharacterEncoding(encoding);
			}
			
			boolean needMonitorReq = needMonitorRequest(httpReq);
			RequestMonitor reqMonitor = null;
			if(needMonitorReq){
				try{
					// If putRequest throws TooManyRequestException, the request is rejected with
					// an HTML message and the method returns before the try/finally below, so
					// removeRequest is never reached for it.
					reqMonitor = RequestMonitor.getInstance();
					reqMonitor.putRequest(httpReq);
				}catch(RequestMonitor.TooManyRequestException e){
					String errMsg = e.getMessage();
					// reset() discards buffered output and headers, so the error message becomes
					// the whole response.
					response.reset();
					response.setContentType("text/html; charset=UTF-8"); 
					response.getWriter().print(new StringBuilder("<script>alert(\"")
						.append(errMsg).append("\");</script><p>")
						.append(errMsg).append("</p>").toString());
					if(logger!=null){
						logger.error(errMsg);
					}
					return;
				}
			}			
			// b holds each processor's verdict. A false stops that processor's list, and a false
			// in the pre list also skips preDoFilter, the post list and the chain.
			boolean b=true;	
			long l1=0;
			try{
				l1=System.currentTimeMillis();
				try{
					// A wrapping processor may swap httpReq and httpResp. The replacements are
					// passed to that processor's own doIt, to all later processors, to the chain
					// and last processors, and to the logging in the outer finally.
					for (FilterProcessor processor : preProcessorList) {
						if(processor instanceof HttpWrapperProcessor){
							HttpWrapperProcessor reqRespWrapper = 
								(HttpWrapperProcessor)processor; 							
							HttpServletRequest resultReq = reqRespWrapper.wrapRequest(httpReq);
							if(resultReq!=null && resultReq!=httpReq){
								httpReq = resultReq;
							}
							HttpServletResponse resultResp = reqRespWrapper.wrapResponse(httpResp);
							if(resultResp!=null && resultResp!=httpResp){
								httpResp = resultResp;
							}
						}
						b=processor.doIt(httpReq, httpResp);
						if(!b){
							break;
						}
					}
					if(b && preDoFilter(httpReq,httpResp)){						
						for (FilterProcessor processor : postProcessorList) {
							if(processor instanceof HttpWrapperProcessor){
								HttpWrapperProcessor reqRespWrapper = 
									(HttpWrapperProcessor)processor; 							
								HttpServletRequest resultReq = reqRespWrapper.wrapRequest(httpReq);
								if(resultReq!=null && resultReq!=httpReq){
									httpReq = resultReq;
								}
								HttpServletResponse resultResp = reqRespWrapper.wrapResponse(httpResp);
								if(resultResp!=null && resultResp!=httpResp){
									httpResp = resultResp;
								}
							}
							b=processor.doIt(httpReq, httpResp);
							if(!b){
								break;
							}
						}
						if(b){
							chain.doFilter(httpReq, httpResp);	
						}
					}
				}finally{
					// Cached response bodies are flushed before the last processors run. The
					// nested finally still runs the last processors if flushing throws.
					try{
						if(httpResp instanceof BodyCacheResponseWrapper){
							BodyCacheResponseWrapper cacheResp = (BodyCacheResponseWrapper)httpResp;
							cacheResp.flushCache();
						}
					}finally{
						for (FilterProcessor processor : lastProcessorList) {
							// Here b no longer decides whether the chain runs; a false only stops
							// the remaining last processors.
							b=processor.doIt(httpReq, httpResp);
							if(!b){
								break;
							}
						}
					}
				}
			}catch(IOException th){
				// Each catch logs through logErrorRequest and rethrows the same exception. The
				// final Throwable catch rethrows Errors, while any other checked exception is
				// logged and not propagated.
				logErrorRequest(httpReq,th);
				throw th;
			}catch(ServletException th){
				logErrorRequest(httpReq,th);
				throw th;
			}catch(RuntimeException th){
				logErrorRequest(httpReq,th);
				throw th;
			}catch(ThreadDeath th){
				logErrorRequest(httpReq,th);
				throw th;
			}catch(Throwable th){
				logErrorRequest(httpReq,th);
				if(th instanceof Error){
					throw (Error)th;
				}
			}finally{
				//最后动作
				if(needMonitorReq){
					// reqMonitor is non-null whenever needMonitorReq is true here, because every
					// path that would leave it null either throws or returns before this try.
					reqMonitor.removeRequest();
				}
				// l1 switches from the start time to the elapsed milliseconds. Starting at 10000
				// and ending at 11500 gives 1500, which is above the default 1000 and is logged;
				// exactly 1000 is not logged.
				l1=System.currentTimeMillis()-l1;
				if(l1>logDoRequestTime){
					logLongRequest(httpReq,l1);
				}
			}
		}
	}
	
	/**
	 * 初始化系统参数，可覆盖
	 */
	protected void initSysParameter() {
		// Any Throwable from reloading is logged and printed, so a failing query does not stop
		// init. When loadSysParameter is false, nothing is read at all.
		try {
			// 加载配置的参数值
			if(this.loadSysParameter){
				this.reloadSysParameter(null,null);
			}			
		}catch (Throwable e) {
			if (AbstractSystemFilter.logger != null) {
				AbstractSystemFilter.logger.error("reloadSysParameter error",
						e);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * If the processor's class has a public setServletContext(ServletContext), this injects the
	 * context before calling initProcessor(null). An absent method is ignored, and a failed
	 * invocation is logged without stopping initialisation. Processors added before init has run
	 * receive a null context.
	 */
	private void initProcessor(FilterProcessor processor){
		if(processor==null){
			return;
		}
		try{
			Method mthd = processor.getClass().getMethod("setServletContext", ServletContext.class);
			try{
				mthd.invoke(processor, servletContext);
			}catch(Exception e){
				if (AbstractSystemFilter.logger != null) {
					AbstractSystemFilter.logger.error(processor.getClass()
							+".setServletContext init error",e);
				}	
			}
		}catch(NoSuchMethodException e){
			//继续执行
		}
		
		processor.initProcessor(null);
	}
	
	/**
	 * 初始化
	 * initProcessor 在initSysParameter之后执行
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// servletContext is set first so the processors registered in initProcessorList get it
		// injected. Parameters load before the processors are registered, so the processors
		// already see the static values set from T_SYS_PARAMETER.
		servletContext = filterConfig.getServletContext();
		startTime = System.currentTimeMillis();
		initSysParameter();
		try{
			initProcessorList();
		}catch(Exception e){
			AbstractLogger.errorMsg(logger, "initProcessorList error", e);
		}
		//启动数据库请求监控
		DbRequestMonitor.getInstance().startMonitor();
		try{
			VMUtil.setHeapDumpOnOOM();
		}catch(Exception e){
			System.err.println(new StringBuilder("setHeapDumpOnOOM error:").
					append(e.toString()).toString());				
		}		
	}
	
	/**
	 * Destroys every processor in list order, then empties the list.
	 */
	protected void removeAllPreocessor(List<FilterProcessor> processorList){
		for (FilterProcessor processor : processorList) {
			processor.destroyProcessor(null);
			AbstractLogger.warnMsg(logger, new StringBuilder("removeAllProcessor[")
					.append(processor.getName()).append("] ok!").toString());
		}
		processorList.clear();
	}
	
	/**
	 * Destroys and clears all three lists before stopping the database monitor and the background
	 * tasks. A failure in temp-file cleanup is printed and ignored.
	 */
	public void destroy() {
		this.removeAllPreocessor(preProcessorList);
		this.removeAllPreocessor(postProcessorList);
		this.removeAllPreocessor(lastProcessorList);
		//停止数据库请求监控
		DbRequestMonitor.getInstance().endMonitor();
		BackgroundTaskMgr.getDefaultInstance().shutdown();
		//处理系统临时文件
		try{
			CommonUtil.clearDBOperTemporaryFile();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// The class is loaded first as a probe. If it is not on the classpath, the
			// ClassNotFoundException is swallowed and HttpUtilByHttpclient.shutdown is skipped.
			String clsName = "org.apache.commons.httpclient.MultiThreadedHttpConnectionManager";
			this.getClass().getClassLoader().loadClass(clsName);
			HttpUtilByHttpclient.shutdown();
		}catch(ClassNotFoundException e){
			
		}
		
	}
	
	/**
	 * 初始化系统参数出错处理方法
	 * @param e
	 */
	protected void initSysParamErrHandler(Exception e){
		// Does nothing by default; subclasses can override it to react when the parameter query
		// fails.
		return;
	}
	/**
	 * 加载表<strong>T_SYS_PARAMETER</strong>,
	 *给配置类某字段赋值<br/>
	 *支持多个配置,按id顺序赋值,表内分别记录类名与字段名和对应值
	 * @param request
	 * @param response
	 */
	public void reloadSysParameter(HttpServletRequest request,HttpServletResponse response){
		// initSysParameter calls this with a null request and response. When a response is given,
		// a plain-text status line is written to it on both failure and completion.
		DBTableObject tabObj=null;
		try{
			DBTableOper tabOper = (DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
			// The query already excludes rows whose ASSOCIATED_CLS is null. Rows are applied one
			// by one in the order returned, so a later row for the same class and field overwrites
			// an earlier one.
			tabObj = tabOper.getTableObject("T_SYS_PARAMETER","ASSOCIATED_CLS IS NOT NULL"
						,"ID",(RecPageInfor)null).getTabobj();
		}catch(Exception e){
			String msg = new StringBuilder("reloadSysParameter_load data from table error:")
				.append(e.getMessage()).toString();
			AbstractLogger.errorMsg(logger, msg);
			this.initSysParamErrHandler(e);
			if(response!=null){
				try{
					response.getWriter().print(new StringBuilder("reloadSysParameter error,query db:")
						.append(e.getMessage()).toString());
				}catch(IOException e1){
					
				}
			}
			// After a query failure, no field is assigned.
			return;
		}	
		while(tabObj.next()){
			String clsName = tabObj.getFieldValue("ASSOCIATED_CLS");
			String propName = tabObj.getFieldValue("PARAM_NAME");
			String propValue = tabObj.getFieldValue("PARAM_VALUE");
			if(clsName!=null && !"".equals(clsName)){
				if(propName!=null && !"".equals(propName)){
					// Each row is applied on its own: a failing setObjStaticPropValue is logged
					// and the loop goes on. For example, class Cfg, PARAM_NAME timeout and
					// PARAM_VALUE 30 set the static field Cfg.timeout from the string 30.
					try{
						ObjUtil.setObjStaticPropValue(clsName, propName, propValue);
						String msg = new StringBuilder("Set System Parameter [")
						.append(clsName).append(".").append(propName)
						.append("] to [").append(propValue).append("]!").toString();
						AbstractLogger.warnMsg(logger, msg);
					}catch(Exception e){
						String msg =  new StringBuilder("init set ").append(clsName).append(".")
							.append(propName).append("=").append(propValue)
							.append(" error:").append(e.getMessage()).toString();
						AbstractLogger.errorMsg(logger, msg);
					}
				}else{
					// Rows with a blank field or class name are only warned about and skipped.
					String msg = "reloadSysParameter,PARAM_NAME is blank string!it is forbidden";
					AbstractLogger.warnMsg(logger, msg);
				}
			}else{
				String msg = "reloadSysParameter,ASSOCIATED_CLS is blank string!it is forbidden";
				AbstractLogger.warnMsg(logger, msg);
			}
		}
		if(response!=null){
			try{
				response.getWriter().print(new StringBuilder("reloadSysParameter completely@")
					.append(System.currentTimeMillis()).toString());
			}catch(IOException e){
				
			}			
		}
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public static AbstractSystemFilter getSysFilter() {
		return sysFilter;
	}


	public long getStartTime() {
		return startTime;
	}


	public long getLogDoRequestTime() {
		return logDoRequestTime;
	}


	/**
	 * Threshold for logLongRequest, in milliseconds. The comparison is strict, so with zero every
	 * request taking at least 1 ms is logged.
	 */
	public void setLogDoRequestTime(long logDoRequestTime) {
		this.logDoRequestTime = logDoRequestTime;
	}

	
}
