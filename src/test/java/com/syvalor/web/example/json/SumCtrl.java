package com.syvalor.web.example.json;

import com.syvalor.json.annotation.JsonToBean;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;

import java.util.LinkedHashMap;
import java.util.Map;

/** Served by a JsonUriDispatcher: the body is the @JsonToBean argument, the result goes out as JSON. */
@CtrlBean
public class SumCtrl {
	@UriMapping(value = "/sum", name = "sum")
	public Map<String, Object> sum(@JsonToBean Numbers nums) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("label", nums.getLabel());
		ret.put("sum", nums.getA() + nums.getB());
		return ret;
	}
}
