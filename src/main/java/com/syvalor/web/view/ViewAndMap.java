package com.syvalor.web.view;

import java.util.Map;

/**
 * A controller's result for the template renders: the view (template name) and its model map.
 */
public class ViewAndMap {
	private String view;
	private Map<String, Object> map;

	public ViewAndMap(String view, Map<String, Object> map) {
		this.view = view;
		this.map = map;
	}

	public String getView() {
		return view;
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
