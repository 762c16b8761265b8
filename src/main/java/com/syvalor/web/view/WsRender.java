/*
 * Renders SOAP responses for web-service mappings: successful results are wrapped in the
 * operation's response and return elements, and messages become SOAP faults. Both outputs set a
 * text/xml content type with the render's encoding, write the XML declaration and the shared
 * envelope head, and close with the shared tail. Element names and the namespace come from the
 * WSMeta held by the mapping's WsReqToMethod, looked up by the mapped service method.
 */
package com.syvalor.web.view;

import com.syvalor.util.XmlUtil;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.web.processor.WsReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

public class WsRender extends Render {

    @Override
    public void setContentType(HttpServletResponse response) {
        response.setContentType(new StringBuilder("text/xml; charset=")
                .append(this.encoding).toString());
    }

    /**
     * Envelope start, ending with Body open; each response writes its payload after it and then
     * soapTail.
     */
    static String soapHead = "<SOAP-ENV:Envelope "
            + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
            + "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<SOAP-ENV:Body>";

    static String soapTail = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    @Override
    public void outputToResp(Object retObj, UriMapConfig uriMapCfg,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The skip marker means nothing is written here, not even the content type.
        if (retObj == Render.OUTTORESP_SKIP) {
            return;
        }
        Class<?> serviceCls = uriMapCfg.getServiceObj().getClass();

        // The mapping's ReqToMethod is cast to WsReqToMethod, since that is where the WSMeta is
        // read from.
        WsReqToMethod reqToMethod = (WsReqToMethod) uriMapCfg.getReqToMethod();
        WSMeta wsMeta = reqToMethod != null ? reqToMethod.getWsMeta() : null;
        // Missing metadata, like a missing operation below, fails before anything is written to
        // the response.
        if (wsMeta == null) {
            throw new RuntimeException(
                    new StringBuilder("not found service[")
                            .append(serviceCls.getSimpleName())
                            .append("] metadata").toString());
        }

        Method mthd = uriMapCfg.getServiceMethod();
        WSMeta.OperationMeta operMeta = wsMeta.getOperation(mthd);
        if (operMeta == null) {
            throw new RuntimeException(
                    new StringBuilder("not found service[")
                            .append(serviceCls.getSimpleName())
                            .append("] operation [").append(mthd.getName())
                            .append("]").toString());
        }
        Class<?> retCls = mthd.getReturnType();

        setContentType(response);
        Writer writer = response.getWriter();
        writer.append("<?xml version=\"1.0\" encoding=\"").append(this.encoding)
                .append("\"?>\r\n");
        writer.append(soapHead).append("\r\n");

        writer.append("<").append(operMeta.getRespEleName())
                .append(" xmlns=\"").append(wsMeta.getTargetNamespace())
                .append("\">\r\n").append("<")
                .append(operMeta.getRetEleName()).append(">");

        // A DOM node is serialized as XML inside the return element, and a simple-typed result
        // goes in as CDATA text. Any other result leaves the element empty.
        if (retObj instanceof Node) {
            XmlUtil.writerDocument((Node) retObj, writer, this.encoding);
        } else {
            if (retCls.equals(String.class)
                    || retCls.isPrimitive()
                    || ObjUtil.isPrimitiveObjType(retCls)) {
                // a "]]>" inside the value is split so it cannot end the CDATA section
                writer.append("<![CDATA[").append(String.valueOf(retObj)
                        .replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]>");
            }
        }
        writer.append("</").append(operMeta.getRetEleName()).append(">\r\n")
                .append("</").append(operMeta.getRespEleName())
                .append(">\r\n").append(soapTail);
    }

    @Override
    public void outputToResp(String msg, HttpServletResponse response,
            boolean succ) throws IOException {
        // The succ flag does not change the output: every message is written as a server fault,
        // with the text XML-escaped.
        setContentType(response);
        Writer writer = response.getWriter();
        writer.append("<?xml version=\"1.0\" encoding=\"").append(this.encoding)
                .append("\"?>\r\n");
        writer.append(soapHead);
        writer.append("<SOAP-ENV:Fault><faultcode>server</faultcode>");
        writer.append("<faultstring>").append(XmlUtil.encodeString(msg))
                .append("</faultstring></SOAP-ENV:Fault>");
        writer.append(soapTail);
    }

    @Override
    public String getRequestExtraInfo(HttpServletRequest request) {
        // Returns the request body as a string, read through the dispatcher.
        return this.uriDispatcher.getContentAsStrFromRequest(request);
    }

}
