/*
 * Entry point for multipart handling: wrapRequest returns the request unchanged when it is already
 * multipart-aware or is not a multipart POST. It reuses a parsed request found further down an
 * OrigHttpRequest chain, and otherwise parses the body at once.
 */
package com.syvalor.web;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.servlet.http.HttpServletRequest;

public class MultipartRequestUtil {
	public static final int DEFAULT_MAXREQSIZE = 5 * 1024 * 1024; // 5M

	public static HttpServletRequest wrapRequest(HttpServletRequest request) {
		return wrapRequest(request, DEFAULT_MAXREQSIZE);
	}

	public static HttpServletRequest wrapRequest(HttpServletRequest request,
			final int maxReqSize) {
		return wrapRequest(request, null, maxReqSize);
	}

	public static HttpServletRequest wrapRequest(HttpServletRequest request,
			RequestFileContainer reqFileCntr, final int maxReqSize) {
		// check to see if the request is already an HttpMultiPartRequest
		HttpServletRequest chkReq = request;
		if (chkReq instanceof MultipartRequest) {
			return request;
		}
		// Walks inward through wrappers; a parsed request found below is reused through a
		// MultipartRequestWrapper without parsing the body again.
		while (chkReq instanceof OrigHttpRequest) {
			if (chkReq instanceof MultipartRequest) {
				// have
				return new MultipartRequestWrapper((MultipartRequest) chkReq,
						request);
			}

			// check the next wrapped object
			chkReq = ((OrigHttpRequest) chkReq).getOrigHttpRequest();
		}

		if (MultipartRequestUtil.isMultipart(request)) {
			MultipartRequestResolver mr = new MultipartRequestResolver(request,
					reqFileCntr, maxReqSize);
			mr.resolveIt();
			return mr;
		} else {
			return request;
		}
	}

	/**
	 * Strict comparisons: 1024 gives "1024B", 1536 gives "1.5KB", 1048576 gives "1024KB".
	 */
	public static String getFileSizeStr(int fileSize) {
		NumberFormat nf = new DecimalFormat("#.##");
		if (fileSize > 1024 * 1024) {
			return new StringBuilder().append(nf.format(fileSize / (1024 * 1024.0)))
					.append("MB").toString();
		} else if (fileSize > 1024) {
			return new StringBuilder().append(nf.format(fileSize / 1024.0)).append("KB")
					.toString();
		} else {
			return new StringBuilder().append(fileSize).append("B").toString();
		}
	}

	/**
	 * Needs POST (any case) and a content type starting with multipart/form-data.
	 */
	public static boolean isMultipart(HttpServletRequest request) {
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			String contentType = request.getContentType();
			if (contentType != null
					&& contentType.startsWith("multipart/form-data")) {
				return true;
			}
		}
		return false;
	}
}
