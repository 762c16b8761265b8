/*
 * Sends HTTP requests and SOAP calls, and builds diagnostic text about incoming servlet requests.
 * A call is described by an HttpReqObj, which getHttpContent either hands to HttpUtilByHttpclient
 * or sends itself through HttpURLConnection. In the second case it posts the body if there is one,
 * then returns the reply as a string or passes the open stream to a ResponseCallback. The SOAP
 * methods wrap the body in an envelope, send it as text/xml through getHttpContent and parse the
 * reply down to the first element inside Body. State shared by all calls is static: the default
 * read timeout and a lazily loaded http stream handler. The servlet helpers resolve the client
 * address, set no-cache headers, dump request details for error logs and form-encode parameter
 * maps.
 */
package com.syvalor.util.net;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.VMUtil;
import com.syvalor.util.XmlUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.OrigHttpRequest;
import com.syvalor.web.processor.EncodeRequestWrapper;
import com.syvalor.web.validate.ValidatorRequestWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@SuppressWarnings("restriction")
public class HttpUtil {
	/**
	 * Mutable holder of one request's options, read by getHttpContent when the request is sent.
	 * timeOut copies defaultTimeout when the object is constructed, so a later setDefaultTimeout
	 * does not change objects that already exist.
	 */
	public static class HttpReqObj {
		/**
		 * url
		 */
		public String url;

		/**
		 * 发送到服务器的请求内容
		 */
		public String reqBody;

		/**
		 * 连接超时时间(ms)
		 */
		public int connectTimeOut = 10000;

		/**
		 * 请求超时时间(ms)
		 */
		public int timeOut = defaultTimeout;

		/**
		 * 需要添加到http head的项,每个项包含数组,例如{{"name","tom"},{"age","18"}}
		 */
		public List<String[]> headNameValueList;
		/***
		 * 在发送请求时是否使用用户名和密码
		 */
		public String user;
		/**
		 * Used only together with user: getHttpContent switches to the HttpClient path only when
		 * both are non-null and non-empty.
		 */
		public String pwd;

		/**
		 * ContentType
		 */
		public String contentType;

		/**
		 * 发送请求时的编码,例如"UTF-8"
		 */
		public String reqCharEncode;

		/**
		 * 接收内容时,使用哪种编码解释,默认值会在http头中的charset属性中查找,如果在无法找到,使用系统默认值 (ps:如果使用了回调respCallback,则该项不起作用)
		 */
		public String respCharEncode;

		/**
		 * 使用回调
		 */
		public ResponseCallback respCallback;
		
		/**
		 * When true, getHttpContent always goes through HttpUtilByHttpclient, with or without
		 * credentials.
		 */
		public boolean useHttpClient;
	}

	/**
	 * Receives the response stream while it is still open; getHttpContent closes it and
	 * disconnects right after doIt returns, so the stream must be consumed inside doIt. charEncode
	 * comes from the reply's Content-Type charset if present, else respCharEncode, and may be
	 * null.
	 */
	public static interface ResponseCallback {
		void doIt(InputStream is, String charEncode, int respCode, Map<String, List<String>> headers);
	}
	
	/**
	 * Read timeout in milliseconds (120000). It seeds each new HttpReqObj.timeOut and replaces any
	 * negative timeOut at send time.
	 */
	private static int defaultTimeout = 1000 * 60 * 2;
	
	public static int getDefaultTimeout() {
		return defaultTimeout;
	}
	
	public static void setDefaultTimeout(int defaultTimeout) {
		HttpUtil.defaultTimeout = defaultTimeout;
	}

	public static String getHttpContent(String httpUrlStr) {
		return getHttpContent(httpUrlStr, null);
	}

	public static String getHttpContent(String httpUrlStr, String responseCharEncode) {
		HttpReqObj reqObj = new HttpReqObj();
		reqObj.url = httpUrlStr;
		reqObj.respCharEncode = responseCharEncode;
		return getHttpContent(reqObj);
	}
	/**
	 * Flag and handler for a double-checked lazy load. The flag is set even when loading fails, so
	 * a failed load is not retried and httpHandler stays null.
	 */
	private static volatile boolean httpStreamHandlerLoaded = false;
	private static volatile URLStreamHandler httpHandler = null;
	private static URLStreamHandler getHandlerByUrl(String url) {
		if (url.length() > 5 && url.charAt(4) == ':') {
			char[][] protocal = new char[][] { { 'h', 'H' }, { 't', 'T' }, { 't', 'T' }, { 'p', 'P' } };
			int i = 0;
			boolean ok = true;
			for (char[] pair : protocal) {
				char c = url.charAt(i++);
				if (c == pair[0] || c == pair[1]) {

				} else {
					ok = false;
					break;
				}
			}
			if (ok) {
				if (!httpStreamHandlerLoaded) {
					synchronized (HttpUtil.class) {
						if (!httpStreamHandlerLoaded) {
							String clsName = "sun.net.www.protocol.http.Handler";
							try {
								// Loaded through the thread's context class loader on the first
								// http URL; any failure is swallowed and leaves httpHandler null.
								ClassLoader cl = Thread.currentThread().getContextClassLoader();
								Class<?> cls = cl.loadClass(clsName);
								httpHandler =(URLStreamHandler) cls.newInstance();
							} catch (Exception e) {
							}
							httpStreamHandlerLoaded = true;
						}
					}
				}
				return httpHandler;
			}
		}
		return null;
	}

	/**
	 * post http请求服务
	 * 
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getHttpContent(HttpReqObj reqObj) {
		// 若有用户名和密码，则使用另一种方式
		if(reqObj.useHttpClient || (reqObj.user != null && !"".equals(reqObj.user) && reqObj.pwd != null && !"".equals(reqObj.pwd))) {
			// A user without a password, or the reverse, stays on the HttpURLConnection path below
			// and sends no credentials at all.
			return HttpUtilByHttpclient.getHttpContentByHttpClient(reqObj);
		}
		String postContent = reqObj.reqBody;

		int timeout = reqObj.timeOut;
		try {
			
			URLStreamHandler handler = getHandlerByUrl(reqObj.url);
			// With a null handler the URL constructor looks up the default handler for the
			// protocol, so https and other schemes still work.
			URL url = new URL(null,reqObj.url,handler);
			
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			try {
				// 设置请求的超时时间
				if (timeout < 0) {
					// Only negative values fall back to the default; zero is passed on unchanged,
					// and HttpURLConnection treats a zero read timeout as no timeout.
					timeout = defaultTimeout;
				}
				// Both timeouts are applied only when VMUtil reports JDK 5 or later.
				if (VMUtil.isJdk5AndAbove()) {
					urlConn.setConnectTimeout(reqObj.connectTimeOut);
					urlConn.setReadTimeout(timeout);
				}
				// With a null or empty reqBody a plain GET is sent. Headers, contentType and
				// reqCharEncode are then never applied, since they are set only inside this
				// branch.
				if (postContent != null && !postContent.equals("")) {
					// 该操作会将原请求改为post请求
					urlConn.setRequestMethod("POST");

					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					// 设置是否进行缓存
					urlConn.setUseCaches(false);

					List<String[]> headNameValueList = reqObj.headNameValueList;
					if (headNameValueList != null) {
						for (int i = 0; i < headNameValueList.size(); i++) {
							String[] headNameValue = headNameValueList.get(i);
							// Each array needs at least two elements: index 0 is the header name,
							// index 1 its value.
							urlConn.setRequestProperty(headNameValue[0], headNameValue[1]);
						}
					}
					String contentType = reqObj.contentType;
					if (contentType == null) {
						contentType = "application/x-www-form-urlencoded";
					}
					// Example: contentType null and reqCharEncode "UTF-8" give
					// "application/x-www-form-urlencoded; charset=UTF-8". An explicitly empty
					// contentType sends no Content-Type header at all.
					if (!((reqObj.reqCharEncode == null) || "".equals(reqObj.reqCharEncode)) && !contentType.equals("")) {
						contentType += "; charset=" + reqObj.reqCharEncode;
					}
					if (contentType != null && !"".equals(contentType)) {
						urlConn.setRequestProperty("Content-Type", contentType);
					}

					OutputStream os = urlConn.getOutputStream();
					try {
						if ((reqObj.reqCharEncode == null) || "".equals(reqObj.reqCharEncode)) {
							// Without reqCharEncode the body is encoded in the platform default
							// charset.
							os.write(postContent.getBytes());
						} else {
							os.write(postContent.getBytes(reqObj.reqCharEncode));
						}

						os.flush();
					} finally {
						os.close();
					}
				}
				InputStream is = urlConn.getInputStream();
				try {
					// 处理来自服务器的响应
					String responseCharEncode = reqObj.respCharEncode;
					String respContentType = urlConn.getContentType();
					// Charset parsing example: "text/html; charset=\"GBK\"; x=1" leaves "\"GBK\";
					// x=1" after "charset=", is cut at ';' to "\"GBK\"", then has its quotes
					// removed and is trimmed to "GBK". A charset in the header overrides
					// respCharEncode.
					int i = respContentType != null ? respContentType.indexOf("charset=") : -1;
					if (i != -1) {
						responseCharEncode = respContentType.substring(i + 8);
						int j = responseCharEncode.indexOf(';');
						if (j != -1) {
							responseCharEncode = responseCharEncode.substring(0, j);
						}
						responseCharEncode = responseCharEncode.replace("\"", "").trim();
					}
					if (reqObj.respCallback == null) {
						// The body is read before the status is checked so it can go into the
						// exception message. For statuses of 400 and above, HttpURLConnection
						// normally throws from getInputStream already; this check catches the
						// other non-2xx codes.
						String retValue = StreamUtil.inputStreamToString(is, responseCharEncode);
						// 需要判断HTTP返回的状态,如果超过错误状态,则转成异常
						if (urlConn.getResponseCode() < HttpURLConnection.HTTP_OK || urlConn.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
							throw new RuntimeException("ResponseCode:" + urlConn.getResponseCode() + ";ResponseMsg:" + retValue);
						}

						return retValue;
					} else {
						// 使用回调的方式来处理请求输入流
						reqObj.respCallback.doIt(is, responseCharEncode, urlConn.getResponseCode(), urlConn.getHeaderFields());
						return null;
					}
				} finally {
					is.close();
				}
			} catch (IOException ex) {
				try {
					// On an IOException the error stream, if the server sent one, is closed and
					// its content dropped. Close failures are ignored so the original exception is
					// the one rethrown.
					InputStream is = urlConn.getErrorStream();
					if (is != null) {
						is.close();
					}
				} catch (IOException e1) {
				}
				throw ex;
			} finally {
				// Runs on every path, after the inner finally has closed the input stream.
				urlConn.disconnect();
			}

		} catch (IOException e) {
			// Every IOException, including connect and read timeouts, reaches the caller as a
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}

	}

	
    /**
     * Plain string concatenation into a SOAP 1.1 envelope. reqXmlStr is inserted unescaped, so it
     * must be a well-formed fragment that declares its own namespaces.
     */
    private static String wrapSOAPEnv(String reqXmlStr) {
    	String soapHead = "<SOAP-ENV:Envelope xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
    			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    			"<SOAP-ENV:Body>";
    	String soapTail = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    	return soapHead + reqXmlStr + soapTail;
    }
    
    /**
     * 调用 WebService服务
     * @param endpointUrlStr
     * @param reqXmlStr
     * @return 剥去外部的SOAP-ENV:Envelope,SOAP-ENV:Body之后的第一个Node
     */
    public static Node callWebService(String endpointUrlStr,String reqXmlStr) {
    	return callWebService(endpointUrlStr, reqXmlStr,"UTF-8");
    }
    
    public static Node callWebService(String endpointUrlStr,String reqXmlStr,String requestCharEncode) {
    	return callWebService(endpointUrlStr, reqXmlStr,requestCharEncode,null);
    }
    
    /**
     * The two-argument overload passes "UTF-8" here. getHttpContent then sends "text/xml;
     * charset=UTF-8", and a null responseCharEncode leaves decoding to the reply header or the
     * platform default.
     */
    public static Node callWebService(String endpointUrlStr,String reqXmlStr,String requestCharEncode,String responseCharEncode) {
    	HttpReqObj reqObj = new HttpReqObj();
    	reqObj.url = endpointUrlStr;
    	reqObj.reqBody = reqXmlStr;
    	reqObj.reqCharEncode = requestCharEncode;
    	reqObj.respCharEncode = responseCharEncode;
    	return callWebService(reqObj);
    }
    
    
    /**
     * Changes the caller's object: reqBody is replaced by the wrapped envelope and contentType is
     * forced to text/xml. Passing the same object twice wraps the body twice.
     */
    public static String callWebServiceRaw(HttpReqObj reqObj) {
    	reqObj.reqBody = wrapSOAPEnv(reqObj.reqBody);

    	reqObj.contentType = "text/xml";
    	return getHttpContent(reqObj);
    }
    /**
     * 调用 WebService服务
     * @param reqObj
     * @return 剥去外部的SOAP-ENV:Envelope,SOAP-ENV:Body之后的第一个Node
     */
    public static Node callWebService(HttpReqObj reqObj) {
    	// The reply is parsed from a character stream, so the text decoded by getHttpContent is
    	// used and any encoding declaration inside the XML plays no part.
    	String respXmlStr = callWebServiceRaw(reqObj);
    	
		InputSource ins = new InputSource();
		ins.setCharacterStream(new StringReader(respXmlStr));
		Document doc = XmlUtil.getDocument(ins);
		// Body is found under the root element by XmlUtil.getChildElement. Its first child may be
		// whitespace text, so the loop advances to the first element sibling.
		Node bodyFirstNode = XmlUtil.getChildElement(doc.getDocumentElement(), "Body").getFirstChild();
		while (bodyFirstNode.getNodeType() != Node.ELEMENT_NODE) {
			bodyFirstNode = bodyFirstNode.getNextSibling();
		}
		// Only the local name is compared, so a Fault in any namespace becomes a RuntimeException
		// whose message is the serialized fault element.
		if(!"Fault".equals(bodyFirstNode.getLocalName())) {
			return bodyFirstNode;
		}else {
			throw new RuntimeException(nodeToString(bodyFirstNode));
		}
    }
    
    /**
     * Serializes a DOM node with an indenting identity Transformer, creating a new
     * TransformerFactory on every call. Transformer errors leave as unchecked exceptions.
     */
    public static String nodeToString(Node node) {
        DOMSource ds = new DOMSource(node);
        StringWriter sw = new StringWriter(512);
        StreamResult sr = new StreamResult(sw);
        TransformerFactory tff = TransformerFactory.newInstance();
        try {
			Transformer tf = tff.newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.transform(ds, sr);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		return sw.toString();
    }
    
    public static void setNoCacheHeader(HttpServletResponse httpResp) {
    	httpResp.setHeader("Cache-Control", "no-cache, no-store");
    	httpResp.setHeader("Pragma", "no-cache");
    	httpResp.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
    }
    
    public static String getRemoteAddr(HttpServletRequest request) {
    	//在有代理的情况下,取真实IP
    	String[] ipHeads = new String[] { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP" };
    	String retIp = null;
        for(String ipHead:ipHeads) {
        	String ip = request.getHeader(ipHead);
        	if(ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
        		retIp = ip;
        		break;
        	}
        }
        if(retIp == null) {
        	retIp = request.getRemoteAddr();		
        }
        int index = retIp.indexOf(',');
        if(index != -1){
        	return retIp.substring(0, index);
        }else{
            index = retIp.indexOf(';');
            if(index == -1){
            	return retIp;
            }else{
            	return retIp.substring(0, index);
            }
        }
    }
    
    /**
     * Passes an empty header array, which putRequestDetailMsg treats as "dump every header". With
     * a null logger the text goes to System.err, and err must then be non-null because its stack
     * trace is printed.
     */
    public static void logRequestAndErrorInfo(AbstractLogger logger,HttpServletRequest httpReq,Throwable err,String startStr,String extraReqInfo) {
    	String[] blankArr = new String[0];
        StringWriter sw = new StringWriter(1024);
        sw.append(startStr);
        try {
        	putRequestDetailMsg(sw, httpReq,blankArr,extraReqInfo);
		} catch (IOException ex) {
			ex.printStackTrace();
			sw.append("dump HttpServletRequest info error:").append(ex.toString());
		}
		if(logger != null) {
			logger.error(sw.toString(), err);
		}else {
			System.err.println(sw.toString());
			err.printStackTrace();
		}
    }
    
	/**
	 * Same steps as the AbstractLogger overload, writing to a log4j Logger instead.
	 */
	public static void logRequestAndErrorInfo(Logger logger, HttpServletRequest httpReq, Throwable err, String startStr,
			String extraReqInfo) {
		String[] blankArr = new String[0];
		StringWriter sw = new StringWriter(1024);
		sw.append(startStr);
		try {
			putRequestDetailMsg(sw, httpReq, blankArr, extraReqInfo);
		} catch (IOException ex) {
			ex.printStackTrace();
			sw.append("dump HttpServletRequest info error:").append(ex.toString());
		}
		if (logger != null) {
			logger.error(sw.toString(), err);
		} else {
			System.err.println(sw.toString());
			err.printStackTrace();
		}
	}
    
    /**
     * The empty header array means all headers are dumped; no extra info is added.
     */
    public static void putRequestDetailMsg(StringBuffer sbf,HttpServletRequest httpReq) {
        String[] blankArr = new String[0];
        putRequestDetailMsg(sbf, httpReq, blankArr, null);
    }
    /**
     * Collects the text in a StringWriter first and rethrows any IOException unchecked, so
     * StringBuffer callers need no checked exception.
     */
    public static void putRequestDetailMsg(StringBuffer sbf,HttpServletRequest httpReq,String[] headNames,String extraReqInfo) {
    	StringWriter sw = new StringWriter();
    	try {
			putRequestDetailMsg(sw, httpReq, headNames, extraReqInfo);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    	sbf.append(sw.toString());
    }
    
	public static void putRequestDetailMsg(Writer sbf, HttpServletRequest httpReq, String extraReqInfo)
			throws IOException {
		String[] blankArr = new String[0];
		putRequestDetailMsg(sbf, httpReq, blankArr, extraReqInfo);
	}

	/**
	 * Writes one diagnostic line block ending in ";req_info_over". A null headNames skips the
	 * header section, an empty array dumps every header, and otherwise only the named headers are
	 * dumped.
	 */
	public static void putRequestDetailMsg(Writer sbf, HttpServletRequest httpReq, String[] headNames,
			String extraReqInfo) throws IOException {
		if (httpReq == null) {
			sbf.append("(the parameter of HttpServletRequest is null!)");
			return;
		}
		// The request returned by getOrigHttpRequest is described instead of the validator
		// wrapper.
		if (httpReq instanceof ValidatorRequestWrapper) {
			httpReq = ((ValidatorRequestWrapper) httpReq).getOrigHttpRequest();
		}

		sbf.append("ip:").append(getRemoteAddr(httpReq));
		sbf.append(";req.remoteAddr:").append(httpReq.getRemoteAddr());

		sbf.append(";uri:").append(httpReq.getRequestURI());
		String qryStr = httpReq.getQueryString();
		if (qryStr != null && !"".equals(qryStr)) {
			sbf.append("?").append(qryStr);
		}

		// These are the standard attributes the servlet container sets on requests passed through
		// RequestDispatcher include and forward.
		String newReqUri = (String) httpReq.getAttribute("javax.servlet.include.request_uri");
		if (newReqUri != null) {
			// 说明httpReq经历过“javax.servlet.RequestDispatcher.include”操作
			sbf.append(";include:").append(newReqUri);
			String newReqQryStr = (String) httpReq.getAttribute("javax.servlet.include.query_string");
			if (newReqQryStr != null && !"".equals(newReqQryStr)) {
				sbf.append(";qryStr:").append(newReqQryStr);
			}
		}
		String origReqUri = (String) httpReq.getAttribute("javax.servlet.forward.request_uri");
		if (origReqUri != null) {
			// 说明httpReq经历过“javax.servlet.RequestDispatcher.forward”操作
			sbf.append(";forward to ").append(httpReq.getRequestURI());
			sbf.append(";origUri:").append(origReqUri);
			String origReqQryStr = (String) httpReq.getAttribute("javax.servlet.forward.query_string");
			if (origReqQryStr != null && !"".equals(origReqQryStr)) {
				sbf.append(";origQryStr:").append(origReqQryStr);
			}
		}

		sbf.append(";contentType:").append(httpReq.getContentType());
		sbf.append(";formMethod:").append(httpReq.getMethod());

		sbf.append(";parameter:\r\n");
		Map<?, ?> paramMap = null;
		HttpServletRequest newReq = httpReq;
		// Retries until a parameter map is obtained. When a request fails and is an
		// OrigHttpRequest, the error is recorded and the request it wraps is tried next; any other
		// request that fails ends the loop with a null map.
		while (true) {
			try {
				if (newReq instanceof EncodeRequestWrapper) {
					// Errors on single parameters are written into the output through this
					// callback instead of aborting the whole map.
					paramMap = ((EncodeRequestWrapper) newReq)
							.getDecodeOrOrigParameterMap(new EncodeRequestWrapper.getParameterError() {
								@Override
								public void onError(HttpServletRequest request, String paramName, RuntimeException e) {
									try {
										sbf.append(request.getClass().getSimpleName()).append(".getParameter(")
												.append(paramName).append(" error:").append(e.toString()).append("\r\n");
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							});
				} else {
					paramMap = newReq.getParameterMap();
				}
				break;
			} catch (Exception e) {
				sbf.append(newReq.getClass().getSimpleName()).append(".getParameterMap error:").append(e.toString())
						.append("\r\n");
				if (newReq instanceof OrigHttpRequest) {
					OrigHttpRequest tmpReq = (OrigHttpRequest) newReq;
					newReq = tmpReq.getOrigHttpRequest();
				} else {
					paramMap = null;
					break;
				}
			}
		}
		CommonUtil.getMapDesc(sbf, paramMap, "\r\n", 1024);

		if (headNames != null) {
			if (headNames.length == 0) {
				Enumeration<?> enumNames = httpReq.getHeaderNames();
				List<String> nameList = new ArrayList<String>();

				while (enumNames.hasMoreElements()) {
					nameList.add(String.valueOf(enumNames.nextElement()));
				}
				headNames = nameList.toArray(new String[nameList.size()]);
			}

			sbf.append("\r\nhead:");
			// Each header prints as "name:" followed by its values joined with "; ". A header with
			// no values prints only "name:".
			for (int i = 0; i < headNames.length; i++) {
				sbf.append("\r\n").append(headNames[i]).append(":");
				Enumeration<?> enumValues = httpReq.getHeaders(headNames[i]);
				int cnt = 0;
				while (enumValues.hasMoreElements()) {
					String value = String.valueOf(enumValues.nextElement());
					if (cnt > 0) {
						sbf.append("; ");
					}
					sbf.append(value);
					cnt++;
				}
			}
		}

		if (extraReqInfo != null && extraReqInfo.length() > 0) {
			sbf.append("\r\nextra request info:").append(extraReqInfo);
		}
		sbf.append(";req_info_over");
	}
    
    /**
     * Redirects through sendRedirect and rethrows any IOException unchecked.
     */
    public static void sd2Rsp(HttpServletResponse response,String redirectUri) {
    	try {
			response.sendRedirect(redirectUri);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
    public static String getParamValue(HttpServletRequest request,String paramName) {
    	return request.getParameter(paramName);
    }
    /**
     * Example with UTF-8: {a=["x y","z"], b=1} gives "a=x+y&a=z&b=1". Keys are not encoded, a null
     * value becomes "null", an empty array adds no pair, and the pair order follows the map's
     * iteration order.
     */
    public static String getFormUrlEncodeStr(Map<?, ?> reqMap, String charset) {
		StringBuilder sb = new StringBuilder(reqMap.size() * 64);
		for (Map.Entry<?, ?> entry : reqMap.entrySet()) {
			String key = String.valueOf(entry.getKey());
			Object values = entry.getValue();

			if (values instanceof Object[]) {
				for(Object value: (Object[])values) {
					try {
						if(sb.length() > 0) {
							sb.append("&");
						}
						sb.append(key).append("=").append(URLEncoder.encode(String.valueOf(value),charset));
					}catch(UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
			}else {
				if(sb.length() > 0) {
					sb.append("&");
				}
				try {
					sb.append(key).append("=").append(URLEncoder.encode(String.valueOf(values),charset));
				}catch(UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return sb.toString();
	}
    
    /**
     * Sends ten GET requests to a local port, five seconds apart, and prints each reply.
     */
    static void testHttp()throws Exception {
		String httpUrlStr = "http://127.0.0.1:8888/";
		for (int i = 0; i < 10; i++) {
			HttpReqObj hro = new HttpReqObj();
			hro.url = httpUrlStr;
			String retValue = getHttpContent(hro);
			System.out.println(retValue);

			Thread.sleep(5 * 1000);
		}
	}
    
    /**
     * Posts a sample SOAP body to a public endpoint and prints the element returned from the
     * reply's Body.
     */
    static void testWebService() {
    	String endpointUrlStr = "http://fy.webxml.com.cn/webservices/EnglishChinese.asmx";
    	String reqXmlStr = "<TranslatorString xmlns=\"http://WebXml.com.cn/\"><wordKey>girl</wordKey></TranslatorString>";
    	Node retNode = callWebService(endpointUrlStr, reqXmlStr);
    	System.out.println(nodeToString(retNode));
    }
	/**
	 * Runs only the HTTP test; the web-service test is not called.
	 */
	public static void main(String[] args) throws Exception {
		testHttp();
		
	}

}
