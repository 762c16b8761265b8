package com.syvalor.web.example.dynmod;

import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;

import java.io.InputStream;

/** A dynamic module's controller: answers with a text of its own jar. */
@CtrlBean
public class ModCtrl {
	@UriMapping(value = "/greet", name = "greet")
	public String greet() {
		InputStream is = getClass().getClassLoader().getResourceAsStream("dynmod/greeting.txt");
		return StreamUtil.inputStreamToString(is, "UTF-8");
	}
}
