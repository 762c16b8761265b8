package com.syvalor.web.example.upload;

import com.syvalor.web.MultipartRequest;
import com.syvalor.web.MultipartRequestUtil;
import com.syvalor.web.RequestFile;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/** Reads a multipart form: its fields, a repeated field and the file with a checksum of its bytes. */
@CtrlBean
public class UploadCtrl {
	@UriMapping(value = "/upload", name = "upload")
	public String upload(HttpServletRequest request) throws IOException {
		MultipartRequest mr = (MultipartRequest) MultipartRequestUtil.wrapRequest(request);
		RequestFile file = mr.getParameterFile("file");
		long sum = 0;
		InputStream is = file.getInputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) {
			for (int i = 0; i < n; i++) {
				sum += buf[i] & 0xff;
			}
		}
		is.close();
		return mr.getParameter("title") + "|" + Arrays.toString(mr.getParameterValues("tag")) + "|"
				+ file.getFileName() + "|" + file.getFileExt() + "|" + file.getSize() + "|" + sum + "|"
				+ mr.getParameterFiles("file").length;
	}
}
