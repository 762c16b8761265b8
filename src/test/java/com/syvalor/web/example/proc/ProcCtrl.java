package com.syvalor.web.example.proc;

import com.syvalor.web.AbstractClientSession;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;

import javax.servlet.http.HttpServletRequest;

/** Controllers behind the request processors. */
@CtrlBean
public class ProcCtrl {
	@UriMapping(value = "/secure/data", name = "secure", encoded = false)
	public String secure() {
		return "secret data";
	}

	@UriMapping(value = "/internal/data", name = "internal", encoded = false)
	public String internal() {
		return "internal data";
	}

	/** Read through the dispatcher's EncodeRequestWrapper (encoded mapping). */
	@UriMapping(value = "/echo", name = "echo")
	public String echo(HttpServletRequest request) {
		return request.getParameter("text");
	}

	/** Starts the client session that holds the DES key and IV of the encoded requests. */
	@UriMapping(value = "/login", name = "login", encoded = false)
	public String login(HttpServletRequest request) {
		AppClientSession cs = new AppClientSession();
		request.getSession(true).setAttribute(AbstractClientSession.SESSION_KEY, cs);
		return cs.getReqEncodeKey() + "," + cs.getReqEncodeIv();
	}

	/** Parameters decrypted by AppEncodeReqProcessor. */
	@UriMapping(value = "/order", name = "order", encoded = false)
	public String order(HttpServletRequest request) {
		return "order for " + request.getParameter("name");
	}

	public static class AppClientSession extends AbstractClientSession {
		private static final long serialVersionUID = 1L;

		public AppClientSession() {
			newRequestEncode();
		}
	}
}
