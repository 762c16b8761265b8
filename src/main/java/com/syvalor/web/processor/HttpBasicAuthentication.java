/*
 * Guards requests whose URI fully matches basicAuthenticationPtn with HTTP Basic authentication
 * and lets every other request pass. doIt reads the Authorization header, decodes the credentials
 * and splits them into user and password. It then asks validateBasicUserPwd to decide. Returning
 * true lets the filter chain continue. Returning false means a 401 with a Basic challenge has
 * already been written.
 */
package com.syvalor.web.processor;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.web.FilterProcessor;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class HttpBasicAuthentication implements FilterProcessor {
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	protected Pattern basicAuthenticationPtn = null;
	
	@Override
	public String getName() {
		return "HttpBasicAuthentication";
	}

	/**
	 * Overridable check, called only after the header has been split into a non-empty user and a
	 * non-empty password; this class returns true.
	 */
	protected boolean validateBasicUserPwd(HttpServletRequest httpReq,String user,String pwd){
		return true;
	}
	
	/**
	 * A null pattern switches the check off for every URI. matches() needs the whole URI to match,
	 * not just a part of it.
	 */
	protected boolean needBasicAuthentication(HttpServletRequest httpReq){
		if(basicAuthenticationPtn==null)
			return false;
		String requestURI = httpReq.getRequestURI();
		return basicAuthenticationPtn.matcher(requestURI).matches();
	}
	@Override
	public boolean doIt(HttpServletRequest httpReq, HttpServletResponse httpResp) throws IOException {
		if(needBasicAuthentication(httpReq)){
			/**BASIC AUTHENTICATION*/
			//doWithBasicAuthentication
			String msg = null;
			String author = httpReq.getHeader("Authorization");
			if(author == null || "".equals(author)){
				msg = "401 Unauthorized!";
			}else{
				Base64.Decoder decoder = Base64.getMimeDecoder();
				String userPwd = null;
				try {
					// The prefix check is case-sensitive, and substring(6) strips exactly "Basic
					// ". The MIME decoder skips characters outside the Base64 alphabet instead of
					// rejecting them.
					if(!author.startsWith("Basic ")){
						throw new RuntimeException("Authorization header format error!");
					}
					author = author.substring(6);
					byte[] b = decoder.decode(author);
					// Decodes with the platform default charset.
					userPwd = new String(b);
				} catch (Exception e) {
					logger.error("doWithBasicAuthentication(userpwd_encode_string_error)",e);
					msg = "401 Unauthorized(userpwd_encode_string_error)!";
				}
				if(userPwd!=null){
					int index = userPwd.indexOf(':');
					// Splits at the first colon, so the password may itself contain colons. "u:"
					// gives index 1 and length 2, and 1 < 1 fails, so an empty user or password
					// takes the format-error branch.
					if(index>0 && index<userPwd.length()-1){
						String user = userPwd.substring(0,index);
						String pwd = userPwd.substring(index+1);
						boolean valid = validateBasicUserPwd(httpReq,user, pwd);
						if(valid){
							return true;
						}else{
							msg = "401 Unauthorized(userpwd_error)!";
						}
					}else{
						msg = "401 Unauthorized(userpwd_format_error)!";
					}
				}
			}
			httpResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			httpResp.setHeader("WWW-Authenticate", "Basic realm=\"SecureRealm\"");
			if(msg!=null){
				httpResp.getWriter().print(msg);
			}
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
