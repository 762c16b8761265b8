/*
 * Blocks requests whose URI fully matches ipAuthenticationPtn unless validateRemoteAddr accepts
 * the client address that HttpUtil resolves. A rejected request gets a 401 and a body naming the
 * address, and doIt returns false.
 */
package com.syvalor.web.processor;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.net.HttpUtil;
import com.syvalor.web.FilterProcessor;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IpAuthentication implements FilterProcessor {
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	protected Pattern ipAuthenticationPtn = null;
	
	@Override
	public String getName() {
		return "IpAuthentication";
	}

	/**
	 * Overridable decision on the resolved address; this class accepts every address.
	 */
	protected boolean validateRemoteAddr(HttpServletRequest httpReq,String remoteAddr){
		return true;
	}
	
	/**
	 * A null pattern means no URI is checked.
	 */
	protected boolean needIpAuthentication(HttpServletRequest httpReq){
		if(ipAuthenticationPtn==null)
			return false;
		String requestURI = httpReq.getRequestURI();
		return ipAuthenticationPtn.matcher(requestURI).matches();
	}
	@Override
	public boolean doIt(HttpServletRequest httpReq, HttpServletResponse httpResp) throws IOException {
		if(needIpAuthentication(httpReq)){
			String remoteAddr = HttpUtil.getRemoteAddr(httpReq);
			boolean accessed = validateRemoteAddr(httpReq,remoteAddr);
			if(accessed){
				return true;
			}
			// No WWW-Authenticate header is sent here, unlike the Basic check.
			httpResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			httpResp.getWriter().print("this ip["+remoteAddr+"] is forbidden!");
			return false;
		}
		return true;
	}

	@Override
	public void initProcessor(Object obj) {
	}

	@Override
	public void destroyProcessor(Object obj) {
	}
}
