/*
 * Holds metadata for one service class: its target namespace, two WSDL URI strings and its
 * operations. Each OperationMeta is indexed twice, by Java Method and by request element name, so
 * an operation can be looked up from either.
 */
package com.syvalor.web.view;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WSMeta {

	/**
	 * Per-operation data: the Java method plus element names for the request, the response, the
	 * return value and the parameters.
	 */
	public static class OperationMeta {
		private Method method;
		private String retEleName;
		private String[] paramEleName;
		private String reqEleName;
		private String respEleName;

		public Method getMethod() {
			return method;
		}

		public void setMethod(Method method) {
			this.method = method;
		}

		public String getRetEleName() {
			return retEleName;
		}

		public void setRetEleName(String retEleName) {
			this.retEleName = retEleName;
		}

		public String[] getParamEleName() {
			return paramEleName;
		}

		public void setParamEleName(String[] paramEleName) {
			this.paramEleName = paramEleName;
		}

		public String getReqEleName() {
			return reqEleName;
		}

		public void setReqEleName(String reqEleName) {
			this.reqEleName = reqEleName;
		}

		public String getRespEleName() {
			return respEleName;
		}

		public void setRespEleName(String respEleName) {
			this.respEleName = respEleName;
		}

	}

	private Class<?> serviceClass;
	private String targetNamespace;

	private String wsdlBeforeSoapUri;
	private String wsdlAfterSoapUri;
	//Method->OperationMeta
	private Map<Method, OperationMeta> operMap = new HashMap<Method, OperationMeta>();
	//reqEleName->OperationMeta
	private Map<String, OperationMeta> reqOperMap = new HashMap<String, OperationMeta>();

	/**
	 * Both maps are written, so either lookup returns the same object. An operation that shares a
	 * method or a request element name with an earlier one replaces it in that map only.
	 */
	public void putOperation(OperationMeta operMeta) {
		operMap.put(operMeta.getMethod(), operMeta);
		reqOperMap.put(operMeta.reqEleName, operMeta);
	}

	public OperationMeta getOperation(Method method) {
		return operMap.get(method);
	}
	
	public OperationMeta getOperationByReqEleName(String reqEleName) {
		return reqOperMap.get(reqEleName);
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public String getWsdlBeforeSoapUri() {
		return wsdlBeforeSoapUri;
	}

	public void setWsdlBeforeSoapUri(String wsdlBeforeSoapUri) {
		this.wsdlBeforeSoapUri = wsdlBeforeSoapUri;
	}

	public String getWsdlAfterSoapUri() {
		return wsdlAfterSoapUri;
	}

	public void setWsdlAfterSoapUri(String wsdlAfterSoapUri) {
		this.wsdlAfterSoapUri = wsdlAfterSoapUri;
	}

}
