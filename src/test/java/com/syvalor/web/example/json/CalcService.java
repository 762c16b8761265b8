package com.syvalor.web.example.json;

import com.syvalor.json.annotation.JsonToBean;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;

import java.util.List;

/** One URI for all methods: OpJsonReqToMethod picks the method, JsonReqToMethod fills its arguments. */
@CtrlBean(scanSuper = false)
@UriMapping(value = "/calc", name = "calc", dispatchMethodBiz = OpJsonReqToMethod.class)
public class CalcService {
	public Numbers swap(@JsonToBean Numbers nums) {
		Numbers ret = new Numbers();
		ret.setA(nums.getB());
		ret.setB(nums.getA());
		ret.setLabel(nums.getLabel());
		return ret;
	}

	public Numbers total(@JsonToBean("numbersList") List<Numbers> list) {
		Numbers ret = new Numbers();
		for (Numbers nums : list) {
			ret.setA(ret.getA() + nums.getA());
			ret.setB(ret.getB() + nums.getB());
		}
		return ret;
	}
}
