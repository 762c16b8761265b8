package com.syvalor.web.example.ws;

import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;
import com.syvalor.web.annotation.WSInfo;
import com.syvalor.web.annotation.WSParam;
import com.syvalor.web.processor.WsReqToMethod;

/** A SOAP service: each public method is an operation. */
@CtrlBean(scanSuper = false)
@WSInfo(targetNamespace = "http://example.web/calc")
@UriMapping(value = "/calc", name = "calcWs", dispatchMethodBiz = WsReqToMethod.class)
public class CalcWs {
	public int add(@WSParam(name = "a") int a, @WSParam(name = "b") int b) {
		return a + b;
	}
}
