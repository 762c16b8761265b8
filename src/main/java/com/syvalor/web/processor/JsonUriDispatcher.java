/*
 * Extends the base URI dispatcher so that service methods may also take parameters bound from
 * JSON, and sets JsonRender as the renderer. Parameter checks and argument resolution defer to the
 * base class first. @JsonToBean is consulted only for what the base class rejects or resolves to
 * null. The JSON text comes from jsonParameterName when it is set, otherwise from the request
 * body.
 */
package com.syvalor.web.processor;

import com.syvalor.json.JsonToBeanTypeInfo;
import com.syvalor.json.JsonUtil;
import com.syvalor.json.TypeReference;
import com.syvalor.json.annotation.JsonToBean;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.view.JsonRender;

import java.lang.annotation.Annotation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonUriDispatcher extends UriDispatcher {
	protected JsonToBeanTypeInfo jsonToBeanTypeInfo;
	protected String jsonParameterName;
	public JsonUriDispatcher() {
	}

	public JsonUriDispatcher(ClassLoader clsLoader,boolean dynamicPutUriMap) {
		super(clsLoader,dynamicPutUriMap);
	}

	@Override
	protected void newRender(){
		render = new JsonRender();
	}
	
	@Override
	protected boolean chkMethodParameter(Class<?> cls, Annotation[] antArr) {
		// A parameter the base class already accepts stays accepted. Otherwise it passes only with
		// @JsonToBean.
		boolean b = super.chkMethodParameter(cls, antArr);
		if(!b){
			JsonToBean jsonToBean = (JsonToBean)ObjUtil.getAnnotationFromArr(antArr, JsonToBean.class);
			b = jsonToBean!=null;
		}
		return b;
	}

	/**
	 * Resolves the argument as in JsonReqToMethod. A non-empty annotation value is looked up in
	 * jsonToBeanTypeInfo, an empty one parses into argumentCls, and no payload gives null. An
	 * unknown key, a null registry or a parse failure raises IllegalArgumentException.
	 */
	protected Object getJsonToBeanArgument(HttpServletRequest request,JsonToBean jsonToBean,Class<?> argumentCls){
		String jsonStr = null;
		if(jsonParameterName!=null && ! "".equals(jsonParameterName)){
			jsonStr = request.getParameter(jsonParameterName);
		}else{
			jsonStr = getContentAsStrFromRequest(request);
		}
		if(jsonStr!=null){
			try {
				String typeInfo = jsonToBean.value();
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
				if(e instanceof IllegalArgumentException){
					throw (IllegalArgumentException)e;
				}
				throw new IllegalArgumentException(new StringBuilder("客户端传递Json转换到对象[").append(argumentCls.toString()).append("]失败").toString(),e);
			} 
		}
		return null;
	}
	
	@Override
	protected Object getInputArg(Class<?> cls, Annotation[] antArr, UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response) {
		// Only a null from the base resolution falls back to JSON. A parameter the base class
		// fills never reads the payload.
		Object retObj = super.getInputArg(cls, antArr, uriMapCfg, request, response);
		if(retObj == null){
			JsonToBean jsonToBean = (JsonToBean)ObjUtil.getAnnotationFromArr(antArr, JsonToBean.class);
			if(jsonToBean!=null){
				return getJsonToBeanArgument(request, jsonToBean, cls);
			}
			return null;
		}else{
			return retObj;
		}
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
