/*
 * Matches paths that contain "{name}" segments and makes the captured values available to the
 * handling thread. matches requires the same segment count as the pattern, compares literal
 * segments exactly, and on success stores the variable values in a ThreadLocal map. getPathVar and
 * getRequestPathVarArgument read that map, and onHandleRequestEnd clears it. The ThreadLocal is
 * static, so every instance on a thread shares it, and a match by one config replaces values left
 * by another.
 */
package com.syvalor.web.urimap;

import com.syvalor.json.deser.PlainValueDeSer;
import com.syvalor.web.annotation.PathVariable;
import com.syvalor.web.processor.UriDispatcher;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PathVarUriMapConfig extends ComplexUriMapConfig {
	public PathVarUriMapConfig(UriDispatcher uriDispatcher){
		super(uriDispatcher);
	}

	private String[] uriParts;
	private int pathVarCnt=0;
	
	public static ComplexUriMapConfig tryInstanceComplexUri(String uri, UriDispatcher uriDispatcher){
		if(uri==null||uri.startsWith("/")==false){
			return null;
		}
		String[] uriPartArr = uri.split("/");
		int varCntTmp=0;
		for(int i=0;i<uriPartArr.length;i++){
			String part=uriPartArr[i];
			// A segment counts as a variable only when it is wholly wrapped in braces, so "id{x}"
			// or "{a}b" stays literal.
			if(part.startsWith("{")&&part.endsWith("}")){
				varCntTmp++;
			}
		}
		if(varCntTmp>0){
			return new PathVarUriMapConfig(uriDispatcher);
		}
		return null;
	}
	
	public void setUri(String uri){
		if (uri == null || uri.equals("")) {
			throw new IllegalArgumentException("uri is null");
		}
		if (!uri.startsWith("/")) {
			throw new IllegalArgumentException("uri must be start with '/'");
		}
		String[] uriPartArr = uri.split("/");
		int varCntTmp=0;
		for(int i=0;i<uriPartArr.length;i++){
			String part=uriPartArr[i];
			if(part.startsWith("{")&&part.endsWith("}")){
				varCntTmp++;
			}
		}
		if(varCntTmp>0){
			this.uri=uri;
			this.pathVarCnt=varCntTmp;
			this.uriParts=uriPartArr;
		}
		else{
			throw new IllegalArgumentException("not found pathvar in uri["+uri+"]");				
		}
	}
	
	private static ThreadLocal<Map<String, String>> tlPathVarMap = new ThreadLocal<Map<String, String>>();

	
	public String getPathVar(String varName){
		Map<String, String> varMap=tlPathVarMap.get();
		if(varMap!=null){
			return varMap.get(varName);
		}
		else{
			return null;
		}
	}
	
	public void clearPathVar(){
		tlPathVarMap.set(null);
	}

	public void onHandleRequestEnd(long cost, HttpServletRequest request, Object resultObj){
		// The map is cleared before the superclass runs so values do not carry over to the next
		// request handled on the same thread.
		this.clearPathVar();
		super.onHandleRequestEnd(cost, request, resultObj);
	}
	
	
	public boolean matches(HttpServletRequest request, String serviceUri){
		if(serviceUri==null){
			return false;
		}
		String[] uriPartArr = serviceUri.split("/");
		Map<String, String> pathVarMap=null;
		// The segment counts must agree: "/user/{id}" matches "/user/42" but not "/user/42/edit".
		// Because split drops trailing empties, "/user/42/" also matches, with id "42".
		if(uriParts.length!=uriPartArr.length){
			return false;
		}
			
		for(int i=0;i<uriParts.length;i++){
			String part=uriParts[i];
			boolean isPathVar=false;
			if(part.startsWith("{")&&part.endsWith("}")){
				isPathVar=true;
			}
			if(isPathVar){
				if(pathVarMap==null){
					pathVarMap=new HashMap<String, String>(pathVarCnt);
				}
				String varName=part.substring(1, part.length()-1);
				// If the same variable name appears twice, the later segment's value replaces the
				// earlier one.
				pathVarMap.put(varName, uriPartArr[i]);
				
			}
			else{
				if(part.equals(uriPartArr[i])==false){
					return false;
				}
			}
		}
		// The thread's map is replaced only on success. A failed match returns early and leaves
		// any earlier value in place.
		tlPathVarMap.set(pathVarMap);
		return true;
	}
	
	public Object getRequestPathVarArgument(PathVariable pathVar, Class<?> cls){
		String varName = pathVar.value();
		String argStr = null;
		// An empty annotation value skips the lookup, so null is passed to PlainValueDeSer for
		// conversion to cls.
		if (!"".equals(varName)) {
			argStr = this.getPathVar(varName);
		}
		return PlainValueDeSer.getDefaultInstance().doIt(argStr, cls);
	}	

}
