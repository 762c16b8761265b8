/*
 * Renders a ViewAndMap with Velocity, merging the template named by its view into the response
 * writer. The context is built from the ViewAndMap's map. The engine is created on first render
 * with file and classpath loaders and the configured encoding.
 */
package com.syvalor.web.view;

import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityRender extends Render {
	/**
	 * Volatile so that the double-checked creation in outputToResp publishes a fully constructed
	 * engine to other threads.
	 */
	private volatile VelocityEngine ve = null;

	/**
	 * Run by outputToResp on first use.
	 */
	public void init() {
		Properties prop = new Properties();
		prop.setProperty("resource.loader", "file,class");
		prop.setProperty("file.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.FileResourceLoader");
		prop.setProperty("class.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		prop.setProperty("ISO-8859-1", encoding);
		prop.setProperty("input.encoding", encoding);
		prop.setProperty("output.encoding", encoding);
		ve = new VelocityEngine(prop);
	}

	@Override
	public void outputToResp(Object retObj, UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if (retObj == null || OUTTORESP_SKIP == retObj)
			return;

		if (!(retObj instanceof ViewAndMap)) {
			throw new RuntimeException(
					new StringBuilder("expected ViewAndMap but [").append(retObj.getClass())
							.append("]").toString());
		}

		ViewAndMap vam = (ViewAndMap) retObj;
		// Double-checked locking creates the engine once even when several requests arrive
		// together, and avoids locking on later renders.
		if (ve == null) {
			synchronized (this) {
				if (ve == null) {
					init();
				}
			}
		}
		VelocityContext context = new VelocityContext(vam.getMap());
		Template template = ve.getTemplate(vam.getView());
		Writer writer = response.getWriter();
		template.merge(context, writer);
	}
}
