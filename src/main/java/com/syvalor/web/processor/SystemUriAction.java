/*
 * Dispatcher that serves one fixed URI, by default "/SystemServlet", mapped to
 * DefaultDbHttpServletSer.processIt(request, response). Service listing is off. Its renderer
 * answers every non-null message with a 500 status.
 */
package com.syvalor.web.processor;

import com.syvalor.http.servlet.DefaultDbHttpServletSer;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.view.Render;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemUriAction extends UriDispatcher {
	protected String systemActionUri;
	public SystemUriAction(){
		this(null);
		// Runs after the mapping is registered, so setup completes before encoded-request handling
		// is switched off.
		setDoWithEncodedRequest(false);
	}
	@Override
	protected void newRender(){
		render = new Render(){
			@Override
			public void outputToResp(String msg, HttpServletResponse response, boolean succ) throws IOException {
				if(msg!=null){
					// Clears any partial output before writing. The message is encoded in the
					// response's charset, and a null message writes nothing.
					response.reset();
					setContentType(response);
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					response.getOutputStream().write(msg.getBytes(response.getCharacterEncoding()));
				}
			}
		};
	}

	public SystemUriAction(String systemActionUri) {
		super();
		this.listService = false;
		setSystemActionUri(systemActionUri);
	}

	public String getSystemActionUri() {
		return systemActionUri;
	}

	private void setSystemActionUri(String systemActionUri) {
		// A null or empty URI falls back to "/SystemServlet".
		if(systemActionUri==null || "".equals(systemActionUri))
			systemActionUri = "/SystemServlet";
		UriMapConfig uriMapCfg = new UriMapConfig(this);
		uriMapCfg.setUri(systemActionUri);
		uriMapCfg.setServiceName("系统框架服务");
		uriMapCfg.setAssociatedClsMethod("com.syvalor.http.servlet.DefaultDbHttpServletSer.processIt");
		uriMapCfg.setServiceObj(new DefaultDbHttpServletSer());
		try {
			// The lookup is by exact signature. If the method is missing, construction fails with
			// a RuntimeException.
			Method serviceMethod = DefaultDbHttpServletSer.class.getDeclaredMethod("processIt",
					new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class });
			uriMapCfg.setServiceMethod(serviceMethod);
		} catch (Exception e) {
			throw new RuntimeException(
					"not found method:com.syvalor.http.servlet.DefaultDbHttpServletSer.processIt(String,HttpServletRequest,HttpServletResponse)");
		}
		putUriMapConfig(uriMapCfg,true);
		// The field is set only after putUriMapConfig succeeds.
		this.systemActionUri = systemActionUri;
		
	}

}
