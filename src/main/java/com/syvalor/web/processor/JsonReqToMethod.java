/*
 * Decides whether a service method can be called from a JSON request and builds its argument
 * array. Request, response and dispatcher parameters are injected directly. Other parameters are
 * filled from path variables, request-to-bean binding or a JSON payload, each chosen by its
 * parameter annotation. The JSON text comes from a named request parameter or, when none is
 * configured, from the request body. Results are rendered by one JsonRender that init prepares.
 */
package com.syvalor.web.processor;

import com.syvalor.json.JsonToBeanTypeInfo;
import com.syvalor.json.JsonUtil;
import com.syvalor.json.TypeReference;
import com.syvalor.json.annotation.JsonToBean;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.web.annotation.PathVariable;
import com.syvalor.web.annotation.RequestToBean;
import com.syvalor.web.urimap.PathVarUriMapConfig;
import com.syvalor.web.urimap.ReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.view.JsonRender;
import com.syvalor.web.view.Render;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonReqToMethod implements ReqToMethod{
	protected JsonToBeanTypeInfo jsonToBeanTypeInfo;
	protected String jsonParameterName;
	
	/**
	 * One renderer per instance, shared by every call to getRender; init must run before it is
	 * used.
	 */
	private Render render = new JsonRender();
	@Override
	public void init(UriDispatcher uriDispatcher, Class<?> serviceCls) {
		render.init(uriDispatcher);
	}

	public JsonReqToMethod(){
	}
	@Override
	public boolean isAllowedMethod(UriDispatcher uriDispatcher, Method method) {
		// The parameter-type and annotation arrays are walked in parallel, and idx keeps them
		// aligned.
		Class[] paramTypeArr = method.getParameterTypes();
		Annotation[][] anntArr = method.getParameterAnnotations();
		int idx=0;
		for(Class<?> paramType : paramTypeArr){
			// isAssignableFrom accepts supertypes too, so an Object parameter counts as injectable
			// here.
			if(paramType.isAssignableFrom(HttpServletRequest.class) || paramType.isAssignableFrom(HttpServletResponse.class) || paramType.isAssignableFrom(UriDispatcher.class)){
				
			}else{
				RequestToBean reqToBean = (RequestToBean)ObjUtil.getAnnotationFromArr(anntArr[idx], RequestToBean.class);
				if(reqToBean==null){
					PathVariable pathVar = (PathVariable)ObjUtil.getAnnotationFromArr(anntArr[idx], PathVariable.class);
					// A @PathVariable counts only on a plain value type. On any other type, or
					// with no @PathVariable, the parameter needs @JsonToBean, otherwise the whole
					// method is rejected.
					if(pathVar==null || ! ObjUtil.isPlainValueType(paramType)){
						JsonToBean jsonToBean = (JsonToBean)ObjUtil.getAnnotationFromArr(anntArr[idx], JsonToBean.class);
						if(jsonToBean == null){
							return false;
						}
					}
				}
			}
			idx++;
		}
		return true;
	}

	@Override
	public Method getMethod(UriMapConfig mapping,HttpServletRequest request) {
		// Returns null, so this class supplies no method lookup of its own.
		return null;
	}
	protected Object getJsonToBeanArgument(UriDispatcher uriDisp, HttpServletRequest request,JsonToBean jsonToBean,Class<?> argumentCls){
		String jsonStr = null;
		// A non-empty jsonParameterName selects a request parameter; otherwise the whole body is
		// read through the dispatcher.
		if(jsonParameterName!=null && ! "".equals(jsonParameterName)){
			jsonStr = request.getParameter(jsonParameterName);
		}else{
			jsonStr = uriDisp.getContentAsStrFromRequest(request);
		}
		// A missing payload yields a null argument rather than an error.
		if(jsonStr!=null){
			try {
				String typeInfo = jsonToBean.value();
				// A non-empty annotation value is a key into jsonToBeanTypeInfo, used for generic
				// targets. An empty value parses straight into the declared parameter class.
				if(typeInfo!=null && !"".equals(typeInfo)){
					if(jsonToBeanTypeInfo!=null){
						TypeReference<?> tr = jsonToBeanTypeInfo.getTypeReference(typeInfo);
						if(tr!=null){
							return JsonUtil.parseJsonToBean(jsonStr, tr);
						}else{
							throw new IllegalArgumentException(new StringBuilder("在定制化Json转化信息库中没有找到：").append(typeInfo).toString());
						}
					}else{
						throw new IllegalArgumentException("定制化Json转化信息库为空");
					}
				}else{
					return JsonUtil.parseJsonToBean(jsonStr, argumentCls);
				}
			} catch (Exception e) {
				// Errors raised above pass through unchanged so their messages survive. Any other
				// parse failure is wrapped with the target class in the message.
				if(e instanceof IllegalArgumentException){
					throw (IllegalArgumentException)e;
				}
				throw new IllegalArgumentException(new StringBuilder("客户端传递Json转换到对象[").append(argumentCls.toString()).append("]失败").toString(),e);
			} 
		}
		return null;
	}
	@Override
	public Object[] getMethodAgrs(UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response) {
		Method method = uriMapCfg.getServiceMethod();
		Class[] paramTypeArr = method.getParameterTypes();
		Annotation[][] anntArr = method.getParameterAnnotations();
		int idx=0;
		Object[] args = new Object[paramTypeArr.length];
		for(Class<?> paramType : paramTypeArr){
			// Checks run in a fixed order: request, response, dispatcher, then @PathVariable,
			// @RequestToBean and @JsonToBean. The first match wins.
			if(paramType.isAssignableFrom(HttpServletRequest.class)){
				args[idx] = request;
			}else if(paramType.isAssignableFrom(HttpServletResponse.class)){
				args[idx] = response;
			}else if(paramType.isAssignableFrom(UriDispatcher.class)){
				args[idx] = uriMapCfg.getUriDispatcher();
			}else{
				PathVariable pathVar = (PathVariable)ObjUtil.getAnnotationFromArr(anntArr[idx], PathVariable.class);
				// A path variable is resolved only by a PathVarUriMapConfig. Under any other
				// config the parameter falls through to the later annotations.
				if(pathVar!=null && uriMapCfg instanceof PathVarUriMapConfig){
					args[idx] = ((PathVarUriMapConfig)uriMapCfg).getRequestPathVarArgument(pathVar, paramType);
				}else{
					RequestToBean reqToBean = (RequestToBean)ObjUtil.getAnnotationFromArr(anntArr[idx], RequestToBean.class);
					if(reqToBean!=null){
						args[idx] = uriMapCfg.getUriDispatcher().getReqeustToBeanArgument(request, reqToBean, paramType);
					}else{
						JsonToBean jsonToBean = (JsonToBean)ObjUtil.getAnnotationFromArr(anntArr[idx], JsonToBean.class);
						if(jsonToBean!=null){
							args[idx] = getJsonToBeanArgument(uriMapCfg.getUriDispatcher(),request, jsonToBean, paramType);
						}else{
							// A parameter with none of the supported annotations receives null.
							args[idx]=null;
						}
					}
				}
			}
			idx++;
		}
		return args;
	}

	@Override
	public Render getRender(UriDispatcher uriDispatcher) {
		return render;
	}

	@Override
	public Object defaultHandle(UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Returns null, so this class does no fallback handling.
		return null;
	}
	public JsonToBeanTypeInfo getJsonToBeanTypeInfo() {
		return jsonToBeanTypeInfo;
	}
	public void setJsonToBeanTypeInfo(JsonToBeanTypeInfo jsonToBeanTypeInfo) {
		this.jsonToBeanTypeInfo = jsonToBeanTypeInfo;
	}
	public String getJsonParameterName() {
		return jsonParameterName;
	}
	public void setJsonParameterName(String jsonParameterName) {
		this.jsonParameterName = jsonParameterName;
	}

}
