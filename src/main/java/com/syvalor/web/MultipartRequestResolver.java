/*
 * Parses a multipart/form-data request body by hand and exposes the result through the servlet
 * parameter methods plus file lookups. resolveIt checks the declared content length and copies any
 * query-string parameters. analyseDataNew then reads the first boundary line and walks the parts:
 * getDataHeaderNew reads each part header, and the content goes through getDataSectionNew for
 * plain fields or RequestFile.readFromInputStream for file parts. m_currentIndex counts body bytes
 * consumed and is compared with m_totalBytes to end the loop, so every reading step must advance
 * it by what it read. The parameter map and file list are null until resolveIt runs.
 */
package com.syvalor.web;

import com.syvalor.util.BizMessage;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.ByteArrAccessOutStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MultipartRequestResolver extends HttpServletRequestWrapper
		implements MultipartRequest {
	public static AbstractLogger logger = AbstractLogger
			.tryGetLog4jLogger();

	/**
	 * Thrown by checkRequest when the declared body length exceeds requestMaxSize; getBizMessage
	 * returns the same text as getMessage, which holds both sizes.
	 */
	public static class ReqBodySizeTooLargeException extends RuntimeException
			implements BizMessage {
		private static final long serialVersionUID = 1L;

		public ReqBodySizeTooLargeException() {
		}
		public ReqBodySizeTooLargeException(String message) {
			super(message);
		}

		public ReqBodySizeTooLargeException(String message, Throwable cause) {
			super(message, cause);
		}

		public ReqBodySizeTooLargeException(Throwable cause) {
			super(cause);
		}

		public String getBizMessage() {
			return getMessage();
		}
	}

	/**
	 * Field name to all its values: query-string values first, then form fields in body order.
	 */
	private HashMap<String, String[]> parameterMap;

	/**
	 * File parts in body order; several may share one field name.
	 */
	private ArrayList<RequestFile> requestFileList;

	/**
	 * Charset from the original request, used to decode part headers and field values; when null,
	 * decoding uses the no-argument toString.
	 */
	private String requestEncode;

	private HttpServletRequest origRequest;
	/**
	 * Optional source of destination files; RequestFile reads this field directly and handles
	 * null.
	 */
	RequestFileContainer reqFileCntr;

	/**
	 * Only stores its inputs; nothing is parsed until resolveIt is called, which
	 * MultipartRequestUtil.wrapRequest does right after construction.
	 */
	MultipartRequestResolver(HttpServletRequest request,
			RequestFileContainer reqFileCntr, final int maxReqSize) {
		super(request);
		this.reqFileCntr = reqFileCntr;
		origRequest = request;
		requestMaxSize = maxReqSize;
	}

	/**
	 * Appends by copying into an array one longer, e.g. existing {"1"} plus "2" gives {"1","2"}.
	 */
	private void setParameter(String name, String value) {
		String[] mValue = parameterMap.get(name);
		if (mValue == null) {
			mValue = new String[0];
		}
		String[] newValue = new String[mValue.length + 1];
		System.arraycopy(mValue, 0, newValue, 0, mValue.length);
		newValue[mValue.length] = value;
		parameterMap.put(name, newValue);
	}

	/**
	 * Stores the given array itself when the name is new, otherwise concatenates old values before
	 * the new ones.
	 */
	private void setParameter(String name, String values[]) {
		String[] mValue = parameterMap.get(name);
		if (mValue == null) {
			parameterMap.put(name, values);
		} else {
			String[] newValue = new String[mValue.length + values.length];
			System.arraycopy(mValue, 0, newValue, 0, mValue.length);
			System.arraycopy(values, 0, newValue, mValue.length, values.length);

			parameterMap.put(name, newValue);
		}
	}

	private void setParameterFile(RequestFile value) {
		requestFileList.add(value);
	}

	/**
	 * Returns the first value for the name, or null when absent.
	 */
	public String getParameter(String name) {
		Object obj = parameterMap.get(name);
		if (obj != null && obj instanceof String[]) {
			String[] mValue = (String[]) obj;
			return mValue[0];
		}
		return null;
	}

	public String[] getParameterValues(String name) {
		Object obj = parameterMap.get(name);
		if (obj != null && obj instanceof String[]) {
			return (String[]) obj;
		}
		return null;
	}

	/**
	 * Linear scan returning the first file part with a matching field name.
	 */
	public RequestFile getParameterFile(String name) {
		if (name == null)
			return null;
		for (int i = 0; i < requestFileList.size(); i++) {
			RequestFile rf = requestFileList.get(i);
			if (name.equals(rf.getFieldName())) {
				return rf;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty array when no part matches.
	 */
	public RequestFile[] getParameterFiles(String name) {
		if (name == null)
			return null;
		ArrayList<RequestFile> rtnList = new ArrayList<RequestFile>();
		for (int i = 0; i < requestFileList.size(); i++) {
			RequestFile rf = requestFileList.get(i);
			if (name.equals(rf.getFieldName())) {
				rtnList.add(rf);
			}
		}
		if (rtnList.size() > 0) {
			return rtnList.toArray(new RequestFile[rtnList.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Returns the internal map itself, so changes made by callers affect later lookups.
	 */
	public Map<String, String[]> getParameterMap() {
		return parameterMap;
	}

	/**
	 * Copies the keys into a Vector, so the enumeration is a snapshot.
	 */
	public Enumeration<String> getParameterNames() {
		Set<String> set = parameterMap.keySet();
		Vector<String> v = new Vector<String>(set);
		return v.elements();
	}

	/**
	 * First body line including its leading dashes; stays empty when the body has no bytes.
	 */
	private String m_boundary = "";
	protected int requestMaxSize;

	/**
	 * Declared body length and running count of body bytes consumed.
	 */
	private int m_totalBytes;
	private int m_currentIndex;

	/**
	 * Rejects bodies of unknown length (getContentLength gives -1) or larger than requestMaxSize.
	 * A body above 5 MB that is within the limit only logs a warning, e.g. 6 MB against a 10 MB
	 * limit is parsed with a warning.
	 */
	private void checkRequest() {
		m_totalBytes = origRequest.getContentLength();
		if (m_totalBytes == -1) {
			throw new IllegalArgumentException(
					"未知请求的大小(unknown request body size)");
		} else if (m_totalBytes > requestMaxSize) {
			String errMsg = new StringBuilder().append("上传的内容太大:")
					.append(MultipartRequestUtil.getFileSizeStr(m_totalBytes))
					.append("，请减小后(最多").append(
							MultipartRequestUtil
									.getFileSizeStr(requestMaxSize)).append(
							")，再上传(upload body is too large)").toString();
			throw new ReqBodySizeTooLargeException(errMsg);
		} else if (m_totalBytes > 5 * 1024 * 1024) {
			logger.warn(new StringBuilder().append("upload data exceed 5M,it is")
					.append(m_totalBytes).append("B,maybe cause outofmemory!")
					.toString());
		}
	}

	/**
	 * checkRequest runs outside the try, so its exceptions reach the caller unwrapped, while
	 * parsing failures are wrapped in a RuntimeException. If checkRequest throws, the map and list
	 * stay null.
	 */
	protected void resolveIt() {
		checkRequest();
		parameterMap = new HashMap<String, String[]>();
		requestFileList = new ArrayList<RequestFile>();
		try {
			// move Parameter to new request
			if (origRequest.getQueryString() != null) { // have parameter in
														// url?
				moveParameter2New();
			}
			// analyse the request's input data
			requestEncode = origRequest.getCharacterEncoding();
			// requestEncode is set just above because analyseDataNew decodes headers and fields
			// with it.
			analyseDataNew();
		} catch (Exception e) {
			throw new RuntimeException("analyse the request's data error!", e);
		}
	}

	/**
	 * Copies query parameters from the first source available: the original request's parameter
	 * names, its parameter map, or a hand split of the query string. The hand split keeps only
	 * pieces containing '=' and does not URL-decode them, e.g. "a=1&b&c=3" yields a=1 and c=3.
	 */
	private void moveParameter2New() {
		Enumeration<?> enumeration = origRequest.getParameterNames();
		if (enumeration != null) { // try to get parametername
			while (enumeration.hasMoreElements()) {
				String name = (String) enumeration.nextElement();
				String[] values = origRequest.getParameterValues(name);
				setParameter(name, values);
			}
			return;
		}
		Map<?, ?> map = origRequest.getParameterMap();
		if (map != null) {
			Iterator<?> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) itr.next();
				String name = (String) entry.getKey();
				String[] values = (String[]) entry.getValue();
				setParameter(name, values);
			}
			return;
		}

		// finally analyse the request's querystring to get the parameters
		String qry = origRequest.getQueryString();
		int pre = -1;
		int curr = -1;
		// Each '&' moves curr past pre, which emits the piece between them, e.g. for "a=1&b=2" the
		// '&' at 3 emits "a=1" and sets pre to 3.
		for (int i = 0; i < qry.length(); i++) {
			if (qry.charAt(i) == '&')
				curr = i;
			if (curr > pre) { // must exist a param
				String param = qry.substring(pre + 1, curr);
				int index = param.indexOf('=');
				if (index != -1) {
					String key = param.substring(0, index);
					String value = param.substring(index + 1);
					setParameter(key, value);
				}
				pre = curr;
			}
		}
		// The piece after the last '&', or the whole string when there is none, is handled here,
		// giving "b=2" in the example above.
		curr = qry.length();
		String param = qry.substring(pre + 1, curr);
		int index = param.indexOf('=');
		if (index != -1) {
			String key = param.substring(0, index);
			String value = param.substring(index + 1);
			setParameter(key, value);
		}
	}

	/**
	 * Reads the first line of the body, which is the boundary, followed by CRLF.
	 */
	private void getFirstBoundary(BufferedInputStream bis) throws IOException {
		boolean findEnter = false;
		// Collects bytes up to the first CR into m_boundary; the CR is counted but not stored.
		while (!findEnter && m_currentIndex < m_totalBytes) {
			int currByte = bis.read();
			if (currByte == -1) { // EOF
				throw new EOFException();
			}
			if (currByte == '\r') {
				findEnter = true;
			} else {
				m_boundary += (char) currByte;
			}
			m_currentIndex++;
		}

		// The byte after the CR must be LF, otherwise parsing stops with an exception.
		int byte1 = bis.read();
		if (byte1 != '\n') {
			throw new RuntimeException("expect a byte:" + (int) '\n'
					+ ";but found:" + byte1);
		}
		m_currentIndex++;
	}

	/**
	 * Each part is read as a header, then content up to the next boundary, then two bytes: CRLF
	 * when another part follows, or a leading '-' of the closing "--", which ends the loop.
	 */
	protected void analyseDataNew() throws IOException {
		BufferedInputStream bis = new BufferedInputStream(origRequest
				.getInputStream());

		// An empty body leaves m_boundary empty, so nothing is parsed.
		if (m_totalBytes > 0)
			getFirstBoundary(bis);
		if (m_boundary.equals("")) { // 输入流中没数据
			return;
		}

		// One buffer is reused for every header and plain field.
		ByteArrAccessOutStream baas = new ByteArrAccessOutStream();
		while (m_currentIndex < m_totalBytes) {
			// get the header of data piece
			String sHead = getDataHeaderNew(bis, baas);

			// A part counts as a file when its header contains "filename" past the first
			// character, even with an empty value; such uploads are marked missing below.
			boolean isFile = (sHead.indexOf("filename") > 0);

			String sName = getDataFieldValue(sHead, "name"); // 类型为
															// 'INPUT-type=file'
															// 或
															// 'SELECT'的HTML标签的属性名称

			if (isFile) {
				// 要上传文件的处理区域
				RequestFile file = new RequestFile(this);
				file.setFilePathName(getDataFieldValue(sHead, "filename"));
				file.setFieldName(sName);
				file.setFileName(getFileName(file.getFilePathName()));
				file.setFileExt(getFileExt(file.getFileName()));
				file.setMissing(file.getFilePathName().length() == 0);
				file.setContentType(getContentType(sHead));
				file.setContentDisp(getContentDisp(sHead));
				file.setTypeMIME(getTypeMIME(file.getContentType()));
				file.setSubTypeMIME(getSubTypeMIME(file.getContentType()));

				// When the content type contains application/x-macbinary past its first character,
				// 128 bytes are skipped and counted before reading the content.
				if (file.getContentType().indexOf("application/x-macbinary") > 0) { // skip
																					// the
																					// 128-byte
																					// MacBinary
																					// header
					for (int i = 0; i < 128; ++i)
						bis.read();
					m_currentIndex += 128;
				}

				int contentLen = file.readFromInputStream(bis, m_boundary);
				// contentLen excludes the CRLF and boundary ending the content, so both are added,
				// e.g. 10 content bytes with boundary "--X" advance the count by 15.
				m_currentIndex = m_currentIndex + contentLen + 2
						+ m_boundary.length();

				setParameterFile(file);
			} else {
				String value = null;
				getDataSectionNew(bis, baas);
				if (requestEncode != null) {
					value = baas.toString(requestEncode);
				} else {
					value = baas.toString();
				}
				setParameter(sName, value);
			}

			// Only the CRLF case is counted, because a '-' ends the loop.
			int byte1 = bis.read();
			if (byte1 == '-')
				break;
			int byte2 = bis.read();
			if (byte1 != '\r' || byte2 != '\n') {
				throw new RuntimeException("expect CRLF,bute found:" + byte1
						+ "," + byte2);
			}
			m_currentIndex += 2;
		}
	}

	/**
	 * Reads until a blank line and returns the header text without the final CRLFCRLF. At each CR
	 * it buffers three more bytes and treats a CR two positions on as the end; index + 4 is then
	 * the number of bytes read. Example: "A\r\n\r\n" ends at index 1, counting 5 bytes and
	 * returning "A".
	 */
	private String getDataHeaderNew(BufferedInputStream bis,
			ByteArrAccessOutStream baas) throws IOException {
		baas.reset();
		int index = 0;
		boolean done = false;
		while (!done) {
			if (index >= baas.size()) {
				int byte1 = bis.read();
				if (byte1 == -1) {
					throw new EOFException();
				}
				baas.write(byte1);
			}

			if (baas.read(index) == '\r') {
				if (index + 1 >= baas.size()) {
					baas.write(bis.read());
				}
				if (index + 2 >= baas.size()) {
					baas.write(bis.read());
				}
				if (index + 3 >= baas.size()) {
					baas.write(bis.read());
				}

				if (baas.read(index + 2) == '\r') { // found? both last CRLF
													// occur
					done = true;
					m_currentIndex = m_currentIndex + index + 4;
				} else {
					index++;
				}

			} else {
				index++;
			}
		}

		baas.setCount(baas.size() - 4); // remove last CRLF

		if (requestEncode != null) {
			return baas.toString(requestEncode);
		}
		return baas.toString();
	}

	/**
	 * Reads a plain field value up to and including the next boundary, then cuts the boundary and
	 * the CRLF before it. Example: with boundary "--X", the bytes "ab\r\n--X" give 7 bytes, 7 - 3
	 * - 2 = 2, so "ab".
	 */
	private void getDataSectionNew(BufferedInputStream bis,
			ByteArrAccessOutStream baas) throws IOException {
		baas.reset();

		int pos = m_currentIndex;
		int matched = 0;
		int boundaryLen = m_boundary.length();
		while (pos < m_totalBytes) {
			int byte1 = bis.read();
			if (byte1 == -1) // EOF
			{
				throw new EOFException();
			}

			baas.write(byte1);

			if (byte1 != m_boundary.charAt(matched)) {
				pos++;
				matched = 0;
				continue;
			} else if (matched == boundaryLen - 1) { // found boundary
				break;
			} else {
				pos++;
				matched++;
			}
		}
		// remove the heading CRLF then old boundary then tailing CRLF
		baas.setCount(baas.size() - boundaryLen - 2);

		// pos stopped on the last boundary byte without counting it, so pos + 1 is the byte count
		// consumed.
		m_currentIndex = pos + 1;
	}

	/**
	 * @param fieldName
	 *            the attribute name in the part header, e.g. name or filename
	 * @return the quoted value of the attribute, or an empty string
	 */
	private String getDataFieldValue(String header, String fieldName) {
		// Finds fieldName=" and returns the text up to the next quote, e.g. name in form-data;
		// name="f" gives f. Returns an empty string when the attribute is absent, starts at
		// position 0 or has no closing quote.
		String prefix = new StringBuilder().append(fieldName).append("=")
				.append('"').toString();
		int start = header.indexOf(prefix);
		if (start > 0) {
			int valueStart = start + prefix.length();
			int valueBegin = valueStart;
			prefix = "\"";
			int valueEnd = header.indexOf(prefix, valueStart);
			if ((valueBegin > 0) && (valueEnd > 0)) {
				return header.substring(valueBegin, valueEnd);
			}
		}
		return "";
	}

	/**
	 * @return the string disposition
	 */
	private String getContentDisp(String header) {
		// Text between the first ':' and the first ';', so "Content-Disposition: form-data;
		// name=..." gives " form-data" with its leading space; the header needs a ';' after the
		// ':' or substring throws.
		int start = header.indexOf(":") + 1;
		int end = header.indexOf(";");
		return header.substring(start, end);
	}

	/**
	 * @param fileName
	 *            the fileName in the local PC
	 * @return the file's extension name
	 */
	private String getFileExt(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Text after the last dot: "a.tar.gz" gives "gz", "README" gives "".
		int dot = fileName.lastIndexOf('.');
		if (dot != -1) {
			return fileName.substring(dot + 1);
		}
		return ""; // no extension
	}

	/**
	 * @return the content type
	 */
	private String getContentType(String header) {
		String label = "Content-Type:";
		// Everything after the label up to the end of the header, so a leading space stays in the
		// value.
		int start = header.indexOf(label);
		if (start != -1) { // found the content type
			return header.substring(start + label.length());
		} else {
			return ""; // no content type given
		}
	}

	/**
	 * @return the top level MIME type for the upload request data
	 */
	private String getTypeMIME(String contentType) {
		// Starts at index 1, dropping the first character, e.g. " text/plain" gives "text";
		// without a slash the whole string is returned.
		int slash = contentType.indexOf("/");
		if (slash != -1) {
			return contentType.substring(1, slash);
		}
		return contentType;
	}

	/**
	 * @return the subtype of the top level MIME type for the upload request
	 *         data
	 */
	private String getSubTypeMIME(String contentType) {
		// Everything after the first slash, e.g. " text/plain" gives "plain".
		int slash = contentType.indexOf("/");
		if (slash != -1) {
			return contentType.substring(slash + 1);
		}
		return contentType;
	}

	/**
	 * @param filePath
	 *            the file path
	 * @return the file name accrording to the file path
	 */
	private String getFileName(String filePath) {
		// check for Unix-style path
		int slash = filePath.lastIndexOf('/');
		// The last '/' wins; the last backslash is used only when there is no '/', e.g.
		// "C:\docs\a.txt" gives "a.txt".
		if (slash != -1) {
			return filePath.substring(slash + 1);
		}

		// check for Windows-style path
		slash = filePath.lastIndexOf('\\');
		if (slash != -1) {
			return filePath.substring(slash + 1);
		}

		// maybe file path is only the file name
		return filePath;
	}

	public HttpServletRequest getOrigHttpRequest() {
		return origRequest;
	}
}
