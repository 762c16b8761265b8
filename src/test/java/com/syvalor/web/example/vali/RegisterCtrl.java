package com.syvalor.web.example.vali;

import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.ReqValidationInfo;
import com.syvalor.web.annotation.UriMapping;

import javax.servlet.http.HttpServletRequest;

/** Parameters read through the validators named in @ReqValidationInfo. */
@CtrlBean
public class RegisterCtrl {
	@UriMapping(value = "/register", name = "register")
	@ReqValidationInfo(applyValidator = "{required:['name'], any:['age:INT(3)'], zipCode:['zip']}")
	public String register(HttpServletRequest request) {
		return request.getParameter("name") + "," + request.getParameter("age") + ","
				+ request.getParameter("zip");
	}
}
