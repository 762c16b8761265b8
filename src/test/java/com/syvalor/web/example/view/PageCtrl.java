package com.syvalor.web.example.view;

import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;
import com.syvalor.web.view.ViewAndMap;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Pages for the template renders: the view named by "tpl" with the model {who}. */
@CtrlBean
public class PageCtrl {
	@UriMapping(value = "/page", name = "page")
	public ViewAndMap page(HttpServletRequest request) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("who", request.getParameter("who"));
		return new ViewAndMap(request.getParameter("tpl"), model);
	}

	@UriMapping(value = "/jsp", name = "jsp")
	public String jsp(HttpServletRequest request) {
		request.setAttribute("who", request.getParameter("who"));
		return "/pages/hello.jsp";
	}
}
