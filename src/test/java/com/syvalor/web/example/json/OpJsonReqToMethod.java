package com.syvalor.web.example.json;

import com.syvalor.json.TypeReference;
import com.syvalor.web.processor.JsonReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** The application's choice of method: the "op" parameter names it. */
public class OpJsonReqToMethod extends JsonReqToMethod {
	public OpJsonReqToMethod() {
		// @JsonToBean("numbersList") arguments are read as lists of Numbers
		setJsonToBeanTypeInfo(key -> "numbersList".equals(key) ? new TypeReference<List<Numbers>>() {
		} : null);
	}

	@Override
	public Method getMethod(UriMapConfig mapping, HttpServletRequest request) {
		String op = request.getParameter("op");
		for (Method m : mapping.getServiceObj().getClass().getMethods()) {
			if (m.getName().equals(op)) {
				return m;
			}
		}
		return null;
	}
}
