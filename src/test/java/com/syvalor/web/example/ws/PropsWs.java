package com.syvalor.web.example.ws;

import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.UriMapping;
import com.syvalor.web.processor.XbeanWsReqToMethod;

import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.PropertiesDocument;

/** A SOAP service on XmlBeans document types (the OOXML extended-properties document). */
@CtrlBean(scanSuper = false)
@UriMapping(value = "/props", name = "propsWs", dispatchMethodBiz = XbeanWsReqToMethod.class)
public class PropsWs {
	public PropertiesDocument echo(PropertiesDocument req) {
		PropertiesDocument ret = PropertiesDocument.Factory.newInstance();
		ret.addNewProperties().setApplication("echo " + req.getProperties().getApplication());
		return ret;
	}
}
