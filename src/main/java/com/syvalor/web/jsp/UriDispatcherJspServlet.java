/*
 * Adapts the abstract JSP servlet to one dispatcher, taking its class loader and URI prefix
 * straight from that dispatcher; the servlet config is either the one set here or built on demand.
 */
package com.syvalor.web.jsp;

import com.syvalor.web.processor.UriDispatcher;

import java.net.URLClassLoader;

/**
 * 
 * a impl of {@link AbstractJspServlet}
 * 
 */
public class UriDispatcherJspServlet extends AbstractJspServlet {

	private static final long serialVersionUID = 1L;

	private UriDispatcher uriDispatcher;
	
	private SpecifiedServletConfig specServletCfg;
	
	/**
	 * constructor with parameter
	 * @param uriDispatcher {@link UriDispatcher}
	 */
	public UriDispatcherJspServlet(UriDispatcher uriDispatcher) {
		super();
		this.uriDispatcher = uriDispatcher;
	}

	@Override
	protected URLClassLoader getJspLoader() {
		// Throws ClassCastException if the dispatcher's loader is not a URLClassLoader.
		return (URLClassLoader) uriDispatcher.getClsLoader();
	}

	@Override
	protected String getUriPrefix() {
		return uriDispatcher.getUriPrefix();
	}
	
	public SpecifiedServletConfig getSpecServletCfg() {
		if (specServletCfg != null) {
			return specServletCfg;
		}
		// Without a set config, each call builds a new one with no init parameters and a name such
		// as main_JspServlet for a dispatcher named main.
		return new SpecifiedServletConfig(uriDispatcher.getServletContext(), null, uriDispatcher.getName() + "_JspServlet");
	}

	public void setSpecServletCfg(SpecifiedServletConfig specServletCfg) {
		this.specServletCfg = specServletCfg;
	}

}
