/*
 * Renders a ViewAndMap by processing the FreeMarker template named by its view, with its map as
 * the data model, into the response writer. The shared Configuration is built on first render,
 * because init needs the servlet context from the dispatcher set through
 * Render.init(UriDispatcher).
 */
package com.syvalor.web.view;

import com.syvalor.web.urimap.UriMapConfig;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.cache.WebappTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * FreeMarker渲染器 <br>
 * 以返回的ViewAndMap中的map作为模板参数渲染view模板 <br>
 */
public class FreeMarkerRender extends Render {
	private Configuration config = null;

	/**
	 * Uses getUriDispatcher and its servlet context, so outputToResp runs it on first use.
	 */
	public void init() {
		config = new Configuration();
		WebappTemplateLoader wtl = new WebappTemplateLoader(getUriDispatcher().getServletContext(),
				"/template");
		ClassTemplateLoader ctl = new ClassTemplateLoader(getClass(),
				"/template");
		// MultiTemplateLoader tries its loaders in order, so a template under the webapp's
		// /template wins over a classpath one with the same name.
		TemplateLoader[] loaders = new TemplateLoader[] { wtl, ctl };
		MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);

		config.setTemplateLoader(mtl);
		// A delay of 0 makes FreeMarker check for changed template files on every getTemplate
		// call.
		config.setTemplateUpdateDelay(0);
		config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		config.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);

		config.setDefaultEncoding(encoding);
		config.setOutputEncoding(encoding);
		config.setLocale(Locale.CHINA);

		// With localized lookup off, a view name is loaded as given, without trying
		// locale-suffixed variants.
		config.setLocalizedLookup(false);
		// Numbers print without grouping and with at most five decimals, e.g. 3.14159265 becomes
		// 3.14159 and 1000 stays 1000.
		config.setNumberFormat("#0.#####");
		config.setDateFormat("yyyy-MM-dd");
		config.setTimeFormat("HH:mm:ss");
		config.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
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
		synchronized (this) {
			if (config == null) {
				init();
			}
		}
		Template template = config.getTemplate(vam.getView());
		Writer writer = response.getWriter();
		try {
			// Under RETHROW_HANDLER, template errors arrive here as TemplateException and are
			// wrapped as unchecked, since the method declares only IOException.
			template.process(vam.getMap(), writer);
		} catch (TemplateException e) {
			throw new RuntimeException(e);
		}
	}
}
