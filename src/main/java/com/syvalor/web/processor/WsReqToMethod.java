/*
 * Maps SOAP-style XML POST requests to service methods and builds their arguments from XML. init
 * prepares the render and builds WSMeta for the service class. getMethod picks the operation by
 * the local name of the first element inside the root's Body child, and getMethodAgrs reads each
 * parameter from the child element named in the operation metadata. The parsed request document is
 * cached as a request attribute, so the body is read and parsed only once per request.
 * defaultHandle serves the WSDL, or a plain status line for other requests.
 */
package com.syvalor.web.processor;

import com.syvalor.util.XmlUtil;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.web.urimap.ReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.view.Render;
import com.syvalor.web.view.WSMeta;
import com.syvalor.web.view.WSMetaBuilder;
import com.syvalor.web.view.WsRender;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WsReqToMethod implements ReqToMethod {
  protected static final String REQ_XML_BODY_KEY = "REQ_XML_BODY_KEY";

  /**
   * Subclasses replace this in their constructor, before init calls render.init.
   */
  protected Render render = new WsRender();
  protected WSMeta wsMeta;

  public void init(UriDispatcher uriDispatcher, Class<?> serviceCls) {
    render.init(uriDispatcher);

    WSMetaBuilder wsMetaBuilder = getWSMetaBuilder(uriDispatcher, serviceCls);
    // init must run before getMethod, getMethodAgrs or defaultHandle, since all three read wsMeta.
    wsMeta = wsMetaBuilder.getWsMeta();
  }

  protected WSMetaBuilder getWSMetaBuilder(UriDispatcher uriDispatcher, Class<?> serviceCls) {
    return new WSMetaBuilder(serviceCls, this, uriDispatcher);
  }

  protected Document getContentAsDocFromRequest(UriDispatcher dispatcher, HttpServletRequest request) {
    Document doc = (Document) request.getAttribute(REQ_XML_BODY_KEY);
    if (null == doc) {
      String reqStr = dispatcher.getContentAsStrFromRequest(request);
      ByteArrayInputStream bais;
      try {
        // The body string is encoded back to bytes with the dispatcher's request encoding before
        // XML parsing. An unknown encoding name becomes a RuntimeException.
        bais = new ByteArrayInputStream(reqStr.getBytes(dispatcher.reqEncoding));
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
      doc = XmlUtil.getDocument(bais);
      request.setAttribute(REQ_XML_BODY_KEY, doc);
    }
    return doc;
  }

  /**
   * Returns the first element child of the root's Body child, skipping text and whitespace nodes,
   * or null if Body is missing or has no element child.
   */
  protected Element getRequestElement(UriDispatcher dispatcher, HttpServletRequest request) {
    Document reqDoc = getContentAsDocFromRequest(dispatcher, request);
    Element docEle = reqDoc.getDocumentElement();

    Element bodyEle = XmlUtil.getChildElement(docEle, "Body");
    if (bodyEle == null) {
      return null;
    }
    NodeList childList = bodyEle.getChildNodes();
    for (int i = 0; i < childList.getLength(); i++) {
      Node node = childList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return (Element) node;
      }
    }

    return null;
  }

  public Method getMethod(UriMapConfig mapping, HttpServletRequest request) {

    UriDispatcher dispatcher = mapping.getUriDispatcher();
    // Only POST requests select a method. Any other HTTP method, a missing Body element or an
    // unknown request element name yields null.
    if ("POST".equals(request.getMethod())) {
      Element reqEle = getRequestElement(dispatcher, request);
      if (reqEle == null) {
        return null;
      }
      WSMeta.OperationMeta operation = wsMeta.getOperationByReqEleName(reqEle.getLocalName());
      return operation == null ? null : operation.getMethod();
    } else {
      return null;
    }
  }

  public boolean isAllowedMethod(UriDispatcher uriDispatcher, Method method) {

    // Each parameter must be a String, a primitive, a type for which ObjUtil.isPrimitiveObjType is
    // true, or Element or a supertype such as Node or Object. A method with no parameters passes.
    for (Class<?> paramType : method.getParameterTypes()) {
      if (paramType.equals(String.class) ||
          paramType.isPrimitive() ||
          ObjUtil.isPrimitiveObjType(paramType) ||
          paramType.isAssignableFrom(Element.class)) {

        //pass thru
      } else {
        return false;
      }
    }

    return true;
  }

  public Object[] getMethodAgrs(UriMapConfig uriMapCfg, HttpServletRequest request, HttpServletResponse response) {

    Method mthd = uriMapCfg.getServiceMethod();
    Class<?> paramArr[] = mthd.getParameterTypes();
    int paramCnt = paramArr.length;
    Object args[] = new Object[paramCnt];

    // Element names are matched to parameters by position, so there must be at least one name per
    // parameter.
    String[] paramEleNames = wsMeta.getOperation(mthd).getParamEleName();
    Element reqEle = getRequestElement(uriMapCfg.getUriDispatcher(), request);

    for (int i = 0; i < paramCnt; i++) {
      Class<?> cls = paramArr[i];
      String eleName = paramEleNames[i];

      if (cls.equals(String.class) ||
          cls.isPrimitive() ||
          ObjUtil.isPrimitiveObjType(cls)) {

        // For an int parameter whose element name is age, the text of the age child of the request
        // element is passed with int.class to ObjUtil.resolveFieldValue.
        String str = XmlUtil.getChildElementText(reqEle, eleName);
        args[i] = ObjUtil.resolveFieldValue(cls, str);

      } else if (cls.isAssignableFrom(Element.class)) {
        args[i] = XmlUtil.getChildElement(reqEle, eleName);
      } else {
        // Types outside those accepted by isAllowedMethod receive null.
        args[i] = null;
      }
    }

    return args;
  }

  public Render getRender(UriDispatcher uriDispatcher) {
    return render;
  }

  public Object defaultHandle(UriMapConfig uriMapCfg, HttpServletRequest request, HttpServletResponse response) throws IOException {
    // A WSDL request is recognised by a wsdl or WSDL parameter, or by a query string equal to wsdl
    // in any letter case. In that last case the empty string marks the request as a WSDL request.
    String wsdl = request.getParameter("wsdl");
    if (wsdl == null) {
      wsdl = request.getParameter("WSDL");
    }
    if (wsdl == null) {
      if ("wsdl".equalsIgnoreCase(request.getQueryString())) {
        wsdl = "";
      }
    }
    if (wsdl != null) {// Should render wsdl
      render.setContentType(response);
      Writer writer = response.getWriter();
      // The stored WSDL text is split around the SOAP address. The current request URL is inserted
      // between the two parts, so the advertised endpoint is the URL the client used.
      writer.append(wsMeta.getWsdlBeforeSoapUri()).append(request.getRequestURL()).append(wsMeta.getWsdlAfterSoapUri());
    } else {// Should render service description
      if (request.getParameter("reset") != null) {
        // A reset parameter rebuilds WSMeta from the same service class and replaces the field for
        // all later requests.
        WSMetaBuilder wsMetaBuilder = getWSMetaBuilder(uriMapCfg.getUriDispatcher(), wsMeta.getServiceClass());
        wsMeta = wsMetaBuilder.getWsMeta();
      }
      // Clears any buffered output, status and headers before writing the status line.
      response.reset();
      response.getWriter().println("Now Service!");
    }

    // Returned in both branches, because the response has already been written here.
    return Render.OUTTORESP_SKIP;
  }

  public WSMeta getWsMeta() {
    return wsMeta;
  }
}
