/*
 * Answers requests under the /selfCtl path inside the proxy instead of forwarding them, so a
 * loopback client can inspect and change the running proxy. onRequest returns a ReqFilterInterrupt
 * whose message is the reply text. The sub-path after the prefix picks the action, and the request
 * body, decoded with reqCharset, gives the argument for add and remove commands. Listings are
 * built as JSON from proxy.httpFilterList and proxy.proxyedServerList.
 */
package com.syvalor.nio.http;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.VMUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 实现HttpProxy的自控接口, 当服务器在线时可配置后端服务器
 */
public class HttpProxySelfCtlService extends AbstractHttpProxyFilter implements HttpProxyFilter {
	public static final String NAME = "HttpProxySelfCtlService";
	/**
	 * This name is passed to new String in onRequest, so an unsupported charset name turns every
	 * request with a body into a RuntimeException.
	 */
	private String reqCharset = "GBK";
	/**
	 * needFilter uses this prefix for matching, and onRequest strips it before choosing a command.
	 */
	private String prefixUri = "/selfCtl";

	/**
	 * 校验请求权限, 只有本机发来的请求通过
	 * @param reqInfo
	 * @return
	 */
	private boolean checkAuth(HttpReqInfo reqInfo) {
		try {
			return reqInfo.getRemoteAddr() != null && InetAddress.getByName(reqInfo.getRemoteAddr()).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	@Override
	public HttpPxyFilterInvokeMode invokeMode() {
		return HttpPxyFilterInvokeMode.MODE_SYNC;
	}

	private String objToJsonStr(Object obj) {
		StringWriter sw = new StringWriter(1024);
		try {
			// Writes into an in-memory writer and rethrows any IOException unchecked.
			JsonUtil.toJsonFromObject(sw, obj);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sw.toString();
	}

	private String getProxyFilter(HttpProxy proxy) {
		List<HttpProxyFilter> filterList = proxy.httpFilterList;
		ArrayList<LinkedHashMap<?, ?>> filterArrJsonObj = new ArrayList<LinkedHashMap<?,?>>(filterList.size());
		for (int i = 0; i < filterList.size(); i++) {
			HttpProxyFilter filter = filterList.get(i);
			LinkedHashMap<String, Object> filterJsonObj = new LinkedHashMap<String, Object>();
			filterArrJsonObj.add(filterJsonObj);
			// Each filter, in list order, becomes one object holding its name and implementation
			// class.
			filterJsonObj.put("filterName", filter.getFilterName());
			filterJsonObj.put("filterClass", filter.getClass().getName());
		}
		return objToJsonStr(filterArrJsonObj);
	}

	private String getServerNode(HttpProxy proxy) {
		List<ProxyedServer> serverList = proxy.proxyedServerList;
		ArrayList<LinkedHashMap<?, ?>> serverArrJsonObj = new ArrayList<LinkedHashMap<?,?>>(serverList.size());
		for (int i = 0; i < serverList.size(); i++) {
			ProxyedServer ps = serverList.get(i);
			List<ClusterNode> nodeList = ps.clusterNodeList;
			LinkedHashMap<String, Object> serverJsonObj = new LinkedHashMap<String, Object>();
			serverJsonObj.put("serverName", ps.getServerName());
			serverJsonObj.put("keepSessMode", ps.getKeepSessMode());
			serverJsonObj.put("regExp", ps.getRegExp());
			// The flag is "true" only for the server at index dftProxyedServerIdx. Like the node
			// port below, it is written as a string.
			serverJsonObj.put("default", Boolean.toString(proxy.dftProxyedServerIdx == i));
			serverArrJsonObj.add(serverJsonObj);
			ArrayList<LinkedHashMap<?, ?>> nodeArrJsonObj = new ArrayList<LinkedHashMap<?,?>>(serverList.size());
			serverJsonObj.put("nodeList", nodeArrJsonObj);
			for (int j = 0; j < nodeList.size(); j++) {
				ClusterNode node = nodeList.get(j);
				LinkedHashMap<String, Object> nodeJsonObj = new LinkedHashMap<String, Object>();
				nodeJsonObj.put("proxyedIp", node.proxyedIp);
				nodeJsonObj.put("proxyedPort", String.valueOf(node.proxyedPort));
				nodeArrJsonObj.add(nodeJsonObj);
			}
		}
		return objToJsonStr(serverArrJsonObj);
	}

	@Override
	public ReqFilterResult onRequest(HttpProxy proxy, HttpReqInfo reqInfo) {
		// Requests outside the prefix get null. Past this point the URI is known to start with
		// prefixUri, which the substring call below depends on.
		if(!needFilter(proxy, reqInfo)) return null;
		ReqFilterInterrupt reqInterrupt = new ReqFilterInterrupt();
		if(checkAuth(reqInfo)) {
			byte[] bArr = (byte[])reqInfo.getData();
			String reqBody = "";
			try {
				if(bArr != null && bArr.length > 0) {
					reqBody = new String(bArr, reqCharset);
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			reqInterrupt.setResponseStatus(200);
			// Example: "/selfCtl/getServerNode" becomes "/getServerNode" and then "getServerNode".
			// Both "/selfCtl" and "/selfCtl/" end up as "" and get the timestamp banner.
			String uri = reqInfo.getReqUri().substring(prefixUri.length());
			if(uri.startsWith("/")) uri = uri.substring(1);
			String msg = "";
			if(uri.length() == 0 || uri.equals("/")) {
				msg = "HttpProxy selfCtlService@"+System.currentTimeMillis();
			}
			else if(uri.equals("getServerNode")) {
				msg = getServerNode(proxy);
			}
			else if(uri.equals("addServer")) {
				// Each mutating command rebuilds the listing afterwards, so the reply shows the
				// state after the change.
				proxy.setProxyedServer(reqBody);
				msg = getServerNode(proxy);
			}
			else if(uri.equals("removeServer")) {
				proxy.removeProxyedServer(reqBody);
				msg = getServerNode(proxy);
			}
			else if(uri.equals("addServerNode")) {
				proxy.setServerNode(reqBody);
				msg = getServerNode(proxy);
			}
			else if(uri.equals("removeServerNode")) {
				proxy.removeServerNode(reqBody);
				msg = getServerNode(proxy);
			}
			else if(uri.equals("getProxyFilter")) {
				msg = getProxyFilter(proxy);
			}
			else if(uri.equals("addProxyFilter")) {
				proxy.addHttpFilter(reqBody);
				msg = getProxyFilter(proxy);
			}
			else if(uri.equals("removeProxyFilter")) {
				proxy.removeHttpFilter(reqBody);
				msg = getProxyFilter(proxy);
			}
			else if(uri.equals("dumpServer")) {
				StringBuffer sbf = new StringBuffer(1024);
				proxy.dumpServerInfo(sbf, false);
				msg = sbf.toString();
			}
			else if(uri.equals("dumpServerVerbose")) {
				StringBuffer sbf = new StringBuffer(4096);
				proxy.dumpServerInfo(sbf, true);
				msg = sbf.toString();
			}
			else if(uri.equals("dumpThread")) {
				StringWriter sbf = new StringWriter(4096);
				try {
					VMUtil.getDumpAllThreads(sbf);
				} catch (IOException e) {
					// A failed thread dump puts the error text into the reply instead of
					// propagating it.
					sbf.append(e.toString());
				}
				msg = sbf.toString();
			}
			else {
				// Unknown commands still get the 200 status that was set above, with this text as
				// the message.
				msg = "unsupport uri["+uri+"] in self ctl service!";
			}
			reqInterrupt.setResponseMsg(msg);
		}
		else {
			// Callers that are not loopback still get an interrupt result, and it carries only
			// this refusal text.
			reqInterrupt.setResponseMsg("only requests from this machine are allowed!");
		}
		return reqInterrupt;
	}

	@Override
	public String getFilterName() {
		return NAME;
	}

	@Override
	public boolean needFilter(HttpProxy proxy, HttpReqInfo reqInfo) {
		// Matches the exact prefix or the prefix followed by '/'. So "/selfCtl" and "/selfCtl/x"
		// match, but "/selfCtlX" and "/self" do not.
		int len = prefixUri.length();
		String uri = reqInfo.getReqUri();
		if(uri.length() == len) {
			return uri.startsWith(prefixUri);
		}
		else if(uri.length() > len) {
			if(uri.startsWith(prefixUri) && uri.charAt(len) == '/') return true;
			else return false;
		}
		else {
			return false;
		}
	}
}
