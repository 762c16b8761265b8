/*
 * Adapts the web-service mapping to XMLBeans types by swapping in the XMLBeans render and metadata
 * builder. It only accepts methods that take a single XmlObject document parameter and builds that
 * one argument. The request element found by the base class is parsed with the parameter type's
 * generated Factory.parse method, loaded through the dispatcher's class loader.
 */
package com.syvalor.web.processor;

import com.syvalor.web.urimap.ReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.view.WSMetaBuilder;
import com.syvalor.web.view.XbeanWSMetaBuilder;
import com.syvalor.web.view.XbeanWsRender;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

public class XbeanWsReqToMethod extends WsReqToMethod implements ReqToMethod {

  public XbeanWsReqToMethod() {
    // Replaces the WsRender set by the field initializer before init uses it.
    render = new XbeanWsRender();
  }

  @Override
  protected WSMetaBuilder getWSMetaBuilder(UriDispatcher uriDispatcher, Class<?> serviceCls) {
    return new XbeanWSMetaBuilder(serviceCls, this, uriDispatcher);
  }

  @Override
  public boolean isAllowedMethod(UriDispatcher uriDispatcher, Method method) {

    // An XmlObject return type must expose a static type field whose SchemaType is a document
    // type. A return type that is not an XmlObject is not checked.
    Class<?> retType = method.getReturnType();
    if (XmlObject.class.isAssignableFrom(retType)) {
      try {
        Field typeFld = retType.getField("type");
        SchemaType schemaType = (SchemaType) typeFld.get(null);
        if (!schemaType.isDocumentType()) return false;
      } catch (Exception e) {
        return false;
      }
    }
    Class<?> paramTypes[] = method.getParameterTypes();
    // A method is accepted only with exactly one parameter that is itself an XmlObject document
    // type. Zero, two or more parameters, or a non-XmlObject parameter, are rejected, and any
    // reflection failure also counts as rejection.
    if (paramTypes.length == 1) {
      Class<?> paramType = paramTypes[0];
      if (XmlObject.class.isAssignableFrom(paramType)) {
        try {
          Field typeFld = paramType.getField("type");
          SchemaType schemaType = (SchemaType) typeFld.get(null);
          if (!schemaType.isDocumentType()) return false;
          return true;
        } catch (Exception e) {
          return false;
        }
      }
    }
    return false;
  }

  @Override
  public Object[] getMethodAgrs(UriMapConfig uriMapCfg, HttpServletRequest request, HttpServletResponse response) {
    Method mthd = uriMapCfg.getServiceMethod();
    Class<?> paramArr[] = mthd.getParameterTypes();
    int paramCnt = paramArr.length;
    if (paramCnt != 1) {
      throw new RuntimeException("must only one parameter");
    }
    Object args[] = new Object[paramCnt];


    Class<?> cls = paramArr[0];
    try {
      UriDispatcher uriDisp = uriMapCfg.getUriDispatcher();
      // For a parameter class p.QueryDocument, the class loaded is p.QueryDocument$Factory, the
      // nested factory that XMLBeans generates. Its parse(Node) receives the first element inside
      // Body.
      String factoryClsName = cls.getName() + "$Factory";
      Class<?> factoryCls = uriDisp.clsLoader.loadClass(factoryClsName);
      Method parseMthd = factoryCls.getMethod("parse", Node.class);
      args[0] = parseMthd.invoke(null, getRequestElement(uriDisp, request));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return args;
  }
}
