/*
 * Base class and factory for mapping configs whose uri is more than a plain path.
 * tryInstanceComplexUri tries the caret-absolute, "{name}" path-variable, Ant wildcard and
 * "class:" variants in that order and returns the first one that accepts the text, or null. The
 * base matches returns false, and the variants shown here override it.
 */
package com.syvalor.web.urimap;

import com.syvalor.web.processor.UriDispatcher;

import javax.servlet.http.HttpServletRequest;

/**
 * 可直接实现复杂uri的UriMapConfig
 */
public class ComplexUriMapConfig extends UriMapConfig {

	public ComplexUriMapConfig(UriDispatcher uriDispatcher){
		super(uriDispatcher);
	}

	/**
	 * 是否组合默认ClassUriUriMap生成的结果
	 * @return true-组合 false-单独使用
	 */
	public static boolean combineClassUriMap (String uri){
		if(uri==null){
			return true;
		}
		// Caret-absolute and "class:" mappings are used on their own. Null and every other text
		// are combined with the ClassUriUriMap result.
		if(uri.startsWith("^/")){
			return false;
		}
		else if(uri.startsWith("class:")){
			return false;
		}
		else{
			return true;
		}
	}

	public static ComplexUriMapConfig tryInstanceComplexUri(String uri, UriDispatcher uriDispatcher){
		ComplexUriMapConfig cumc=null;
		cumc=AbsoluteUriMapConfig.tryInstanceComplexUri(uri, uriDispatcher);
		if(cumc==null){
			cumc=PathVarUriMapConfig.tryInstanceComplexUri(uri, uriDispatcher);
		}
		if(cumc==null){
			cumc=AntPathPtnUriMapping.tryInstanceComplexUri(uri, uriDispatcher);
		}
		if(cumc==null){
			cumc=CustomUriMapConfig.tryInstanceComplexUri(uri, uriDispatcher);
		}
			
		return cumc;
	}


	public boolean matches(HttpServletRequest request, String serviceUri){
		return false;
	}	

}
