package com.syvalor.web.view;

import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlbeans.XmlObject;

/**
 * SOAP render for XmlBeans services: the returned document object already is the response
 * element, so it is written as it stands inside the SOAP Body.
 */
public class XbeanWsRender extends WsRender {

    @Override
    public void outputToResp(Object retObj, UriMapConfig uriMapCfg,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (!(retObj instanceof XmlObject)) {
            super.outputToResp(retObj, uriMapCfg, request, response);
            return;
        }
        setContentType(response);
        Writer writer = response.getWriter();
        writer.append("<?xml version=\"1.0\" encoding=\"").append(this.encoding)
                .append("\"?>\r\n");
        writer.append(soapHead).append("\r\n");
        writer.append(((XmlObject) retObj).xmlText()).append("\r\n");
        writer.append(soapTail);
    }
}
