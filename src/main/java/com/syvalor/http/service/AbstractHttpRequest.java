/*
 * Base class for an HTTP request that follows the servlet request API. It parses the request line
 * and headers read through the subclass's readLine, collects query-string and url-encoded POST
 * body parameters, and answers header, parameter, attribute and cookie-based session lookups from
 * those maps. reset clears the state so the object can serve another request. parseHttpHeader
 * fills method, uri, query parameters and headers, and settles the content length. Body parameters
 * are parsed lazily on the first parameter access. The body stream, the reader and form parsing
 * exclude each other through flags, and chkAndFetchAllRequestData drains any unread body. Many
 * servlet methods just throw UnsupportedOperationException.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public abstract class AbstractHttpRequest implements HttpRequestIntf {
	protected final static String FORM_URLENCODE = "application/x-www-form-urlencoded";

	/**
	 * Adapts an Iterator to the Enumeration that the header-name and parameter-name getters
	 * return.
	 */
	static class IteratorEnumeration implements Enumeration<String> {
		public Iterator<String> keyIterator;

		IteratorEnumeration(Iterator<String> keyIterator) {
			this.keyIterator = keyIterator;
		}

		@Override
		public boolean hasMoreElements() {
			return keyIterator.hasNext();
		}

		@Override
		public String nextElement() {
			return keyIterator.next();
		}
	}

	protected String contextPath;
	protected String uri;
	protected String queryString;
	// GET or POST
	protected String method;
	protected String charEncode = "UTF-8";
	protected int headLen;
	protected int contentLen;
	protected int allLen;
	protected boolean requestDataOk;
	protected boolean parseHeaderOk;
	protected boolean keepAlive;
	protected boolean bodyParamParsed;
	protected long reqStartTime;
	protected InputStream bodyInputStream;
	protected boolean inputStreamToClient;
	protected BufferedReader bodyReader;
	/**
	 * Each value is a String for a single occurrence and becomes a List<String> once the name
	 * repeats; requestHeaders uses a Vector the same way.
	 */
	protected Map<String, Object> parameterMap = new HashMap<String, Object>();
	protected Map<String, Serializable> requestHeaders = new HashMap<String, Serializable>();
	// created lazily on first setAttribute
	protected Hashtable<String, Object> requestAttributes = null;
	protected AbstractHttpServer server;
	protected HttpWorkContext workContext;

	/**
	 * Clears every per-request field so the same object can take another request; charEncode goes
	 * back to UTF-8.
	 */
	void reset() {
		method = null;
		queryString = null;
		uri = null;
		charEncode = "UTF-8";
		allLen = contentLen = headLen = 0;
		bodyParamParsed = keepAlive = parseHeaderOk = false;
		bodyInputStream = null;
		inputStreamToClient = requestDataOk = false;
		bodyReader = null;
		requestHeaders.clear();
		parameterMap.clear();
		requestAttributes = null;
	}

	protected abstract Socket getRemoteSocket();

	/**
	 * Parses the body first so POST form fields are included. A repeated name returns its first
	 * value: "a=1&a=2" stores [1, 2] and returns "1".
	 */
	public String getParameter(String parameterName) {
		this.parseBodyParameter();
		Object obj = parameterMap.get(parameterName);
		if (obj != null) {
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj instanceof List) {
				@SuppressWarnings("rawtypes")
				List list = (List) obj;
				return (String) list.get(0);
			} else {
				return String.valueOf(obj);
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns every value in arrival order, query-string values before body values, or null when
	 * the name is absent.
	 */
	public String[] getParameterValues(String parameterName) {
		this.parseBodyParameter();
		Object obj = parameterMap.get(parameterName);
		if (obj != null) {
			if (obj instanceof String) {
				return new String[] { (String) obj };
			} else if (obj instanceof List) {
				return ((List<?>) obj).toArray(new String[0]);
			} else {
				return new String[] { String.valueOf(obj) };
			}
		} else {
			return null;
		}
	}

	public String getQueryString() {
		return queryString;
	}

	/**
	 * Runs at most once and only for POST with a form-urlencoded content type. The flag is set
	 * after getBodyInputStream because that method throws once the flag is true.
	 */
	protected void parseBodyParameter() {
		if (!bodyParamParsed) {
			String contentType = this.getContentType();
			if ("POST".equals(this.method) && contentType != null && contentType.startsWith(FORM_URLENCODE)) {
				InputStream bodyStream = this.getBodyInputStream();
				bodyParamParsed = true;
				byte[] buffer = new byte[1024];
				int currPos = 0;
				try {
					// Reads byte by byte and stops after contentLen bytes so it never reads past
					// this request's body. Empty pieces such as those from "&&" are skipped
					// because currPos is still 0.
					int b = bodyStream.read();
					int bodyReadCnt = 1;
					while (b != -1) {
						if (b == '&') {
							if (currPos > 0) {
								// Bytes are decoded with charEncode here, so setCharacterEncoding
								// only affects parameters if it is called before the first
								// parameter access.
								String param = new String(buffer, 0, currPos, charEncode);
								parseAParameterNameValue(param);
								currPos = 0;
							}
						} else {
							// The buffer grows by half when full: 1024, then 1536, then 2304.
							if (currPos >= buffer.length) {
								int oldLen = buffer.length;
								int newLen = oldLen + oldLen / 2;
								byte[] newBs = new byte[newLen];
								System.arraycopy(buffer, 0, newBs, 0, oldLen);
								buffer = newBs;
							}
							buffer[currPos++] = (byte) b;
						}

						if (bodyReadCnt >= this.contentLen)
							break;
						b = bodyStream.read();
						bodyReadCnt++;
					}
					requestDataOk = true;
					if (currPos > 0) { // last parameter has no trailing '&'
						String param = new String(buffer, 0, currPos, charEncode);
						parseAParameterNameValue(param);
						currPos = 0;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Splits at the first '=' and URL-decodes only the value: "x=a%20b" stores x → "a b", and
	 * "flag" stores flag → null. A repeated name turns the stored String into a list that collects
	 * later values.
	 */
	protected void parseAParameterNameValue(String param) {
		if (param == null || "".equals(param)) {
			return;
		}
		int index = param.indexOf('=');
		String paramName = "";
		String paramValue = null;
		if (index != -1) {
			paramName = param.substring(0, index);
			paramValue = param.substring(index + 1);
			try {
				paramValue = URLDecoder.decode(paramValue, charEncode);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			paramName = param;
		}

		if (parameterMap.containsKey(paramName)) {
			// old
			Object paramVal = parameterMap.get(paramName);
			List<String> valueList;
			if (paramVal instanceof String) {
				valueList = new ArrayList<String>();
				valueList.add((String) paramVal);
				valueList.add(paramValue);
				parameterMap.put(paramName, valueList);
			} else if (paramVal instanceof List) {
				valueList = (List<String>) parameterMap.get(paramName);
				valueList.add(paramValue);
			} else {
				throw new RuntimeException("unsupported parameter value type:" + paramVal.getClass().getName());
			}
		} else {
			// new
			parameterMap.put(paramName, paramValue);
		}
	}

	/**
	 * Called while the request line is parsed, so query parameters are stored before any body
	 * parameters.
	 */
	protected void parseQueryString() {
		String[] paramArr = this.queryString.split("&");
		for (int i = 0; i < paramArr.length; i++) {
			String param = paramArr[i];
			parseAParameterNameValue(param);
		}
	}

	protected abstract String readLine() throws IOException;

	/**
	 * Returns false when the uri is not under the root: with root "/app", "/app/x" and "/app"
	 * pass, while "/apple" fails. contextPath is set either way and the uri is left unchanged.
	 */
	boolean doWithUriByContextRoot(String contextRoot) {
		if (contextRoot == null || "".equals(contextRoot)) {
			this.contextPath = "";
		} else {
			this.contextPath = contextRoot;
			if (!this.uri.startsWith(contextRoot))
				return false;

			String newUri = uri.substring(contextRoot.length());
			if (newUri.length() > 0 && newUri.charAt(0) != '/') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads lines until end of input or the blank line that ends the headers. Only a line starting
	 * with "GET " or "POST " is taken as the request line; any other line must contain ": ", or it
	 * throws.
	 */
	void parseHttpHeader() throws IOException {
		String line = this.readLine();
		while (line != null && line.length() > 0) {
			if (line.startsWith("GET ") || line.startsWith("POST ")) {
				if (line.charAt(0) == 'G') {
					this.method = "GET";
				} else {
					this.method = "POST";
				}
				String[] strArr = line.split(" ");
				String uriAndQuery = strArr[1];
				int index = uriAndQuery.indexOf("?");
				if (index != -1) {
					this.uri = uriAndQuery.substring(0, index);
					this.queryString = uriAndQuery.substring(index + 1);// not include '?';
					this.parseQueryString();
				} else {
					this.uri = uriAndQuery;
				}

				// HTTP/1.1 turns keep-alive on; a Connection header read later can switch it
				// either way.
				if (strArr.length > 2 && strArr[2].equals("HTTP/1.1")) {
					this.keepAlive = true;
				}
			} else {
				int index = line.indexOf(": ");
				if (index == -1) {
					throw new RuntimeException("unsupported line:" + line);
				}
				String headName = line.substring(0, index);
				String headValue = line.substring(index + 2);
				// A header name that repeats is stored as a Vector holding every value in order.
				if (!requestHeaders.containsKey(headName)) {
					requestHeaders.put(headName, headValue);
				} else {
					Object obj = requestHeaders.get(headName);
					if (!(obj instanceof Vector<?>)) {
						@SuppressWarnings("rawtypes")
						Vector<String> v = new Vector();
						v.add(String.valueOf(obj));
						v.add(headValue);
						requestHeaders.put(headName, v);
					} else {
						Vector v = (Vector) obj;
						v.add(headValue);
					}
				}
			}
			line = this.readLine();
		}
		// If input ended before the blank line, parseHeaderOk stays false and no length is
		// computed.
		if (line != null && line.length() == 0) {
			if ("POST".equals(this.method)) {
				String lenKey = null;
				// Content-Length is found regardless of case, but every other header lookup here
				// and in the getters matches the exact name.
				for (String k : requestHeaders.keySet()) {
					if ("Content-Length".equalsIgnoreCase(k))
						lenKey = k;
				}
				if (lenKey != null) {
					contentLen = Integer.parseInt((String) requestHeaders.get(lenKey));
					allLen = this.contentLen + this.headLen;
				} else {
					throw new RuntimeException("not found request header:Content-Length!");
				}
			} else {
				// A GET has no body to read, so its data counts as complete at once.
				this.requestDataOk = true;
				this.allLen = this.headLen;
			}
			this.parseHeaderOk = true;
			if (requestHeaders.containsKey("Connection")) {
				String connAction = (String) requestHeaders.get("Connection");
				if ("Keep-Alive".equalsIgnoreCase(connAction)) {
					this.keepAlive = true;
				} else if ("Close".equalsIgnoreCase(connAction)) {
					this.keepAlive = false;
				}
			}

			if (this.server.logger != null && this.server.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
				String msg = "parse client request header ok;" + "method:" + method + ";uri:" + this.uri + ";queryString:" + this.queryString + ";contentLen:"
						+ this.contentLen + ";client(" + this.getClientString()+")";
				this.server.logger.info(msg);
			}

		}
	}

	protected abstract String getClientString();

	public void close() {

	}

	public void finish() {

	}

	public String getAuthType() {
		throw new UnsupportedOperationException();
	}

	public String getContextPath() {
		return contextPath;
	}

	public long getDateHeader(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Matches the exact header name; a repeated header returns its first value, and an absent one
	 * returns null.
	 */
	public String getHeader(String headerName) {
		Object obj = this.requestHeaders.get(headerName);
		if (!(obj instanceof Vector)) {
			return (String) obj;
		} else {
			Vector v = (Vector) obj;
			return (String) v.get(0);
		}
	}

	public Enumeration<String> getHeaderNames() {
		return new IteratorEnumeration(this.requestHeaders.keySet().iterator());
	}

	/**
	 * An absent header yields an empty enumeration rather than null.
	 */
	public Enumeration<String> getHeaders(String headerName) {
		Object obj = this.requestHeaders.get(headerName);
		if (!(obj instanceof Vector)) {
			@SuppressWarnings("rawtypes")
			Vector<String> v = new Vector(1);
			if (obj != null)
				v.add(String.valueOf(obj));
			return v.elements();
		} else {
			return ((Vector) obj).elements();
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the header is absent or not a number.
	 */
	public int getIntHeader(String headerName) {
		return Integer.parseInt(getHeader(headerName));
	}

	public String getMethod() {
		return method;
	}

	public String getPathInfo() {
		throw new UnsupportedOperationException();
	}

	public String getPathTranslated() {
		throw new UnsupportedOperationException();
	}

	public String getRemoteUser() {
		throw new UnsupportedOperationException();
	}

	public String getRequestURI() {
		return this.uri;
	}

	/**
	 * Built from the Host header and the uri; the query string is not included.
	 */
	public StringBuffer getRequestURL() {
		StringBuffer sbf = new StringBuffer();
		sbf.append("http://").append(this.getHeader("Host")).append(uri);
		return sbf;
	}

	public String getRequestedSessionId() {
		throw new UnsupportedOperationException();
	}

	public String getServletPath() {
		throw new UnsupportedOperationException();
	}

	public Principal getUserPrincipal() {
		throw new UnsupportedOperationException();
	}

	public boolean isRequestedSessionIdFromCookie() {
		throw new UnsupportedOperationException();
	}

	public boolean isRequestedSessionIdFromURL() {
		throw new UnsupportedOperationException();
	}

	public boolean isRequestedSessionIdFromUrl() {
		throw new UnsupportedOperationException();
	}

	public boolean isRequestedSessionIdValid() {
		throw new UnsupportedOperationException();
	}

	public boolean isUserInRole(String role) {
		throw new UnsupportedOperationException();
	}

	public Object getAttribute(String name) {
		if (this.requestAttributes == null)
			return null;
		return this.requestAttributes.get(name);
	}

	/**
	 * With no attribute ever set, an empty enumeration is returned.
	 */
	public Enumeration<String> getAttributeNames() {
		if (this.requestAttributes == null)
			return new Enumeration<String>() {

				@Override
				public boolean hasMoreElements() {
					return false;
				}

				@Override
				public String nextElement() {
					return null;
				}

			};
		return this.requestAttributes.keys();
	}

	public String getCharacterEncoding() {
		return this.charEncode;
	}

	public int getContentLength() {
		return this.contentLen;
	}

	public String getContentType() {
		return this.getHeader("Content-Type");
	}

	/**
	 * Marks the stream as handed out so getReader refuses afterwards; it refuses in turn once the
	 * reader exists or form parameters were parsed.
	 */
	@Override
	public InputStream getBodyInputStream() {
		if (this.bodyReader != null)
			throw new IllegalStateException("already invoke method:getReader()!");
		if (this.bodyParamParsed)
			throw new IllegalStateException("content-type:" + FORM_URLENCODE + ";can't invoke getInputStream();");
		this.inputStreamToClient = true;
		return bodyInputStream;
	}

	public Locale getLocale() {
		throw new UnsupportedOperationException();
	}

	public Enumeration getLocales() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a new map in which each value is a String[]; a null value from a name without '='
	 * stays null.
	 */
	public Map getParameterMap() {
		this.parseBodyParameter();
		HashMap map = new HashMap(this.parameterMap.size());
		Iterator itr = this.parameterMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			String keyName = (String) entry.getKey();
			Object val = entry.getValue();
			if (val instanceof String) {
				val = new String[] { (String) val };
			} else if (val instanceof List) {
				List lst = (List) val;
				String strs[] = new String[lst.size()];
				lst.toArray(strs);
				val = strs;
			}
			map.put(keyName, val);
		}
		return map;
	}

	public Enumeration<String> getParameterNames() {
		this.parseBodyParameter();
		return new IteratorEnumeration(this.parameterMap.keySet().iterator());
	}

	public String getProtocol() {
		return "HTTP/1.1";
	}

	/**
	 * The reader is created once, using charEncode at that moment, and later calls return the same
	 * instance.
	 */
	public BufferedReader getReader() throws IOException {
		if (this.inputStreamToClient)
			throw new IllegalStateException("already invoke method:getInputStream()!");

		if (bodyReader == null) {
			bodyReader = new BufferedReader(new InputStreamReader(bodyInputStream, charEncode));
		} else {
			return bodyReader;
		}
		return bodyReader;
	}

	public String getRealPath(String path) {
		throw new UnsupportedOperationException();
	}

	public String getRemoteAddr() {
		return this.getRemoteSocket().getInetAddress().getHostAddress();
	}

	public String getRemoteHost() {
		return this.getRemoteSocket().getInetAddress().getHostName();
	}

	public String getScheme() {
		return "http";
	}

	/**
	 * Drops any port from Host, so "example.com:8080" gives "example.com"; without Host it falls
	 * back to the socket's local address.
	 */
	public String getServerName() {
		String host = this.getHeader("Host");
		if (host == null)
			return this.getRemoteSocket().getLocalAddress().getHostAddress();
		int index = host.indexOf(":");
		if (index != -1) {
			return host.substring(0, index);
		}
		return host;
	}

	public int getServerPort() {
		return server.listenPort;
	}

	public boolean isSecure() {
		return false;
	}

	public void removeAttribute(String name) {
		if (this.requestAttributes != null)
			this.requestAttributes.remove(name);
	}

	public void setAttribute(String name, Object value) {
		if (this.requestAttributes == null)
			this.requestAttributes = new Hashtable<String, Object>();
		this.requestAttributes.put(name, value);
	}

	@Override
	public AbstractHttpSession getSessionInner() {
		return this.getSessionInner(true);
	}

	@Override
	public AbstractHttpSession getSessionInner(boolean create) {
		return this.getSessionInner(create, true);
	}

	/**
	 * Takes the session id from the Cookie header between SESSION_KEY_NAME= and the next ';': with
	 * "a=1; K=xyz; b=2" and K as the key name, the id is "xyz". A session that is found only has
	 * its access time updated when setAccessTime is true.
	 */
	@Override
	public AbstractHttpSession getSessionInner(boolean create, boolean setAccessTime) {
		AbstractHttpSession session = null;
		String cookie = (String) this.requestHeaders.get("Cookie");
		String sessionId = null;
		if (cookie != null) {
			int sessionKeyIndex = cookie.indexOf(AbstractHttpSession.SESSION_KEY_NAME + "=");
			if (sessionKeyIndex != -1) {
				int semicolonIndex = cookie.indexOf(";", sessionKeyIndex);
				int keyLength = AbstractHttpSession.SESSION_KEY_NAME.length() + "=".length();
				if (semicolonIndex != -1) {
					sessionId = cookie.substring(sessionKeyIndex + keyLength, semicolonIndex);
				} else {
					sessionId = cookie.substring(sessionKeyIndex + keyLength);
				}
				session = (AbstractHttpSession) this.server.getSessionMap().get(sessionId);
				if (session != null && setAccessTime)
					session.lastAccessedTime = System.currentTimeMillis();
			}
		}
		// When no session was found and create is true, a new one is made. The Cookie header is
		// rewritten so that a later call in this request reads the new id, and Set-Cookie is added
		// to the response of the current work context.
		if (session == null && create) {
			session = this.server.newHttpSession();
			String sessionCookie = AbstractHttpSession.SESSION_KEY_NAME + "=" + session.getId();
			if (cookie != null && sessionId != null) {
				cookie = cookie.replace(AbstractHttpSession.SESSION_KEY_NAME + "=" + sessionId, sessionCookie);
			} else if (cookie != null) {
				cookie += "; " + sessionCookie;
			} else {
				cookie = sessionCookie;
			}
			this.requestHeaders.put("Cookie", cookie);

			AbstractHttpResponse resp = workContext.response;
			resp.addHeader("Set-Cookie", AbstractHttpSession.SESSION_KEY_NAME + "=" + session.getId());
		}
		return session;
	}

	/**
	 * Only decoding done after this call uses the new encoding.
	 */
	@Override
	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		this.charEncode = encoding;
	}

	public boolean isRequestDataOk() {
		return this.requestDataOk;
	}

	/**
	 * Reads and discards body bytes until the stream reports end of input.
	 */
	protected void fetchRemainData() {
		try {
			int i = 0;
			while ((i = this.bodyInputStream.read()) != -1) {
				;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drains the body only when it was not already consumed, as it is after a GET or a parsed
	 * form, and then marks the data complete.
	 */
	public void chkAndFetchAllRequestData() {
		if (!this.requestDataOk) {
			this.fetchRemainData();
			this.requestDataOk = true;
		}
	}

}
