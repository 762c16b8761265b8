/*
 * Holds the routing entry for one URI: the service object, either a reflected Method or a
 * ReqToMethod handler, the allowed HTTP methods, a remote-access flag, parameter validators and
 * per-entry statistics kept in a UriMapMonitor. An entry is filled through one of the
 * putADispatcher overloads, or through setAssociatedClsMethod followed by fetchServiceMethod,
 * which resolves a "class.method" string by reflection. After each request, onHandleRequestEnd
 * adds cost and SQL count to the monitor, and onHandleException counts errors there. The statistic
 * getters read back from that monitor. clone gives a copy whose counters keep counting on their
 * own, while cloneSnapshot gives a copy with frozen values.
 */
package com.syvalor.web.urimap;

import com.syvalor.dboperate.DBOperMonitor;
import com.syvalor.web.HttpReqMethod;
import com.syvalor.web.annotation.LogCtrlRequest;
import com.syvalor.web.annotation.UriMapping;
import com.syvalor.web.processor.LogCtrlReqBiz;
import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.validate.ParamAndValidator;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 配置
 *
 */
public class UriMapConfig implements Cloneable {
	
	/**
	 * Starts empty; setUri rejects null, empty and values not starting with '/', so any value it
	 * stores begins with a slash.
	 */
	protected String uri = "";
	private String serviceName = "";
	/**
	 * Expected as a class name, a dot, then a method name; fetchServiceMethod splits it at the
	 * last dot.
	 */
	private String associatedClsMethod;
	private Object serviceObj;
	/**
	 * When non-null it is used instead of serviceMethod: fetchServiceMethod returns early, and
	 * getClassMethodDescString shows its simple class name.
	 */
	private ReqToMethod reqToMethod;
	
	private Method serviceMethod;
	/**
	 * Built by setServiceMethod from the method's LogCtrlRequest annotation; null when there is
	 * none, and then onHandleRequestEnd skips request logging.
	 */
	private LogCtrlReqBiz logCtrlReqBiz;
	/**
	 * The only field replaced in clone and cloneSnapshot; super.clone copies every other field by
	 * reference, so copies share the service object, method and validator map.
	 */
	private UriMapMonitor monitor = new UriMapMonitor();
	/**
	 * Stays empty until an annotation supplies methods, and getSupportReqMethods then yields an
	 * empty string.
	 */
	private HttpReqMethod[] reqMethodArr = new HttpReqMethod[0];
	private boolean remoteCanRequest = true;
	private UriMapping uriMappingAnnt;
	/**
	 * Set only by the Method overload of putADispatcher; null otherwise.
	 */
	private HashMap<String,ParamAndValidator> paramNameValiMap = null;
	protected UriDispatcher uriDispatcher;
	
	/**
	 * 构造函数
	 */
	public UriMapConfig(UriDispatcher uriDispatcher){
		this.uriDispatcher = uriDispatcher;
	}
	
	/**
	 * 深度复制（克隆）
	 * 
	 * @return
	 */
	@Override
	public Object clone(){
		UriMapConfig obj;
		try { 
			obj = (UriMapConfig)super.clone(); 
			// Object.clone copies fields shallowly, so the monitor is cloned separately to give
			// the copy live counters of its own, starting from the current values.
			obj.monitor = (UriMapMonitor)monitor.clone();
		} 
		catch (CloneNotSupportedException e) { 
			// The class implements Cloneable, so this path is not expected; the checked exception
			// is wrapped to keep clone unchecked.
			throw new RuntimeException(e); 
		} 
		return obj; 
	}
	
	/**
	 * 克隆快照
	 * 
	 * @return
	 */
	public UriMapConfig cloneSnapshot(){
		UriMapConfig obj;
		try { 
			obj = (UriMapConfig)super.clone(); 
		} 
		catch (CloneNotSupportedException e) { 
			throw new RuntimeException(e); 
		} 
		// The monitor snapshot holds plain Long values, so statistics read from this copy stay
		// fixed while the original keeps counting.
		obj.monitor = this.monitor.cloneSnapshot();
		return obj; 
	}
	
	/**
	 * 取访问的Uri
	 * 
	 * @return
	 */
	public String getUri() {
		return uri;
	}
	
	/**
	 * 放入服务分发
	 * 
	 * @param uri Uri
	 * @param serviceName 服务名称
	 * @param serviceObj 服务对象
	 * @param serviceMethod 服务方法
	 * @param paramNameValiMap 参数名及校验者
	 * @param uriMapping 分发映射注解
	 */
	public void putADispatcher(String uri, String serviceName, Object serviceObj,Method serviceMethod,
			HashMap<String,ParamAndValidator> paramNameValiMap, UriMapping uriMapping){
		// serviceObj and serviceMethod must be non-null, as both are read for annotations; setUri
		// and setServiceName can throw, leaving fields set before them already assigned.
		setUri(uri);
		setServiceName(serviceName);
		setServiceObj(serviceObj);
		// Also rebuilds logCtrlReqBiz from the method's LogCtrlRequest annotation.
		setServiceMethod(serviceMethod);
		// HTTP methods come from the method annotation when it lists at least one, otherwise from
		// the class annotation; with neither, reqMethodArr keeps its earlier value. Example: a
		// method annotation with an empty list and a class annotation listing GET give GET.
		UriMapping um = serviceMethod.getAnnotation(UriMapping.class);
		if (um == null || um.method().length == 0) {
			um = serviceObj.getClass().getAnnotation(UriMapping.class);
			if (um != null) {
				reqMethodArr = um.method();
			}
		}else {
			reqMethodArr = um.method();
		}
		
		// um may already be the class annotation from above, so a method annotation that sets
		// remoteCanRequest false is checked on its own; with no annotation, the default true is kept.
		if (um == null) {
			um = serviceObj.getClass().getAnnotation(UriMapping.class);
			if (um != null){
				remoteCanRequest = um.remoteCanRequest();
			}
		}else {
			remoteCanRequest = um.remoteCanRequest();
		}
		// Example: method annotation with remoteCanRequest false and no HTTP methods, class
		// annotation with true; the block above sets true from the class, and this step turns it
		// false.
		um = serviceMethod.getAnnotation(UriMapping.class);
		if (um != null && !um.remoteCanRequest()) {
			remoteCanRequest = false;
		}
		this.paramNameValiMap = paramNameValiMap;
		this.uriMappingAnnt = uriMapping;
	}
	
	/**
	 * 放入非类方法的分发
	 * 
	 * @param uri Uri
	 * @param serviceName 服务名称
	 * @param serviceObj 服务对象
	 * @param reqToMethod 请求到方法
	 * @param uriMapping 分发映射注解
	 */
	public void putADispatcher(String uri, String serviceName, Object serviceObj,ReqToMethod reqToMethod, UriMapping uriMapping){
		setUri(uri);
		setServiceName(serviceName);
		setServiceObj(serviceObj);
		setReqToMethod(reqToMethod);
		// The service object's class must carry UriMapping, since its method list and remote flag
		// are read without a null check; no Method is set here, so logCtrlReqBiz and
		// paramNameValiMap are left as they were.
		UriMapping um = serviceObj.getClass().getAnnotation(UriMapping.class);
		reqMethodArr = um.method();
		remoteCanRequest = um.remoteCanRequest();
		this.uriMappingAnnt = uriMapping;
	}

	/**
	 * 设置访问的Uri
	 * 
	 * @param uri
	 */
	public void setUri(String uri) {
		if (uri == null || uri.equals("")){
			throw new IllegalArgumentException("uri is null");
		}
		if (!uri.startsWith("/")) {
			throw new IllegalArgumentException("uri must be start with '/'");
		}
		this.uri = uri;
	}

	/**
	 * 在处理请求之前
	 * 
	 */
	public void onHandleRequestStart(){
	}
	
	/**
	 * 在处理请求之后
	 * 
	 * @param cost 操作的开销时间（毫秒）
	 * @param request
	 * @param resultObj  
	 */
	public void onHandleRequestEnd(long cost, HttpServletRequest request, Object resultObj){
		// The value returned by DBOperMonitor.resetSqlCnt is taken as this request's SQL count and
		// added to the monitor with the cost in milliseconds.
		int dbSqlCnt = DBOperMonitor.resetSqlCnt(); 
		monitor.pushAccessCostAndDBSqlCnt(cost, dbSqlCnt);
		if (logCtrlReqBiz != null){
			logCtrlReqBiz.logRequest(cost, request, resultObj);
		}
	}
	
	/**
	 * 取服务名称
	 * 
	 * @return
	 */
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * 设置服务名称
	 * 
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) {
		if (serviceName == null || serviceName.equals("")){
			throw new IllegalArgumentException("serviceName is null");
		}
		this.serviceName = serviceName;
	}

	/**
	 * 取类方法名
	 * 
	 * @return
	 */
	public String getAssociatedClsMethod() {
		return associatedClsMethod;
	}
	
	/**
	 * 设置关联的类方法名
	 * 
	 * @param associatedClsMethod
	 */
	public void setAssociatedClsMethod(String associatedClsMethod) {
		if (associatedClsMethod == null || associatedClsMethod.equals("")){
			throw new IllegalArgumentException("associatedClsMethod is null");
		}
		this.associatedClsMethod = associatedClsMethod;
	}
	
	/**
	 * 取服务方法
	 * 
	 * @return
	 */
	public Method getServiceMethod() {
		return serviceMethod;
	}
	
	/**
	 * 取类方法描述串
	 * 
	 * @return
	 */
	public String getClassMethodDescString(){
		// Example: a reflected handler gives "Svc#list"; otherwise the form is "service
		// class[ReqToMethod simple name]", with empty brackets when reqToMethod is null.
		if (serviceMethod != null){
			return new StringBuilder().append(serviceMethod.getDeclaringClass().getName())
			.append("#").append(serviceMethod.getName()).toString();
		}else{
			return new StringBuilder().append(serviceObj.getClass().getName())
					.append("[").append(reqToMethod!=null?reqToMethod.getClass().getSimpleName():"").append("]").toString();
		}
	}

	/**
	 * 取关联的执行方法体，及创建服务的对象实例
	 * 
	 */
	public void fetchServiceMethod() {
		// Returns at once when the method and object are both known, or when a ReqToMethod handles
		// requests; otherwise associatedClsMethod must be set, as it is parsed without a null
		// check.
		if (serviceMethod != null && serviceObj != null){
			return;
		}
		if (reqToMethod != null){	//通过请求分发方法
			return;
		}
		// Example: "a.b.Svc.list" gives class "a.b.Svc" and method "list"; a string with no dot
		// throws.
		int i = associatedClsMethod.lastIndexOf('.');
		if (i == -1){
			throw new RuntimeException(new StringBuilder().append("associatedClsMethod[").append(associatedClsMethod)
					.append("] format error").toString());
		}
		String clsName = associatedClsMethod.substring(0, i);
		String methodName = associatedClsMethod.substring(i+1);
		// An existing serviceObj decides the class, and clsName then appears only in error
		// messages; otherwise the class is loaded through the context class loader and built with
		// its no-argument constructor.
		Class<?> cls = serviceObj != null ? serviceObj.getClass() : null;
		if (cls == null){
			try {
				cls = Thread.currentThread().getContextClassLoader().loadClass(clsName);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(new StringBuilder().append("not found class:").append(clsName).append(" error:")
						.append(e.toString()).toString());
			}
			try {
				serviceObj = cls.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(new StringBuilder().append("instance class:").append(clsName).append(" error:")
						.append(e.toString()).toString());
			}
		}
		// getMethods covers public methods, including inherited ones; the name must match exactly
		// one, so an overloaded name throws just as a missing one does.
		Method[] mthdArr = cls.getMethods();
		Method tgtMthd = null;
		for(i = 0; i<mthdArr.length; ++i){
			if (mthdArr[i].getName().equals(methodName)){
				if (tgtMthd != null){
					throw new RuntimeException(new StringBuilder().append("found more than one method[").append(methodName)
							.append("] in ").append(clsName).toString());
				}
				tgtMthd = mthdArr[i];
			}
		}
		if (tgtMthd == null){
			throw new RuntimeException(new StringBuilder().append("not found method[").append(methodName)
					.append("] in ").append(clsName).toString());
		}
		// Goes through setServiceMethod so the request logger matches the resolved method.
		setServiceMethod(tgtMthd);
	}

	/**
	 * 设置服务方法
	 * 
	 * @param serviceMethod
	 */
	public void setServiceMethod(Method serviceMethod) {
		this.serviceMethod = serviceMethod;
		// If the annotation names the base LogCtrlReqBiz class itself, the dispatcher's default
		// class replaces it when one is configured; the chosen class is built with a no-argument
		// constructor, given the annotation, and any failure is rethrown unchecked.
		LogCtrlRequest logCtrlReq = this.serviceMethod.getAnnotation(LogCtrlRequest.class);
		if (logCtrlReq != null ){
			Class<?> logBizCls = logCtrlReq.logBiz();
			if (logBizCls == LogCtrlReqBiz.class) {
				Class<?> dftLogBizCls = this.uriDispatcher.getDftLogCtrlReqBizCls();
				if (dftLogBizCls != null) {
					logBizCls = dftLogBizCls;
				}
			}
			try {
				LogCtrlReqBiz aopBiz = (LogCtrlReqBiz)logBizCls.newInstance();
				aopBiz.setLogCtrlRequest(logCtrlReq);
				logCtrlReqBiz = aopBiz;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else {
			// Cleared so that replacing the method with one lacking the annotation does not keep
			// the previous logger.
			logCtrlReqBiz = null;
		}
	}

	/**
	 * 取服务对象
	 * 
	 * @return
	 */
	public Object getServiceObj() {
		return serviceObj;
	}
	
	/**
	 * 设置服务对象
	 * 
	 * @param serviceObj
	 */
	public void setServiceObj(Object serviceObj) {
		this.serviceObj = serviceObj;
	}

	/**
	 * 取访问数量
	 * 
	 * @return
	 */
	public long getAccessCnt() {
		return monitor.getAccessCnt();
	}

	/**
	 * 取访问开销
	 * 
	 * @return
	 */
	public long getAccessCost() {
		return monitor.getAccessCost();
	}
	
	/**
	 * 取数据库访问数量
	 * 
	 * @return
	 */
	public long getDbSqlCnt() {
		return monitor.getDbSqlCnt();
	}
	
	/**
	 * 取错误数量
	 * 
	 * @return
	 */
	public long getErrorCnt() {
		return monitor.getErrorCnt();
	}

	/**
	 * 取请求转到方法
	 * 
	 * @return
	 */
	public ReqToMethod getReqToMethod() {
		return reqToMethod;
	}
	
	/**
	 * 设置请求转到方法
	 * 
	 * @param reqToMethod
	 */
	public void setReqToMethod(ReqToMethod reqToMethod) {
		this.reqToMethod = reqToMethod;
	}

	/**
	 * 取标准离差
	 * 
	 * @return
	 */
	public double getStandardDeviation(){
		return monitor.getStandardDeviation();
	}

	/**
	 * 在处理异常时
	 * 
	 * @param ex  
	 */
	public void onHandleException(Throwable ex){
		// Only the error count changes; the exception itself is not inspected.
		monitor.IncErrCnt();
	}

	/**
	 * 取监视器
	 * 
	 * @return
	 */
	public UriMapMonitor getMonitor() {
		return monitor;
	}

	/**
	 * 取方法请求
	 * 
	 * @return
	 */
	public HttpReqMethod[] getReqMethodArr() {
		return reqMethodArr;
	}
	
	/**
	 * 取支持的方法请求描述
	 * 
	 * @return
	 */
	public String getSupportReqMethods(){
		// Example: GET and POST give "GET,POST" from each element's toString; an empty array gives
		// ""; when remote requests are disallowed the result is "(internal)" whatever the methods
		// are.
		String result = "";
		if (this.remoteCanRequest){
			if (reqMethodArr != null && reqMethodArr.length != 0){
				for(int i = 0; i<reqMethodArr.length; ++i) {
					HttpReqMethod hrm = reqMethodArr[i];
					result += (i > 0 ? "," + hrm.toString() : hrm.toString());
				}
			}
		}
		else{
			result += "(internal)";
		}
		return result;
	}

	/**
	 * 取参数名与校验者列表
	 * 
	 * @return
	 */
	public HashMap<String,ParamAndValidator> getParamNameValiMap() {
		return paramNameValiMap;
	}

	/**
	 * 取分发映射注解
	 * 
	 * @return
	 */
	public UriMapping getUriMappingAnnt() {
		return uriMappingAnnt;
	}

	/**
	 * 取服务分发器
	 * 
	 * @return
	 */
	public UriDispatcher getUriDispatcher() {
		return uriDispatcher;
	}

	/**
	 * 是否在远程可访问
	 * 
	 * @return
	 */
	public boolean isRemoteCanRequest() {
		return remoteCanRequest;
	}
	
	/**
	 * 设置在远程可访问
	 * 
	 * @param remoteCanRequest
	 */
	public void setRemoteCanRequest(boolean remoteCanRequest) {
		this.remoteCanRequest = remoteCanRequest;
	}



}
