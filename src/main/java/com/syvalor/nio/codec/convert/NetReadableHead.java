/*
 * Holds a text message head as a first line split into words plus a header map, and caches the
 * full text in rawData. setContent parses raw text into both parts. Every setter clears the cache,
 * so toString rebuilds the text from the parts on its next call.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.util.CaseInsensitiveMap;

import java.util.Iterator;
import java.util.Map;

/**
 * 网络协议的可读型报文头对象
 * 
 *
 */
public class NetReadableHead {
	protected String[] firstLineWordArr;
	protected Map<String, String> headMap;
	protected String rawData;

	/**
	 * Each segment between consecutive CRLFs after preIdx becomes one header, and so does the text
	 * after the last CRLF. The name and value are the trimmed parts around the first colon. A
	 * segment with no colon is stored as a name with an empty value.
	 */
	private void parseHeadMessage(String msg, int preIdx,
			Map<String, String> headMap) {
		int idx = msg.indexOf("\r\n", preIdx + 2);
		while (idx != -1) {
			{
				String head = msg.substring(preIdx + 2, idx);
				int i = head.indexOf(':');
				if (i != -1) {
					String headName = head.substring(0, i).trim();
					headMap.put(headName, head.substring(i + 1).trim());
				} else {
					headMap.put(head, "");
				}
			}
			preIdx = idx;
			idx = msg.indexOf("\r\n", preIdx + 2);
		}
		{
			String head = msg.substring(preIdx + 2);
			int i = head.indexOf(':');
			if (i != -1) {
				String headName = head.substring(0, i).trim();
				headMap.put(headName, head.substring(i + 1).trim());
			} else {
				headMap.put(head, "");
			}
		}
	}

	/**
	 * Returns 0 when there is no Content-Length entry. A non-numeric value throws
	 * NumberFormatException.
	 */
	public int getBodyContentLength() {
		String len = headMap.get("Content-Length");
		if (len != null) {
			return Integer.parseInt(len);
		}

		return 0;
	}

	public void setContent(String rawData) {
		int idx = rawData.indexOf("\r\n");
		// The text needs at least one CRLF, otherwise substring throws. For "GET /
		// HTTP/1.1\r\nHost: a" the words are GET, / and HTTP/1.1, and Host maps to a.
		String line = rawData.substring(0, idx);
		String[] arr = line.split(" ");
		setFirstLineWordArr(arr);
		headMap = new CaseInsensitiveMap<>();
		this.parseHeadMessage(rawData, idx, headMap);
		this.rawData = rawData;
	}

	@Override
	public String toString() {
		if (rawData != null) {
			return rawData;
		}

		StringBuilder sb = new StringBuilder(256);
		for (int i = 0; i < firstLineWordArr.length; i++) {
			sb.append(firstLineWordArr[i]).append(' ');
		}
		// Trims the trailing space after the last word. The final CRLF is dropped later, so
		// rebuilt text has no line break at the end.
		sb.setLength(sb.length() - 1);
		sb.append("\r\n");
		Iterator<Map.Entry<String, String>> itr = headMap.entrySet().iterator();
		Map.Entry<String, String> entry;
		while (itr.hasNext()) {
			entry = itr.next();
			sb.append(entry.getKey()).append(": ").append(entry.getValue())
					.append("\r\n");
		}
		sb.setLength(sb.length() - 2);
		rawData = sb.toString();
		return rawData;
	}

	public Map<String, String> getHeadMap() {
		return headMap;
	}

	public String setHeadValue(String headName, String headValue) {
		if (headMap == null) {
			headMap = new CaseInsensitiveMap<>();
		}
		rawData = null;
		return headMap.put(headName, headValue);
	}

	protected void setFirstLineWordArr(String[] firstLineWordArr) {
		this.firstLineWordArr = firstLineWordArr;
		this.rawData = null;
	}

	protected void setFirstLineWord(int idx, String word) {
		this.firstLineWordArr[idx] = word;
		this.rawData = null;
	}
}
