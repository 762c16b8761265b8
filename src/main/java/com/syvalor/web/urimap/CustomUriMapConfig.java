/*
 * Delegates matching to a UriMatch class named after "class:" in the uri. The factory loads that
 * class through the dispatcher's class loader, creates it with its no-argument constructor and
 * stores the instance. setUri then replaces the configured text with the instance's getUriText, so
 * it needs an object built by the factory, because the public constructor leaves uriMatch null.
 */
package com.syvalor.web.urimap;

import com.syvalor.web.processor.UriDispatcher;

import javax.servlet.http.HttpServletRequest;

/**
 * 使用引用加载class的方案
 */
public class CustomUriMapConfig extends ComplexUriMapConfig {

	public CustomUriMapConfig(UriDispatcher uriDispatcher){
		super(uriDispatcher);
	}

	private UriMatch uriMatch;

	public static ComplexUriMapConfig tryInstanceComplexUri(String uri, UriDispatcher uriDispatcher){
		if(uri==null||uri.startsWith("class:")==false){
			return null;
		}
		UriMatch uriMatchInst=null;
		String clsName=uri.substring("class:".length());
		try{
			Class<?> uriCls=uriDispatcher.getClsLoader().loadClass(clsName);
			// Any failure here, including a class that does not implement UriMatch, is wrapped in
			// a RuntimeException that names the class.
			uriMatchInst=(UriMatch)uriCls.newInstance();
		}
		catch(Exception e){
			throw new RuntimeException("can't instance class["+clsName+"]",e);
		}
		CustomUriMapConfig umc=new CustomUriMapConfig(uriDispatcher);
		umc.uriMatch=uriMatchInst;
		return umc;
	}


	public void setUri(String uri){
		if (uri == null || uri.equals("")) {
			throw new IllegalArgumentException("uri is null");
		}
		if (!uri.startsWith("class:")) {
			throw new IllegalArgumentException("uri must be start with 'class:***'");
		}
		this.uri=this.uriMatch.getUriText();
	}
	
	public boolean matches(HttpServletRequest request, String serviceUri){
		// The UriMatch receives the dispatcher and request; the serviceUri argument is not used.
		return uriMatch.matches(uriDispatcher, request);
	}	

}
