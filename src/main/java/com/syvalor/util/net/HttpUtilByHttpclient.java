/*
 * Sends HTTP requests through Apache Commons HttpClient and either returns the response body as a
 * string or hands the response stream to a callback. A request with a non-empty body goes out as
 * POST and any other request as GET. One pooled multi-threaded connection manager is built lazily
 * with double-checked locking, together with an idle-connection reaper thread, and shutdown tears
 * both down so that the next request builds them again. The public static tuning fields are read
 * only when that pool is built. A change to them therefore takes effect only after shutdown and
 * the next request. Each request releases its connection in a finally block.
 */
package com.syvalor.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;

/**
 * 使用HttpClient 工具包进行网络交互操作
 *
 */
public class HttpUtilByHttpclient {
	/**
	 * Volatile so that the unlocked fast-path read in getMultiThreadedHttpConnectionManager sees a
	 * manager only after its params have been set.
	 */
	private volatile static  MultiThreadedHttpConnectionManager mthcm = null;
	/**
	 * Created, started and stopped together with mthcm, always under the class lock.
	 */
	private static  IdleConnectionTimeoutThread idleThread = null;
	
	/**
	 * Pooled connections idle longer than this are closed by the reaper thread, which checks every
	 * chkIdleInterval milliseconds.
	 */
	public static int idleTime = 30000;//毫秒
	public static int chkIdleInterval = 10000;//毫秒
	/**
	 * Pool-wide connection cap, and below it the default cap for a single host.
	 */
	public static int maxTotalConn = 1000;
	public static int maxTotalConnPerHost = 500;
	public static int connectionTimeout = 10000;
	public static int soTimeout = 30000;
	
	/**
	 * Uses the same class monitor as the creation block, so a shutdown cannot interleave with
	 * building the pool. shutdownAll closes every MultiThreadedHttpConnectionManager in the JVM,
	 * not only this one. Clearing both fields lets the next request build a fresh pool and reaper.
	 */
	public synchronized static void shutdown() {
		if(mthcm!=null) {
			mthcm.shutdown();
			MultiThreadedHttpConnectionManager.shutdownAll();
			mthcm = null;
			
			if(idleThread!=null) {
				idleThread.shutdown();
				idleThread = null;
			}
		}
		
	}
	
	/**
	 * shutdown is static, so collecting any instance of this class shuts down the shared pool.
	 */
	@Override
	protected void finalize() throws Throwable {
		shutdown();
	}
	
	public static MultiThreadedHttpConnectionManager getMultiThreadedHttpConnectionManager() {
		if(mthcm!=null) {
			return mthcm;
		}
		
		synchronized (HttpUtilByHttpclient.class) {
			if(mthcm==null) {
				// The manager is configured in a local and published only afterwards, so the fast
				// path never returns a half-configured manager.
				MultiThreadedHttpConnectionManager mthcmTmp = new MultiThreadedHttpConnectionManager();
				mthcmTmp.getParams().setMaxTotalConnections(maxTotalConn);
				mthcmTmp.getParams().setDefaultMaxConnectionsPerHost(maxTotalConnPerHost);
				mthcmTmp.getParams().setConnectionTimeout(connectionTimeout);
				mthcmTmp.getParams().setSoTimeout(soTimeout);
				mthcmTmp.getParams().setTcpNoDelay(true);
				mthcm = mthcmTmp;
				
				idleThread = new IdleConnectionTimeoutThread();
				idleThread.setConnectionTimeout(idleTime);
				idleThread.setTimeoutInterval(chkIdleInterval);
				idleThread.addConnectionManager(mthcm);
				idleThread.start();
			}
		}
		return mthcm;
	}
	
	/**
	 * Sends the request through the shared pool, creating the pool on first use.
	 */
	public static String getHttpContentByHttpClient(HttpUtil.HttpReqObj reqObj) {
		MultiThreadedHttpConnectionManager mthcm = getMultiThreadedHttpConnectionManager();
		return getHttpContentByHttpClient(mthcm,reqObj);
	}
	
	/**
	 * Each call returns a new single-connection manager whose true argument makes it close the
	 * connection on every release.
	 */
	public static SimpleHttpConnectionManager getSimpleHttpConnectionManager() {
		return new SimpleHttpConnectionManager(true);
	}
	
	/**
	 * Groups response headers by name in arrival order. Names are kept exactly as received, so
	 * "Set-Cookie" and "set-cookie" end up under separate keys.
	 */
	private static Map<String, List<String>> getRespHeaderFields(HttpMethod httpMethod) {
		Map<String, List<String>> headers = new HashMap<>();
		for(Header head:httpMethod.getResponseHeaders()) {
			String name = head.getName();
			String value = head.getValue();
			List<String> headValues = headers.get(name);
			if(headValues==null) {
				headValues = new ArrayList<String>(1);
				headers.put(name, headValues);
			}
			headValues.add(value);
		}
		return headers;
	}
	
	public static String getHttpContentByHttpClient(HttpConnectionManager httpConnectionManager,HttpUtil.HttpReqObj reqObj) {
		HttpClient httpclient = new HttpClient(httpConnectionManager);

		HttpMethod httpMethod = null;
		try {
			// A null or empty body selects GET.
			if (reqObj.reqBody != null && !"".equals(reqObj.reqBody)) {
				httpMethod = new PostMethod(reqObj.url);
				// The body is encoded with reqCharEncode and sent with contentType as its
				// Content-Type.
				RequestEntity entity = new StringRequestEntity(reqObj.reqBody, reqObj.contentType, reqObj.reqCharEncode);
				((PostMethod) httpMethod).setRequestEntity(entity);

			} else {
				httpMethod = new GetMethod(reqObj.url);

			}

			HttpClientParams params = httpclient.getParams();

			// Per-client read timeout, applied whichever manager is used.
			params.setSoTimeout(reqObj.timeOut);

			// These set the connection manager's own params, which every client built on the same
			// manager shares, so a pooled manager keeps its own connection timeout; the per-request
			// soTimeout above still applies.
			if (!(httpclient.getHttpConnectionManager() instanceof MultiThreadedHttpConnectionManager)) {
				httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(reqObj.timeOut);
				httpclient.getHttpConnectionManager().getParams().setSoTimeout(reqObj.timeOut);
			}

			// Credentials are set only when both user and pwd are non-empty, and are offered only
			// to the request's own host; a URL without a port gives -1, which matches any port there.
			if (reqObj.user != null && !"".equals(reqObj.user) && reqObj.pwd != null && !"".equals(reqObj.pwd)) {
				httpclient.getState().setCredentials(new AuthScope(httpMethod.getURI().getHost(), httpMethod.getURI().getPort()),
						new UsernamePasswordCredentials(reqObj.user, reqObj.pwd));
			}

			List<String[]> headNameValueList = reqObj.headNameValueList;
			if (headNameValueList != null) {
				for (int i = 0; i < headNameValueList.size(); i++) {
					String[] headNameValue = headNameValueList.get(i);
					// Each entry is read as [name, value]. setRequestHeader replaces any earlier
					// header of the same name, so for a repeated name the last value wins.
					httpMethod.setRequestHeader(headNameValue[0], headNameValue[1]);
				}
			}
						
			int result = httpclient.executeMethod(httpMethod);
			// Without a callback, a 2xx returns the body; any other code throws with the body, or
			// with the headers when the body is empty.
			if(reqObj.respCallback==null) {
				if (result >= HttpURLConnection.HTTP_OK && result < HttpURLConnection.HTTP_MULT_CHOICE) {
					return httpMethod.getResponseBodyAsString();
				} else {
					String res = httpMethod.getResponseBodyAsString();
					if(res==null || "".equals(res)) {
						res = Arrays.toString(httpMethod.getResponseHeaders());							
					}
					throw new RuntimeException("ResponseCode:" + result + ";ResponseMsg:" + res);
				}
			} else {
				// Starts from the caller's respCharEncode and replaces it only when Content-Type
				// has exactly one element carrying a charset parameter; for example, "text/html;
				// charset=GBK" yields GBK.
				String responseCharEncode = reqObj.respCharEncode;
				Header contentheader = httpMethod.getResponseHeader("Content-Type");
				if (contentheader != null) {
					HeaderElement[] values = contentheader.getElements();
					if (values.length == 1) {
						NameValuePair param = values[0].getParameterByName("charset");
						if (param != null) {
							responseCharEncode = param.getValue();
						}
					}
				}
				// The finally block releases the connection once doIt returns, so the callback has
				// to read the stream before returning.
				InputStream is = httpMethod.getResponseBodyAsStream();
				reqObj.respCallback.doIt(is, responseCharEncode, result,getRespHeaderFields(httpMethod));
			}			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (httpMethod != null) {
				httpMethod.releaseConnection();
			}
		}
		// Reached only on the callback path; the string result is then null.
		return null;
	}
}
