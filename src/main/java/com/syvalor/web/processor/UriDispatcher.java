/*
 * Routes HTTP requests to controller methods found by scanning annotated classes, and writes the
 * results through a pluggable Render. At initProcessor it loads validators, scans bean packages,
 * then scans controller packages. Each CtrlBean class with UriMapping annotations yields
 * UriMapConfig entries: plain URIs go into a map, and complex ones go into an ordered list where
 * the first match wins. doIt strips the context path and optional prefix, then finds a config,
 * checks the HTTP method and whether remote access is allowed, and can resolve a second
 * "uri#method" entry through ReqToMethod. It then wraps the request for decoding and validation,
 * builds the arguments, invokes the method and renders the return value or exception. Unmatched
 * URIs may get a service listing, JSP or static-resource handling, or are handed back to the
 * filter chain. Setters such as the scan resources, class loader, servlet context and JSP/static
 * flags must be called before initProcessor.
 */
package com.syvalor.web.processor;

import com.syvalor.bean.BeanContainer;
import com.syvalor.dboperate.DBOperMonitor;
import com.syvalor.json.deser.PlainValueDeSer;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.loader.ConfigurableClassLoader;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.resource.Resource;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.AbstractSystemFilter;
import com.syvalor.web.FilterProcessor;
import com.syvalor.web.HttpReqMethod;
import com.syvalor.web.MultipartRequestUtil;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.PathVariable;
import com.syvalor.web.annotation.ReqValidationInfo;
import com.syvalor.web.annotation.RequestToBean;
import com.syvalor.web.annotation.UriMapping;
import com.syvalor.web.jsp.UriDispatcherJspServlet;
import com.syvalor.web.staticres.StaticResServlet;
import com.syvalor.web.urimap.ComplexUriMapConfig;
import com.syvalor.web.urimap.PathVarUriMapConfig;
import com.syvalor.web.urimap.ReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.urimap.UriMapMonitor;
import com.syvalor.web.validate.ParamAndValidator;
import com.syvalor.web.validate.ValidateException;
import com.syvalor.web.validate.Validator;
import com.syvalor.web.validate.ValidatorMgr;
import com.syvalor.web.validate.ValidatorRequestWrapper;
import com.syvalor.web.view.Render;
import com.syvalor.web.view.RenderAndRetObj;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UriDispatcher implements FilterProcessor{
	/**
	 * Shared by every instance; several paths below test it for null and fall back to System.err,
	 * others call it directly.
	 */
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	/**
	 * Path that must follow the context path for a request to be dispatched; empty or null means
	 * every URI under the context is considered.
	 */
	private String uriPrefix= "";
	
	/**
	 * When true, a request for the root ("" or "/") with no mapping gets the HTML table of
	 * registered services.
	 */
	protected boolean listService=true;
	
	/**
	 * Consulted only when a prefix is set: true hands unmatched URIs back to the filter chain,
	 * false answers them with a "not found" message.
	 */
	protected boolean goOnNotFoundSer=true;
	/**
	 * Request attribute under which the request body is cached, so the input stream is read at
	 * most once per request.
	 */
	private static final String REQ_BODY_KEY="REQ_BODY_KEY";
	/**
	 * Compared by identity (==), so a cached empty body is told apart from "not read yet"
	 * (attribute null) and from any real body, even an equal empty string.
	 */
	public static final String REQ_BODY_NULL=new String();//表示request里允许为null;
	
	/**
	 * Charset used to decode the request body and to load the validator resource.
	 */
	protected String reqEncoding="UTF-8";
	
	/**
	 * Configs looked up by exact service URI.
	 */
	private Map<String,UriMapConfig> uriMap;
	/**
	 * Complex (pattern) configs, tried in insertion order after the exact map misses; replacing an
	 * entry keeps its position.
	 */
	private List<ComplexUriMapConfig> ptnMapList;
	
	/**
	 * Package names to scan; an entry ending in ".*" is scanned recursively after the suffix is
	 * removed.
	 */
	protected String[] beanPreScanPkgArray;
	protected String[] actionPreScanPkgArray;
	protected BeanContainer beanContainer;
	protected ServletContext servletContext;
	protected ClassLoader clsLoader;
	
	protected Render render;
	
	protected Class<? extends LogCtrlReqBiz>  dftLogCtrlReqBizCls;
	
	/**
	 * Classpath resource resolved relative to this class and loaded into ValidatorMgr in
	 * initProcessor.
	 */
	private String validatorRes;
	
	//校验框架默认处理器，针对framework校验
	private String dftReqValidator;
	/**
	 * Built by setDftReqValidator with parameter name "*"; if dftReqValidator is set but this is
	 * null, every dispatched request fails with ValidateException.
	 */
	protected ParamAndValidator dftParamAndValidator;
	
	private boolean supportJsp = false;
	protected UriDispatcherJspServlet jspServlet;
	
	private boolean supportStaticResource = false;
	protected StaticResServlet staticResServlet;
	
	private boolean doWithEncodedRequest=false;
	/**
	 * Must have a public constructor taking HttpServletRequest; when null, AppEncodeRequestWrapper
	 * is used.
	 */
	private Class<? extends EncodeRequestWrapper> newEncodedRequestCls;
	
	/**
	 * Uses the thread context class loader and non-concurrent mapping collections.
	 */
	public UriDispatcher(){
		this(null,false);
	}
	/**
	 * dynamicPutUriMap selects concurrent collections so mappings can change while requests are
	 * served, and it is also passed to the BeanContainer; a null loader falls back to the thread
	 * context class loader.
	 */
	public UriDispatcher(ClassLoader clsLoader,boolean dynamicPutUriMap){
		if(clsLoader==null){
			this.clsLoader=Thread.currentThread().getContextClassLoader();
		}else{
			this.clsLoader=clsLoader;
		}
		beanContainer=new BeanContainer(this.clsLoader,dynamicPutUriMap);
		if(dynamicPutUriMap==false){
			uriMap=new HashMap<String, UriMapConfig>();
			ptnMapList=new ArrayList<ComplexUriMapConfig>();
		}else{
			//线程安全版本
			uriMap=new ConcurrentHashMap<String, UriMapConfig>();
			ptnMapList=new CopyOnWriteArrayList<ComplexUriMapConfig>();
		}
		
		// newRender is overridable, and because it runs inside the constructor a subclass override
		// executes before the subclass's own field initializers.
		newRender();
		render.init(this);
		
		if(supportJsp){
			jspServlet=new UriDispatcherJspServlet(this);
		}
		
		if(supportStaticResource){
			staticResServlet=new StaticResServlet();
		}
	}
	
	public String getName(){
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Hook run at the start of preScanPkg, before any package is scanned.
	 */
	protected void beforePreScanPkg(){
		
	}
	
	protected void newRender(){
		render=new Render();
	}
	
	/**
	 * 设定对象初始化扫描目录
	 * @param beanScanRes
	 */
	public void setBeanScanPkgCfgRes(String beanScanRes){
		// Looked up through the dispatcher's loader first; a null result retries with the loader
		// that loaded this class, so call setClsLoader before this setter if a different loader is
		// needed.
		beanPreScanPkgArray=BeanContainer.getPkgArrByResFile(beanScanRes,this.clsLoader);
		if(beanPreScanPkgArray==null){
			beanPreScanPkgArray=BeanContainer.getPkgArrByResFile(beanScanRes,this.getClass().getClassLoader());
		}
	}
	/**
	 * 设定Action扫描目录
	 * @param actionScanRes
	 */
	public void setActionScanPkgCfgRes(String actionScanRes){
		actionPreScanPkgArray=BeanContainer.getPkgArrByResFile(actionScanRes,this.clsLoader);
		if(actionPreScanPkgArray==null){
			actionPreScanPkgArray=BeanContainer.getPkgArrByResFile(actionScanRes,this.getClass().getClassLoader());
		}
	}
	
	/**
	 * Overridable sources of the package lists read by preScanPkg.
	 */
	protected String[] getBeanPreScanPkgArray(){
		return beanPreScanPkgArray;
	}
	
	protected String[] getActionPreScanPkgArray(){
		return actionPreScanPkgArray;
	}
	
	/**
	 * Beans are scanned and field-injected before controllers, so instanceService can inject them
	 * into controllers; for example "com.a.*" scans "com.a" recursively. A RuntimeException is
	 * only logged and ends the remaining scanning.
	 */
	protected void preScanPkg(){
		this.beforePreScanPkg();
		try{
			String[] pkgArr=this.getBeanPreScanPkgArray();
			if(pkgArr!=null){
				String pkgStr;
				ArrayList<?> listTmp=new ArrayList<Object>();
				for(int i=0;i<pkgArr.length;i++){
					pkgStr=pkgArr[i];
					if(pkgStr.endsWith(".*")==false){
						this.beanContainer.scanPkg(pkgStr,false,listTmp);
					}else{
						pkgStr=pkgStr.substring(0,pkgStr.length()-2);
						this.beanContainer.scanPkg(pkgStr,true,listTmp);
					}
				}
				// Runs once, after every bean package has been scanned and before any controller
				// is scanned.
				this.beanContainer.setAutoInstField();
			}
			
			pkgArr=this.getActionPreScanPkgArray();
			if(pkgArr!=null){
				String pkgStr;
				for(int i=0;i<pkgArr.length;i++){
					pkgStr=pkgArr[i];
					if(pkgStr.endsWith(".*")==false){
						this.scanPkgUriMap(pkgStr,false);
					}else{
						pkgStr=pkgStr.substring(0,pkgStr.length()-2);
						this.scanPkgUriMap(pkgStr,true);
					}
				}
			}
		}catch(RuntimeException ex){
			logger.error("preScanPkg error:"+ex.toString());
		}
	}
	
	/**
	 * isAssignableFrom is checked in reverse, so a parameter of a supertype such as Object or
	 * ServletRequest also passes and later receives the request. Other parameters need
	 * RequestToBean, or PathVariable on a plain-value type.
	 */
	protected boolean chkMethodParameter(Class<?> paramType,Annotation[] antArr){
		if(paramType.isAssignableFrom(HttpServletRequest.class)||
				paramType.isAssignableFrom(HttpServletResponse.class)||
				paramType.isAssignableFrom(UriDispatcher.class)){
			return true;
		}
		RequestToBean reqToBean=(RequestToBean)ObjUtil.getAnnotationFromArr(antArr,RequestToBean.class);
		if(reqToBean==null){
	    PathVariable pathVar=(PathVariable)ObjUtil.getAnnotationFromArr(antArr,PathVariable.class);
			if(pathVar==null||ObjUtil.isPlainValueType(paramType)==false){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A method qualifies only if every parameter passes; the length guard covers an annotation
	 * array shorter than the parameter list.
	 */
	protected boolean chkMethod(Method mthd){
		Class[] paramArr=mthd.getParameterTypes();
		Annotation[][] antArrArr=mthd.getParameterAnnotations();
		Annotation[] antArr;
		Class<?> paramType;
		for(int i=0;i<paramArr.length;i++){
			paramType=paramArr[i];
			antArr=null;
			if(antArrArr.length>i){
				antArr=antArrArr[i];
			}
			if(chkMethodParameter(paramType, antArr)==false){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Configs dispatched through ReqToMethod skip the parameter check because ReqToMethod supplies
	 * their arguments.
	 */
	protected boolean chkUriMapCfg(UriMapConfig serCfg ){
		//reqToMethod!=null说明可能是统一处理，不需要对serviceMehtod特殊校验
		if(serCfg.getReqToMethod()!=null){
			return true;
		}
		
		return chkMethod(serCfg.getServiceMethod());
	}
	
	/**
	 * Hook to wrap the raw body stream before it is decoded; by default the stream is returned
	 * unchanged.
	 */
	protected InputStream filterReqInputStream(InputStream reqInputStream){
		return reqInputStream;
	}
	
	public String getContentAsStrFromRequest(HttpServletRequest request){
		return getContentAsStrFromRequest(request,this.reqEncoding);
	}
	
	/**
	 * The first call reads and caches the body; later calls return the cache and ignore their
	 * encoding argument. An empty body caches REQ_BODY_NULL and returns null, and an IOException
	 * becomes a RuntimeException.
	 */
	public String getContentAsStrFromRequest(HttpServletRequest request,String encoding){
		String obj=(String)request.getAttribute(REQ_BODY_KEY);
		if(obj==null){
			String jsonReq=null;
			try {
				InputStream reqInput=filterReqInputStream(request.getInputStream());
				jsonReq=StreamUtil.inputStreamToString(reqInput,encoding);
			} catch (IOException e) {
				throw new RuntimeException("获得请求数据流出错："+e.getMessage());
			}
			if(jsonReq==null||jsonReq.length()<=0){
				obj=REQ_BODY_NULL;
			}else{
				obj=jsonReq;
			}
			request.setAttribute(REQ_BODY_KEY,obj);
		}
		
		if(obj==REQ_BODY_NULL){
			return null;
		}else{
			return obj;
		}
	}
	
	/**
	 * The duplicate check looks in both stores by configured URI, and with canReplace false an
	 * existing URI throws. fetchServiceMethod must run before chkUriMapCfg reads the method. A
	 * config that fails the check is only logged, never stored.
	 */
	protected final void putUriMapConfig(UriMapConfig serCfg,boolean canReplace){
		String uri=serCfg.getUri();
		
		UriMapConfig umcTmp=getUriMapConfigByCfgUri(uri,false);
		if(umcTmp!=null){
			if(canReplace==false){
				throw new RuntimeException("service["+uri+"] already exists!");
			}
		}
		
		serCfg.fetchServiceMethod();
		if(chkUriMapCfg(serCfg)){
			// A complex config replaces an entry with the same URI in place, keeping its match
			// priority, or is appended; a plain config goes into the map, where put overwrites.
			if(serCfg instanceof ComplexUriMapConfig){
				int i;
				ComplexUriMapConfig pumc;
				for(i=0;i<ptnMapList.size();i++){
					pumc=ptnMapList.get(i);
					if(pumc.getUri().equals(uri)){
						//替换
						ptnMapList.set(i,(ComplexUriMapConfig)serCfg);
						break;
					}
				}
				// The loop ran to the end without a break, so no entry had this URI.
				if(i>=ptnMapList.size()){
					//找不到，新增
					ptnMapList.add((ComplexUriMapConfig)serCfg);
				}
			}else{
				uriMap.put(uri,serCfg);
			}
		}else{
			AbstractLogger.warnMsg(
					logger,
					"method["+serCfg.getServiceMethod()+"] can not be used as service method!");
		}
	}
	
	/**
	 * Checks the exact map first, then the pattern list, and returns the removed config or null if
	 * neither held the URI.
	 */
	protected UriMapConfig removeUriMapConfig(String uri){
		UriMapConfig preValue=uriMap.remove(uri);
		if(preValue==null){
			int i;
			ComplexUriMapConfig pumc;
			for(i=0;i<ptnMapList.size();i++){
				pumc=ptnMapList.get(i);
				if(pumc.getUri().equals(uri)){
					preValue=pumc;
					ptnMapList.remove(i);
					return preValue;
				}
			}
			return preValue;
		}else{
			return preValue;
		}
	}
	
	protected void clearUriMapConfig(){
		uriMap.clear();
		ptnMapList.clear();
	}
	
	/**
	 * A plain type reads the single parameter named by plainParamName; an empty name resolves from
	 * null. A bean type needs a public no-arg constructor, and each writable property except
	 * "class" that appears in the parameter map is set. For example ?tags=a&tags=b fills a
	 * String[] with both values, while ?age=3&age=4 passes only "3" to PlainValueDeSer. Properties
	 * absent from the request keep their constructor values.
	 */
	Object getReqeustToBeanArgument(HttpServletRequest request,RequestToBean reqToBean,
																	Class<?> argCls){
		if(ObjUtil.isPlainValueType(argCls)){
			String paramName=reqToBean.plainParamName();
			String retStr=null;
			if((paramName!=null&&"".equals(paramName)==false)){
				retStr=request.getParameter(paramName);
			}
			return ObjUtil.resolveFieldValue(argCls, retStr);
		}else if(ObjUtil.isJavaBeanType(argCls)){
			Object retObj=null;
			try {
				retObj=argCls.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("new instance["+argCls.toString()+"] error",e);
			}

			PropertyDescriptor[] propArr;
			try {
				propArr=Introspector.getBeanInfo(argCls).getPropertyDescriptors();
			} catch (IntrospectionException e) {
				throw new RuntimeException("get prop from class["+argCls.toString()+"]error:"+e.toString());
			}
			if(propArr==null){
				return retObj;
			}
			Map<String,String[]> origReqMap=request.getParameterMap();
			String propName;
			String[] value;
			PropertyDescriptor propDesc;
			Method writeMethod;
			Class<?> propCls;
			Object propValue;
			Class<?> compCls;
			for(int i=0;i<propArr.length;i++){
				propDesc=propArr[i];
				propName=propDesc.getName();
				writeMethod=propDesc.getWriteMethod();
				if(propName.equals("class")||writeMethod==null){
					// ignore class
				}else{
					propCls=propDesc.getPropertyType();
					if(origReqMap.containsKey(propName)){
						value=origReqMap.get(propName);
						propValue=null;
						if(propCls.isArray()){
							compCls=propCls.getComponentType();
							Object objs=Array.newInstance(compCls,value.length);
							for(int j=0;j<value.length;j++){
								Array.set(objs,j,PlainValueDeSer.getDefaultInstance().doIt(value[j],compCls));
							}
							propValue=objs;
						}else{
							propValue=PlainValueDeSer.getDefaultInstance().doIt(value[0],propCls);
						}
						try {
							writeMethod.invoke(retObj,propValue);
						} catch (Exception e) {
							throw new RuntimeException(
									"writer prop["+argCls+"."+propName+"] value error",e);
						}
					}
				}
			}
			
			return retObj;
		}else{
			// Types that are neither plain values nor JavaBeans cannot be built from parameters.
			throw new IllegalArgumentException("ReqeustToBean unsupport class:"+argCls);
		}
	}
	/**
	 * 获得方法的一个参数的值
	 * @param cls
	 * @param antArr
	 * @param uriMapCfg
	 * @param request
	 * @param response
	 * @return
	 */
	protected Object getInputArg(Class<?> cls,Annotation[] antArr,UriMapConfig uriMapCfg,
											HttpServletRequest request,HttpServletResponse response){
		// Priority order: request, response, dispatcher, then PathVariable (only for a
		// PathVarUriMapConfig), then RequestToBean; a parameter matching none of these receives
		// null.
		Object obj=null;
		//static-object
		//参数是HttpServletRequest或HttpServletResponse，直接赋值 
		if(cls.isAssignableFrom(HttpServletRequest.class)){
			obj=request;
		}else if(cls.isAssignableFrom(HttpServletResponse.class)){
			obj=response;
		}else if(cls.isAssignableFrom(UriDispatcher.class)){
			obj=this;
		}else{
			//do-with-location-uri-variable
			//uri变量值paramName来自PathVariable注解
			PathVariable pathVar=(PathVariable)ObjUtil.getAnnotationFromArr(antArr,PathVariable.class);
			// A PathVariable parameter on a non-path config falls through to the RequestToBean
			// check.
			if(pathVar!=null&&uriMapCfg instanceof PathVarUriMapConfig){
				obj=((PathVarUriMapConfig)uriMapCfg).getRequestPathVarArgument(pathVar, cls);
			}else{
				//reqeust-to-bean
				RequestToBean reqToBean=
								(RequestToBean)ObjUtil.getAnnotationFromArr(antArr,RequestToBean.class);
				if(reqToBean!=null){
					obj=getReqeustToBeanArgument(request,reqToBean,cls);
				}
			}
		}
		
		return obj;
	}
	/**
	 * 功能说明：从request及注解上获得运行service方法时所需要的参数
	 * @param uriMapCfg
	 * @param request
	 * @param response
	 * @return
	 */
	protected Object[] getInputArgsFromReq(UriMapConfig uriMapCfg,
																			HttpServletRequest request,HttpServletResponse response){
		// Builds one argument per declared parameter, in declaration order, each resolved by
		// getInputArg.
		Method mthd=uriMapCfg.getServiceMethod();
		Class[] paramArr=mthd.getParameterTypes();
		int paramCnt=paramArr.length;
		Object[] args=new Object[paramCnt];
		Class<?> cls;
		Annotation[] antArr;
		Annotation[][] antArrArr=mthd.getParameterAnnotations();
		
		for(int i=0;i<paramCnt;i++){
			cls=paramArr[i];
			antArr=null;
			if(antArrArr.length>i){
				antArr=antArrArr[i];
			}
			args[i]=getInputArg(cls, antArr, uriMapCfg, request, response);
		}
		
		return args;
	}
	
	protected HttpServletRequest newEncodedReuqest(UriMapConfig uriMapCfg ,HttpServletRequest request){
		// A wrapper class without a usable constructor fails here, at request time, as a
		// RuntimeException.
		if(newEncodedRequestCls==null){
			return new AppEncodeRequestWrapper(request);
		}else{
			try {
				Constructor<? extends EncodeRequestWrapper> constr=
								newEncodedRequestCls.getConstructor(HttpServletRequest.class);
				return constr.newInstance(request);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private HttpServletRequest checkEncodedRequest(UriMapConfig uriMapCfg ,HttpServletRequest request){
		// Only URIs whose UriMapping sets encoded are wrapped; a request already wrapped as
		// NoEncodeRequestWrapper passes through unchanged.
		UriMapping up=uriMapCfg.getUriMappingAnnt();
		if(up!=null&&up.encoded()){
			if(request instanceof NoEncodeRequestWrapper){
				return request;
			}else{
				// A multipart request is wrapped first, with the annotation's size limit, and the
				// decoding wrapper is then built around that wrapper.
				if(MultipartRequestUtil.isMultipart(request)){
					request=MultipartRequestUtil.wrapRequest(request,up.multipartMaxSize());
				}
				
				HttpServletRequest decodeReq=this.newEncodedReuqest(uriMapCfg,request);
				// The decoding wrapper is also stored as an attribute on the request it wraps.
				request.setAttribute("DECODE_REQUEST_KEY", decodeReq);
				return decodeReq;
			}
		}else{
			return request;
		}
	}
	
	/**
	 * A null result means no validation wrapper, and doIt then invokes with the unwrapped request.
	 * A missing service method, or a multipart request whose ReqValidationInfo does not allow
	 * multipart, returns null before the framework default validator is considered.
	 */
	private HttpServletRequest checkValiRequest(UriMapConfig uriMapCfg,HttpServletRequest request){
		Method mthd=uriMapCfg.getServiceMethod();
		if(mthd==null){
			return null;
		}
		ReqValidationInfo rvi=mthd.getAnnotation(ReqValidationInfo.class);
		ValidatorRequestWrapper valiReq=null;
		
		boolean multipart=MultipartRequestUtil.isMultipart(request);
		if(rvi!=null){
			if(multipart){
				if(rvi.isApplyMultipart()){
					request=MultipartRequestUtil.wrapRequest(request,rvi.multipartMaxSize());
				}else{
					return null;
				}
			}
			valiReq=new ValidatorRequestWrapper(request);
			valiReq.setGetNoValiParam(rvi.getNoValiParam());
			
			HashMap<String, ParamAndValidator> paramNameValiMap=uriMapCfg.getParamNameValiMap();
			valiReq.setParamNameValiMap(paramNameValiMap);
		}
		//dftReqValidator针对framework校验
		if(dftReqValidator!=null){
			if(this.dftParamAndValidator==null){
				String msg="do service["+uriMapCfg.getUri()+"] not found validator["+dftReqValidator+"]";
				throw new ValidateException(msg);
			}
			if(valiReq==null){
				if(multipart){
					request=MultipartRequestUtil.wrapRequest(request);
				}
				valiReq=new ValidatorRequestWrapper(request);
			}
			valiReq.setFrameworkDftVali(this.dftParamAndValidator);
		}
		
		return valiReq;
	}
	
	/**
	 * A config with no service method runs ReqToMethod.defaultHandle, or throws if there is no
	 * ReqToMethod either. Otherwise arguments come from ReqToMethod when present, else from the
	 * annotations.
	 */
	protected Object invokeImplMethod(UriMapConfig uriMapCfg ,
										HttpServletRequest request,HttpServletResponse response)throws Throwable{
		Method mthd=uriMapCfg.getServiceMethod();
		ReqToMethod reqToMethod=uriMapCfg.getReqToMethod();
		
		if(mthd==null){
			if(reqToMethod==null){
				throw new RuntimeException("not found dispatch service method in ServiceCfg[uri:"+uriMapCfg.getUri()+"]!");
			}else{
					//reqToMethod存在，method却找不到，说明只需要按reqToMethod的缺省逻辑处理；
					return reqToMethod.defaultHandle(uriMapCfg, request, response);
			}
		}else{
			Object serviceObj=uriMapCfg.getServiceObj();
			try {
				Object[] args=null;
				if(reqToMethod==null){
					args=getInputArgsFromReq(uriMapCfg, request, response);
				}else{
					args=reqToMethod.getMethodAgrs(uriMapCfg, request, response);
				}
				return mthd.invoke(serviceObj,args);
			}catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw e;
			} catch (InvocationTargetException e) {
				// Unwrapped so the caller's exception handling and render see the service's own
				// exception rather than the reflection wrapper.
				throw e.getTargetException();
			}
		}
	}
	
	/**
	 * With context "/app" and prefix "/api", "/app/api/user/list" gives "/user/list" and
	 * "/app/api" gives "". "/app/apix" gives null because the character after the prefix is
	 * neither '/' nor '?'. Without a prefix, "/app/x" gives "/x".
	 */
	protected String getServiceUrl(HttpServletRequest request){
		String contextPath=request.getContextPath();
		String reqUri=request.getRequestURI();
		String serviceUri=null;
		
		int l=contextPath.length();
		if(uriPrefix!=null&&"".equals(uriPrefix)==false){
			int prefixEnd=l+uriPrefix.length();
			// indexOf returning exactly l also proves the URI is at least prefixEnd long, so
			// charAt reads only when a character follows the prefix.
			if(reqUri.indexOf(uriPrefix,l)==l&&(reqUri.length()==prefixEnd
					||reqUri.charAt(prefixEnd)=='/'||reqUri.charAt(prefixEnd)=='?')){
				int questionMarkIndex=reqUri.indexOf('?');
				if(questionMarkIndex==-1){
					serviceUri=reqUri.substring(prefixEnd);	
				}else{
					//移除GET请求查询参数
					serviceUri=reqUri.substring(prefixEnd,questionMarkIndex);
				}
			}
		}else{
			int questionMarkIndex=reqUri.indexOf('?');
			if(questionMarkIndex==-1){
				serviceUri=reqUri.substring(l);	
			}else{
				serviceUri=reqUri.substring(l,questionMarkIndex);
			}
		}
		
		return serviceUri;	
	}
	
	/**
	 * Matches the configured URI string literally, without evaluating patterns or checking the
	 * HTTP method; isClone returns a snapshot instead of the live config.
	 */
	protected UriMapConfig getUriMapConfigByCfgUri(String cfgUri,boolean isClone) {
		UriMapConfig umc = uriMap.get(cfgUri);
		if (umc != null) {
			return isClone == false ? umc : umc.cloneSnapshot();
		}

		for (ComplexUriMapConfig pumc : ptnMapList) {
			if (pumc.getUri().equals(cfgUri)) {
				return isClone == false ? pumc : pumc.cloneSnapshot();
			}
		}

		return null;
	}
	
	/**
	 * Returns a snapshot, so callers cannot alter the live config through it.
	 */
	public UriMapConfig getUriMapConfig(HttpServletRequest request){
		String serviceUri=getServiceUrl(request);
		return getUriMapConfig(request,serviceUri,true);
	}
	
	/**
	 * Consults only the exact map; pattern configs and the method and remote-access checks are
	 * skipped.
	 */
	public UriMapConfig getUriMapConfigByFixedServiceUri(String serviceUri){
		UriMapConfig umc=uriMap.get(serviceUri);
		return umc!=null?umc.cloneSnapshot():null;
	}
	
	/**
	 * The exact map is tried first, then patterns in list order; a null serviceUri skips the map
	 * but still reaches the pattern matchers. Failing the HTTP method check or the remote-access
	 * check returns null, which doIt treats like an unmapped URI.
	 */
	protected UriMapConfig getUriMapConfig(HttpServletRequest request,String serviceUri,boolean isClone){
		UriMapConfig umc=null;
		if(serviceUri!=null){
			umc=uriMap.get(serviceUri);
		}
		if(umc==null){
			for(ComplexUriMapConfig pumc:ptnMapList){
				if(pumc.matches(request, serviceUri)){
					umc=pumc;
					break;
				}
			}
		}
		
		if(umc!=null){
			HttpReqMethod[] hrmArr=umc.getReqMethodArr();
			//检测请求方法是否匹配
			if(hrmArr.length>0){
				String method=request.getMethod();
				boolean methodFound=false;
				for(int i=0;i<hrmArr.length;i++){
					if(hrmArr[i].matches(method)){
						methodFound=true;
						break;
					}
				}
				if(methodFound==false){
					return null;
				}
			}
			
			//直接远程请求，并且也不是通过转发请求过来的
			if(umc.isRemoteCanRequest()==false&&
				request.getAttribute("javax.servlet.forward.request_uri")==null&&
				request.getAttribute("javax.servlet.include.request_uri")==null){
				return null;
			}
		}
		
		return umc!=null?(!isClone?umc:umc.cloneSnapshot()):null;
		
	}
	
	/**
	 * Returns true when the request was not handled and the filter chain should continue, and
	 * false once a response has been produced here.
	 */
	public boolean doIt(
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		String serviceUri=getServiceUrl(request);
		// An empty service URI, such as a request for exactly the prefix, skips lookup so the root
		// listing can answer it.
		UriMapConfig uriMapCfg=(serviceUri==null||serviceUri.length()<=0)?null:getUriMapConfig(request,serviceUri,false);
		
		if(uriMapCfg==null){
			if(serviceUri!=null){
				// For example "/app/api/" yields "/" and, with listService on, shows the listing.
				boolean isRoot=serviceUri.equals("")||serviceUri.equals("/");
				if(isRoot&&listService){
					//列出全部serivce
					listServiceToResp(request,response);
					return false;
				}
				if(supportJsp&&serviceUri.endsWith(".jsp")){
					jspServlet.service(request,response);
					return false;
				}
				// Static files are served only from the ConfigurableClassLoader's own resources
				// and only when StaticResServlet allows the name.
				if(supportStaticResource&&clsLoader instanceof ConfigurableClassLoader){
					ConfigurableClassLoader cld=(ConfigurableClassLoader)clsLoader;	
					String resName=serviceUri;
					// Resource names are looked up without the leading slash.
					if(resName.startsWith("/")){
						resName=resName.substring(1);
					}
					if(staticResServlet.isAllowedResource(resName)==true){
						Resource res=cld.getSelfResource(resName);
						if(res!=null){
							staticResServlet.doIt(request,response,res);
							return false;
						}
					}
				}
				
				//把此action看做前缀地址
				if(uriPrefix!=null&&"".equals(uriPrefix)==false){
					//内部自动处理action应用放弃，由filter继续处理，
					if(goOnNotFoundSer){
						return true;
					}else{
						//当前service已按uri规则处理，但是找不到
						String msg="not found service["+serviceUri+"]!";
						this.render.outputToResp(msg,response,false);
						return false;
					}
				}else{
					//内部自动处理action应用放弃，由filter继续处理，
					return true;
				}
			}else{
				//内部自动处理action应用放弃，由filter继续处理，
				return true;
			}
		}
		
		ReqToMethod reqToMethod=uriMapCfg.getReqToMethod();
		// The method entry is registered by scanClassAnnotationUriMap under "uri#name", for
		// example "/user#save". When getMethod returns null, the first config is kept and its
		// ReqToMethod default handling runs.
		if(reqToMethod!=null){
			Method mthd=reqToMethod.getMethod(uriMapCfg,request);
			if(mthd!=null){
				//为什么要重新去寻找一次service？由于有多个ReqToMethod，
				//至少需要经过两次处理，第一次获得功能service，第二次获得功能service的具体方法；
				//第一次有可能拦截特殊情况处理掉，也有可能就是业务的service，
				//但是第二次只需要在第一次获得的service上找对应方法的service；
				uriMapCfg=getUriMapConfig(request,serviceUri+"#"+mthd.getName(),false);
				if(uriMapCfg==null){
					String msg="not found service["+serviceUri+"#"+mthd.getName()+"]!";
					this.render.outputToResp(msg,response,false);
					return false;
				}
			}
		}
		
		//先取reqToMethod的render，再取dftRender
		Render finalViewRender=this.render;
		// The ReqToMethod is taken from the first config, so its render applies even after the
		// second lookup.
		if(reqToMethod!=null&&reqToMethod.getRender(this)!=null){
			finalViewRender=reqToMethod.getRender(this);
		}
		
		// The per-request SQL counter is reset and the config is told the request started before
		// any wrapping or invocation, so failures are timed too.
		long start=System.currentTimeMillis();
		Object retObj=null;
		DBOperMonitor.resetSqlCnt();
		uriMapCfg.onHandleRequestStart();
		try{
			//调用service回调及请求检查前设置COntentType，尊重service内部设置；检查拒绝的信息也带字符集；
			finalViewRender.setContentType(response);
			if(this.doWithEncodedRequest){
				request=this.checkEncodedRequest(uriMapCfg,request);
			}
			HttpServletRequest valiReq=this.checkValiRequest(uriMapCfg,request);
			retObj=invokeImplMethod(uriMapCfg,valiReq==null?request:valiReq,response);
		}catch(Throwable ex){
			retObj=ex;
			uriMapCfg.onHandleException(ex);
			finalViewRender.doWithException(ex,request,response);
			return false;
		}finally{
			// The cost is recorded for both success and failure; a request slower than the system
			// filter's threshold gets the render's extra information stored as a request
			// attribute.
			long cost=System.currentTimeMillis()-start;
			uriMapCfg.onHandleRequestEnd(cost, request,retObj);
			
			AbstractSystemFilter filter=AbstractSystemFilter.getSysFilter();
			if(cost>filter.getLogDoRequestTime()){
				String extraInfo=finalViewRender.getRequestExtraInfo(request);
				if(extraInfo!=null){
					request.setAttribute("KEY_REQ_EXTRA_INFO",extraInfo);
				}
			}
		}

		// A RenderAndRetObj renders itself; any other return value, including null, goes through
		// the chosen render.
		if(!(retObj instanceof RenderAndRetObj)){
			finalViewRender.outputToResp(retObj,uriMapCfg,request,response);
		}else{
			((RenderAndRetObj)retObj).render(uriMapCfg,request, response);
		}
		
		return false;
	}
	
	/**
	 * Exact-map entries come first, in hash order, then pattern entries in match order, each
	 * replaced by a snapshot.
	 */
	public List<UriMapConfig> getAllUriMapConfig(){
		List<UriMapConfig> serviceList=
					new ArrayList<UriMapConfig>(uriMap.size()+ptnMapList.size());
		serviceList.addAll(uriMap.values());
		serviceList.addAll(ptnMapList);
		
		for(int i=0;i<serviceList.size();i++){
			serviceList.set(i,serviceList.get(i).cloneSnapshot());
		}
		
		return serviceList;
	}
	
	/**
	 * Rows are sorted by access count, highest first. Averages use integer division, so cost 1050
	 * over 4 calls shows "1050/4=262", and a count of 0 shows 0 instead of dividing.
	 */
	private void listServiceToResp(
			HttpServletRequest request, HttpServletResponse response)throws IOException{
		response.setContentType("text/html; charset=utf-8");
		Writer writer = response.getWriter();
		List<UriMapConfig> serviceList=
				new ArrayList<UriMapConfig>(uriMap.size()+ptnMapList.size());
		serviceList.addAll(uriMap.values());
		serviceList.addAll(ptnMapList);
		Collections.sort(
				serviceList,
				new Comparator<UriMapConfig>(){
					@Override
					public int compare(UriMapConfig o1, UriMapConfig o2) {
						return (int)(o2.getAccessCnt()-o1.getAccessCnt());
					}
		});
		
		writer.append("<html><head><title>UriDispater Services</title></head>\r\n<body>");
		writer.append(
				"<p>Available Services[").append(String.valueOf(serviceList.size())).append("]:</p>\r\n");
		// Links are built from the context path plus this dispatcher's prefix, so they point back
		// at the dispatched URIs.
		String uriPrefix=request.getContextPath();
		uriPrefix+=this.uriPrefix==null?"":this.uriPrefix;
		
		writer.append("<table><tr><td>URI</td><td>NAME</td><td>CLASS#METHOD</td><td>ACCESS_COST/COUNT</td><td>DBSQL_SUM/CNT</td>");
		writer.append("<td>ERR_CNT</td><td>STD_DEV</td><td>START_MONITOR</td></tr>\r\n");
		
		String uri;
		DecimalFormat df=new DecimalFormat("0.##");
		for(UriMapConfig mapCfg:serviceList){
			uri=uriPrefix+mapCfg.getUri();
			writer.append("<tr>");
			writer.append("<td>").append("<a href=\"").append(uri).append("\">").
							append(uri+"["+mapCfg.getSupportReqMethods()+"]").append("</a>").append("</td>");
			writer.append("<td>").append(mapCfg.getServiceName()).append("</td>");
			writer.append("<td>").append(mapCfg.getClassMethodDescString()).append("</td>");
			long cost=mapCfg.getAccessCost();
			long cnt=mapCfg.getAccessCnt();
			String msg=String.valueOf(cost)+"/"+String.valueOf(cnt)+"="+String.valueOf(cnt!=0?(cost/cnt):0);
			writer.append("<td>").append(msg).append("</td>");
			long sqlCnt=mapCfg.getDbSqlCnt();
			msg=String.valueOf(sqlCnt)+"/"+String.valueOf(cnt)+"="+String.valueOf((cnt!=0?(sqlCnt/cnt):0));
			writer.append("<td>").append(msg).append("</td>");
			writer.append("<td>").append(String.valueOf(mapCfg.getErrorCnt())).append("</td>");
			writer.append("<td>").append(df.format(mapCfg.getStandardDeviation())).append("</td>");
			writer.append("<td>").append(CommonUtil.getDateTimeString(mapCfg.getMonitor().getResetTime(),true)).
											append("</td>");
			writer.append("</tr>\r\n");
		}
		writer.append("</table></body></html>\r\n");
	}
	
	public String getUriPrefix() {
		return uriPrefix;
	}
	/**
	 * Null or "" turns prefix matching off; "/api" is accepted, while "api" and "/api/" are
	 * rejected.
	 */
	public void setUriPrefix(String uriPrefix) {
		if(uriPrefix!=null&&uriPrefix.equals("")==false){
			if(uriPrefix.startsWith("/")==false){
				throw new IllegalArgumentException("uriPrefix must start with '/'");
			}else if(uriPrefix.endsWith("/")){
				throw new IllegalArgumentException("uriPrefix must be not end with '/'");
			}
		}
		
		this.uriPrefix = uriPrefix;
	}
	
	/**
	 * Needs a public no-arg constructor; a failure is logged and returns null, which callers treat
	 * as "skip the class". The new instance gets the container's auto-injected fields.
	 */
	protected final Object instanceService(Class<?> clazz){
		Object serviceObj=null;
		try {
			serviceObj=clazz.newInstance();
		} catch (Exception e) {
			logger.error("instanceService["+clazz+"] error:"+e.toString());
			return null;
		} 
		beanContainer.setAutoInstField(serviceObj);
		return serviceObj;
	}
	
	/**
	 * Acts only when dispatchMethodBiz is a ReqToMethod. Each class URI gets one entry holding the
	 * ReqToMethod, and each allowed public method gets one entry per class URI under
	 * "uri#methodName". For value {"/a","/b"} and name {"A"}, method save registers "/a#save" and
	 * "/b#save", both named "A#save". Overloads share a name, so the second registration is logged
	 * as a duplicate.
	 */
	protected final void scanClassAnnotationUriMap(Class<?> cls,Object serviceObj,CtrlBean ctrlBean,
																								UriMapping clsUriMap){
		String uriVlu;
		String uriName;
		String[] uriVlus=clsUriMap.value();
		String[] uriNames=clsUriMap.name();
		
		if(ReqToMethod.class.isAssignableFrom(clsUriMap.dispatchMethodBiz())){
			//特殊处理，进行统一自动分发
			ReqToMethod reqToMethod=null;
			try {
				reqToMethod=(ReqToMethod)clsUriMap.dispatchMethodBiz().newInstance();
				reqToMethod.init(this,cls);
			} catch (Exception e) {
				AbstractLogger.errorMsg(logger, "scanClassAnnotationUriMap class["+cls+"] error:"+e.toString());
				// If the ReqToMethod cannot be created or initialised, no URI of this class is
				// registered through it.
				return;
			}
			
			for(int j=0;j<uriVlus.length;j++){
				uriVlu=uriVlus[j];
				// scanClassUriMap ensures there is either one name per value or a single name
				// reused for every value.
				uriName=uriNames.length>1?uriNames[j]:uriNames[0];
				UriMapConfig mapCfg=ComplexUriMapConfig.tryInstanceComplexUri(uriVlu,this);
				if(mapCfg==null){
					mapCfg=new UriMapConfig(this);
				}
				try{
					mapCfg.putADispatcher(uriVlu,uriName,serviceObj,reqToMethod,clsUriMap);
					putUriMapConfig(mapCfg,false);		
				}catch(RuntimeException ex){
					AbstractLogger.errorMsg(logger, "putUriMapConfig class["+cls+"] error:"+ex.toString()); 
				}
			}
			
			// getMethods lists public methods including inherited ones; when scanSuper is false
			// only methods declared by the class itself are kept.
			Method[] methods=cls.getMethods();
			for(Method method:methods){
				//排除Object类的定义
				if(method.getDeclaringClass().equals(Object.class)){
					continue;
				}
				//CtrlBean(scanSuper=false)只针对注解类自己的方法生效
				if(ctrlBean.scanSuper()||method.getDeclaringClass().equals(cls)){
					if(reqToMethod.isAllowedMethod(this, method)==false){
						continue;
					}
				}else{
					continue;
				}
				
				HashMap<String, ParamAndValidator> paramValiMap=null;
				ReqValidationInfo rvi=method.getAnnotation(ReqValidationInfo.class);
				if(rvi!=null){
					// The validation map is built once per method and shared by all of its URI
					// entries.
					paramValiMap=ValidatorRequestWrapper.getParamValiMap(rvi,logger);
				}
				
				for(int j=0;j<uriVlus.length;j++){
					uriVlu=uriVlus[j];
					uriName=uriNames.length>1?uriNames[j]:uriNames[0];
					UriMapConfig mapCfg=ComplexUriMapConfig.tryInstanceComplexUri(uriVlu,this);
					if(mapCfg==null){
						mapCfg=new UriMapConfig(this);
					}
					try{
						mapCfg.putADispatcher(
								uriVlu+"#"+method.getName(),uriName+"#"+method.getName(),serviceObj,method,paramValiMap,clsUriMap);
						mapCfg.setReqToMethod(reqToMethod);
						putUriMapConfig(mapCfg,false);		
					}catch(RuntimeException ex){
						AbstractLogger.errorMsg(logger, "putUriMapConfig class["+cls+"] error:"+ex.toString()); 
					}
				}
			}
		}
	}
	
	/**
	 * A class needs CtrlBean. One service instance, created lazily, is shared by the class-level
	 * and every method-level mapping. An invalid class-level UriMapping abandons the whole class,
	 * method mappings included.
	 */
	protected final void scanClassUriMap(Class<?> cls)
	{
		Object serviceObj=null;
		CtrlBean ctrlBean=cls.getAnnotation(CtrlBean.class);
		if(ctrlBean==null){
			String msg="scanClassUriMap class["+cls+"] not found annotation CtrlBean!";
			if(logger!=null){
				logger.error(msg); 
			}else{
				System.err.println(msg);
			}
			return;
		}
		
		String uriVlu;
		String uriName;
		String[] uriVlus;
		String[] uriNames;
		
		UriMapping clsUriMap=cls.getAnnotation(UriMapping.class);
		if(clsUriMap!=null){
			//CLS_MTHD类型
			uriVlus=clsUriMap.value();
			uriNames=clsUriMap.name();
			if(uriVlus==null
					||uriNames==null
					||uriVlus.length<=0
					||(uriVlus.length!=uriNames.length&&uriNames.length!=1)){
				AbstractLogger.errorMsg(
						logger,
						"putUriMapConfig class["+cls+"] error,UriMapping is incorret,"+
																	"name:"+Arrays.toString(uriNames)+",value:"+Arrays.toString(uriVlus));
				return;
			}

			if(serviceObj==null){
				serviceObj=instanceService(cls);
				if(serviceObj==null){
					return;
				}
			}
			try{
				scanClassAnnotationUriMap(cls,serviceObj,ctrlBean,clsUriMap);
			}catch(Exception ex){
				AbstractLogger.errorMsg(logger,"putUriMapConfig class["+cls+"] UriMapConfig error:"+ex.toString());
			}
		}
		
		Method[] methods;
		// getMethods returns public methods including inherited ones; getDeclaredMethods returns
		// only the class's own, including non-public ones, which the modifier check then rejects.
		if(ctrlBean.scanSuper()){
			methods=cls.getMethods();
		}else{
			methods=cls.getDeclaredMethods();
		}
		for(int i=0;i<methods.length;i++){
			Method mthd=methods[i];
			
			UriMapping uriMapping=mthd.getAnnotation(UriMapping.class);
			if(uriMapping!=null){
				//CLS_MTHD|MTHD类型
				int mod=mthd.getModifiers();
				if(Modifier.isPublic(mod)==false||Modifier.isStatic(mod)){
					logger.error("UriMappint annotation on not public or static method method["+mthd+"] is forbidden!");
					continue;
				}
				
				if(serviceObj==null){
					serviceObj=instanceService(cls);
					if(serviceObj==null){
						return;
					}
				}
				
				uriVlus=uriMapping.value();
				uriNames=uriMapping.name();
				// Values must be non-empty, and names must match them one to one or be a single
				// shared name.
				if(uriVlus==null||uriNames==null||uriVlus.length<=0||(uriVlus.length!=uriNames.length&&uriNames.length!=1)){
					logger.error("putUriMapConfig class["+cls+
											"] error,UriMapping is incorret,name:"+Arrays.toString(uriNames)+",value:"+Arrays.toString(uriVlus));
					continue;
				}
				
				//此类型比较特殊，是在MethodUriMapping里，一个方法上可能有多个uriVlus
				HashMap<String, ParamAndValidator> paramValiMap=null;
				ReqValidationInfo rvi=mthd.getAnnotation(ReqValidationInfo.class);
				if(rvi!=null){
					try{
						// A validator definition that cannot be built skips only this method.
						paramValiMap=ValidatorRequestWrapper.getParamValiMap(rvi,logger);
					}catch(Exception ex){
						String msg;
						msg="getParamValitorMap for service["+cls.getName()+"#"+mthd.getName()+"] error";
						AbstractLogger.errorMsg(logger, msg, ex);
						continue;
					}
				}
				
				for(int j=0;j<uriVlus.length;j++){
					uriVlu=uriVlus[j];
					uriName=uriNames.length>1?uriNames[j]:uriNames[0];	
					
					//当前uriVlu还有些配置是在类上的注解上
					boolean combineCls=ComplexUriMapConfig.combineClassUriMap(uriVlu);
					if(clsUriMap!=null&&combineCls){
						String[] clsUriVlus=clsUriMap.value();
						String[] clsUriNames=clsUriMap.name();
						for(int k=0;k<clsUriVlus.length;k++){
							String finalUriVlu=clsUriVlus[k]+uriVlu;
							String finalUriName;
							
							if(clsUriNames.length>1){
								finalUriName=clsUriNames[k];
							}else{
								finalUriName=clsUriNames[0]+"/"+uriName;
							}
							
							UriMapConfig mapCfg=ComplexUriMapConfig.tryInstanceComplexUri(finalUriVlu,this);
							if(mapCfg==null){
								mapCfg=new UriMapConfig(this);
							}
							
							try{
								mapCfg.putADispatcher(finalUriVlu,finalUriName,serviceObj,mthd,paramValiMap,uriMapping);
	
								putUriMapConfig(mapCfg,false);
							}catch(RuntimeException ex){
								logger.error("putUriMapConfig class["+cls+"] error:"+ex.toString()); 
							}							
						}
					}else{
						UriMapConfig mapCfg=ComplexUriMapConfig.tryInstanceComplexUri(uriVlu,this);
						if(mapCfg==null){
							mapCfg=new UriMapConfig(this);
						}
						
						try{
							mapCfg.putADispatcher(uriVlu,uriName,serviceObj,mthd,paramValiMap,uriMapping);
							
							putUriMapConfig(mapCfg,false);
						}catch(RuntimeException ex){
							String msg="putUriMapConfig class["+cls+"] error";
							if(logger!=null){
								logger.error(msg,ex); 
							}else{
								System.err.println(msg);
								ex.printStackTrace();
							}
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Classes without CtrlBean, and abstract classes and interfaces, are skipped; each other class
	 * is scanned with its own exception handling, so one failure does not stop the package.
	 * Finding no classes at all is logged as an error.
	 */
	protected final void scanPkgUriMap(String pkgName,boolean recursive){
		String msg="prepare to scanPkg["+pkgName+"] for CtrlBean!";
		if(logger!=null) logger.debug(msg);
		Set<Class<?>> clsSet=CommonUtil.getClassesByPkgName(clsLoader,pkgName,recursive);
		if(clsSet.size()>0){
			for(Class<?> cls:clsSet){
				if(cls.isAnnotationPresent(CtrlBean.class)==false){
					continue;
				}
				int mod=cls.getModifiers();
				if(Modifier.isAbstract(mod)==false&&Modifier.isInterface(mod)==false){
					msg="scanPkg["+pkgName+"] found CtrlBean["+cls.getName()+"]!";
					if(logger!=null) logger.debug(msg);
					try{
						scanClassUriMap(cls);
					}catch(Exception ex){
						msg="scanClassUriMap ["+cls.getName()+"] error";
						AbstractLogger.errorMsg(logger, msg, ex);
					}	
				}else{
					if(logger!=null) logger.debug("scanPkgUriMap class["+cls+"] failed,it's abstract or interface!");
				}
			}
			msg="scanPkg["+pkgName+"] for CtrlBean ok";
			if(logger!=null) logger.debug(msg);
		}else{
			msg="scanPkg["+pkgName+";recursive:"+recursive+"] for CtrlBean not found class(maybe export jar not add dirctory entryies)!";
			if(logger!=null) logger.error(msg);
			else System.err.println(msg);
		}
	}
	
	public boolean isListService() {
		return listService;
	}
	public void setListService(boolean listService) {
		this.listService = listService;
	}
	public Render getRender() {
		return render;
	}
	/**
	 * The new render is initialised with this dispatcher immediately.
	 */
	public void setRender(Render render) {
		this.render = render;
		render.init(this);
	}
	public ServletContext getServletContext() {
		return servletContext;
	}
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	@SuppressWarnings("rawtypes")
	public UriMapMonitor getUriMapMonitor(String uri){
		UriMapConfig umc=this.getUriMapConfigByCfgUri(uri,true);
		return umc!=null?umc.getMonitor():null;
	}
	public ClassLoader getClsLoader() {
		return clsLoader;
	}
	/**
	 * Also updates the bean container; call it before the scan-resource setters, which resolve
	 * their files through the current loader.
	 */
	public void setClsLoader(ClassLoader clsLoader) {
		if(clsLoader==null){
			this.clsLoader=Thread.currentThread().getContextClassLoader();
		}else{
			this.clsLoader=clsLoader;
		}
		beanContainer.setClsLoader(this.clsLoader);
	}
	
	public BeanContainer getBeanContainer() {
		return beanContainer;
	}
	public Class<?> getDftLogCtrlReqBizCls() {
		return dftLogCtrlReqBizCls;
	}
	
	public void setDftLogCtrlReqBizCls(Class<? extends LogCtrlReqBiz> dftLogCtrlReqBizCls) {
		this.dftLogCtrlReqBizCls = dftLogCtrlReqBizCls;
	}
	
	/**
	 * Loaded through the dispatcher's loader and cast without a check, so the class is not
	 * verified as a LogCtrlReqBiz here; an unknown name throws RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	public void setDftLogCtrlReqBizClsStr(String dftLogCtrlReqBizClsStr) {
		try {
			this.dftLogCtrlReqBizCls=(Class<? extends LogCtrlReqBiz>)
						this.clsLoader.loadClass(dftLogCtrlReqBizClsStr);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public void initProcessor(Object obj) {
		//先初始化validatorRes，然后直接使用
		if(validatorRes!=null&&validatorRes.length()>0){
			// Class.getResourceAsStream resolves a name without a leading '/' relative to this
			// class's package. A failed load is only logged, and a missing resource is silently
			// skipped.
			InputStream is=this.getClass().getResourceAsStream(validatorRes);
			if(is!=null){
				try{
					ValidatorMgr.getInstance().loadValidator(is,reqEncoding);
				}catch (Exception ex) {
					AbstractLogger.errorMsg(logger,"ValidatorMgr.loadValidator error:",ex);
				}finally{
					try {
						is.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		// Runs after the validators are loaded so that scanning can resolve ReqValidationInfo
		// validators. The JSP and static-resource servlets are initialised after scanning, and the
		// static one uses servletContext, which must already be set.
		preScanPkg();
		if(supportJsp){
			try {
				jspServlet.init(jspServlet.getSpecServletCfg());
			} catch (ServletException e) {
				throw new RuntimeException(e);
			}
		}
		
		if(supportStaticResource){
			try {
				staticResServlet.setServletContext(servletContext);
				staticResServlet.init(null);
			} catch (ServletException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	@Override
	public void destroyProcessor(Object obj) {
		uriMap.clear();
		ptnMapList.clear();
		servletContext=null;
		
		if(supportJsp){
			jspServlet.destroy();
		}
		if(supportStaticResource){
			staticResServlet.destroy();
		}
	}
	
	public String getDftReqValidator() {
		return dftReqValidator;
	}
	/**
	 * The validator is resolved immediately, so it must already be registered in ValidatorMgr.
	 * Otherwise an error is logged and dftParamAndValidator becomes null, which makes
	 * checkValiRequest reject every request while the name remains set.
	 */
	public void setDftReqValidator(String dftReqValidator) {
		this.dftReqValidator = dftReqValidator;
		Validator vali=ValidatorMgr.getInstance().getValidator(this.dftReqValidator);
		if(vali!=null){
			this.dftParamAndValidator=new ParamAndValidator("*",vali);
		}else{
			this.dftParamAndValidator=null;
			String msg="system init error not found validator["+this.dftReqValidator+"]";
			AbstractLogger.errorMsg(logger, msg);
		}
	}
	public boolean isSupportJsp() {
		return supportJsp;
	}
	/**
	 * The servlet is created or dropped only when the flag changes; it is initialised only in
	 * initProcessor.
	 */
	public void setSupportJsp(boolean supportJsp) {
		if(this.supportJsp!=supportJsp){
			if(supportJsp){
				jspServlet=new UriDispatcherJspServlet(this);
			}else{
				jspServlet=null;
			}
			this.supportJsp = supportJsp;
		}
	}
	public UriDispatcherJspServlet getJspServlet(){
		return this.jspServlet;
	}
	public boolean isSupportStaticResource() {
		return supportStaticResource;
	}
	/**
	 * As with JSP support, the servlet is created or dropped only on a change and initialised only
	 * in initProcessor.
	 */
	public void setSupportStaticResource(boolean supportStaticResource) {
		if(this.supportStaticResource!=supportStaticResource){
			if(supportStaticResource){
				this.staticResServlet=new StaticResServlet();
			}else{
				this.staticResServlet=null;
			}
			this.supportStaticResource=supportStaticResource;
		}
	}
	public StaticResServlet getStaticResServlet() {
		return staticResServlet;
	}
	public boolean isDoWithEncodedRequest() {
		return doWithEncodedRequest;
	}
	public void setDoWithEncodedRequest(boolean doWithEncodedRequest) {
		this.doWithEncodedRequest = doWithEncodedRequest;
	}
	public String getValidatorRes() {
		return validatorRes;
	}
	public void setValidatorRes(String validatorRes) {
		this.validatorRes = validatorRes;
	}
	public Class<? extends EncodeRequestWrapper> getNewEncodedRequestCls() {
		return newEncodedRequestCls;
	}
	public void setNewEncodedRequestCls(Class<? extends EncodeRequestWrapper> newEncodedRequestCls) {
		this.newEncodedRequestCls = newEncodedRequestCls;
	}
	
	/**
	 * Loaded through the dispatcher's loader with an unchecked cast; an unknown name throws
	 * RuntimeException, and the constructor is looked up only when a request is wrapped.
	 */
	@SuppressWarnings("unchecked")
	public void setNewEncodedRequestClsStr(String newEncodedRequestClsStr) {
		try {
			this.newEncodedRequestCls=(Class<? extends EncodeRequestWrapper>)this.clsLoader.loadClass(newEncodedRequestClsStr);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
