package com.syvalor.web.jsp;

import java.io.IOException;
import java.net.URLClassLoader;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

/**
 * Runs JSP pages with a Jasper JspServlet of its own, loaded from {@link #getJspLoader()} (which
 * is also the class loader JSPs compile and run against). Jasper installs its own JspFactory; it is
 * kept in {@link JasperJspFactoryHolder} and swapped in only while a page runs, so the container's
 * JSP engine keeps its factory. The page path is the request path after the context path and
 * {@link #getUriPrefix()}.
 */
public abstract class AbstractJspServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Jasper's servlet, from the JSP engine on the class path.
	 */
	public static final String JASPER_SERVLET_CLS = "org.apache.jasper.servlet.JspServlet";

	private Servlet jasperServlet;

	protected abstract URLClassLoader getJspLoader();

	protected abstract String getUriPrefix();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Thread thread = Thread.currentThread();
		ClassLoader oldLoader = thread.getContextClassLoader();
		JspFactory origFactory = JspFactory.getDefaultFactory();
		thread.setContextClassLoader(getJspLoader());
		try {
			jasperServlet = (Servlet) getJspLoader().loadClass(JASPER_SERVLET_CLS).newInstance();
			jasperServlet.init(config);
			JasperJspFactoryHolder.setOrigJspFactory(origFactory);
			JasperJspFactoryHolder.setJasperJspFactory(JspFactory.getDefaultFactory());
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException("load JSP engine[" + JASPER_SERVLET_CLS + "] error", e);
		} finally {
			JspFactory.setDefaultFactory(origFactory);
			thread.setContextClassLoader(oldLoader);
		}
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		String prefix = getUriPrefix();
		if (prefix != null && uri.startsWith(prefix)) {
			uri = uri.substring(prefix.length());
		}
		final String jspPath = uri;
		HttpServletRequest jspReq = new HttpServletRequestWrapper(request) {
			@Override
			public String getServletPath() {
				return jspPath;
			}

			@Override
			public String getPathInfo() {
				return null;
			}
		};

		Thread thread = Thread.currentThread();
		ClassLoader oldLoader = thread.getContextClassLoader();
		JspFactory origFactory = JspFactory.getDefaultFactory();
		thread.setContextClassLoader(getJspLoader());
		JspFactory.setDefaultFactory(JasperJspFactoryHolder.getJasperJspFactory());
		try {
			jasperServlet.service(jspReq, response);
		} finally {
			JspFactory.setDefaultFactory(origFactory);
			thread.setContextClassLoader(oldLoader);
		}
	}

	@Override
	public void destroy() {
		if (jasperServlet != null) {
			jasperServlet.destroy();
			jasperServlet = null;
		}
		super.destroy();
	}
}
