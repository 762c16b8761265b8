package com.syvalor.web.jsp;

import javax.servlet.jsp.JspFactory;

/**
 * helper class to hold jsp factory
 * 
 */
public class JasperJspFactoryHolder {

	private static JspFactory jasperJspFactory = null;

	private static JspFactory origJspFactory = null;

	/**
	 * get jsp factory
	 * 
	 * @return jsp factory
	 */
	public static JspFactory getJasperJspFactory() {
		return jasperJspFactory;
	}

	/**
	 * set jsp factory
	 * 
	 * @param jasperJspFactory
	 *            jsp factory
	 */
	public static void setJasperJspFactory(JspFactory jasperJspFactory) {
		JasperJspFactoryHolder.jasperJspFactory = jasperJspFactory;
	}

	/**
	 * get original jsp factory
	 * 
	 * @return original jsp factory
	 */
	public static JspFactory getOrigJspFactory() {
		return origJspFactory;
	}

	/**
	 * set original jsp factory
	 * 
	 * @param origJspFactory
	 *            original jsp factory
	 */
	public static void setOrigJspFactory(JspFactory origJspFactory) {
		JasperJspFactoryHolder.origJspFactory = origJspFactory;
	}

}
