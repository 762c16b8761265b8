/*
 * Builds web-service metadata for services whose operations take and return XMLBeans document
 * types. Each operation's request and response element names are the document element names of its
 * first parameter type and its return type. The namespace defaults to that of the first kept
 * method's parameter document. The types section embeds the schema sources that XMLBeans places on
 * the classpath instead of generating a schema, while the rest of the WSDL and the build order
 * come from the base class.
 */
package com.syvalor.web.view;

import com.syvalor.util.XmlUtil;
import com.syvalor.web.annotation.WSInfo;
import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.urimap.ReqToMethod;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;

public class XbeanWSMetaBuilder extends WSMetaBuilder {

    public XbeanWSMetaBuilder(Class<?> serviceCls, ReqToMethod reqToMethod,
            UriDispatcher dispatcher) {
        super(serviceCls, reqToMethod, dispatcher);
    }

    /**
     * Reads the public static type field that XMLBeans generated classes declare. A class that is
     * not an XmlObject, or whose field can't be read, fails with an unchecked exception.
     */
    private SchemaType getSchemaType(Class<?> xmlObjCls) {
        if (XmlObject.class.isAssignableFrom(xmlObjCls)) {
            try {
                Field typeFld = xmlObjCls.getField("type");
                return (SchemaType) typeFld.get(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("it isn't XmlObject");
    }

    /**
     * Only document types have a document element; for them the local name is returned, so a type
     * for <order> gives order.
     */
    private String getDocumentName(Class<?> xmlObjCls) {
        SchemaType schemaType = getSchemaType(xmlObjCls);
        if (schemaType.isDocumentType()) {
            return schemaType.getDocumentElementName().getLocalPart();
        }
        throw new RuntimeException("it isn't DocumentType");
    }

    @Override
    protected String getTargetNamespace(Class<?> serviceCls) {

        // This runs after the method loop in buildWSMeta, so methodList is already filled; with no
        // kept methods, the package-based default applies.
        if (this.methodList.size() > 0) {
            WSInfo wsInfo = serviceCls.getAnnotation(WSInfo.class);
            String targetNamespace = wsInfo != null ? wsInfo.targetNamespace()
                    : "";

            if ((targetNamespace == null || "".equals(targetNamespace))
                    && this.methodList.size() > 0) {
                // The first kept method decides the namespace. Its first parameter is read as an
                // XmlObject type, and a method with no parameters fails here with an index error.
                Method method = this.methodList.get(0);
                Class<?> paramType = method.getParameterTypes()[0];
                SchemaType stype = getSchemaType(paramType);
                targetNamespace = stype.getDocumentElementName()
                        .getNamespaceURI();
            }
            return targetNamespace;
        }
        return super.getTargetNamespace(serviceCls);
    }

    @Override
    protected void buildWSOperMeta(Method method,
            WSMeta.OperationMeta operMeta) {
        // Methods the ReqToMethod rejects keep a null method, which makes buildWSMeta skip them.
        // Parameter names and the return element name are not set here.
        if (this.reqToMethod.isAllowedMethod(this.dispatcher, method)) {
            Class<?> paramType = method.getParameterTypes()[0];
            String reqEleName = getDocumentName(paramType);

            Class<?> retType = method.getReturnType();
            String respEleName = getDocumentName(retType);

            operMeta.setMethod(method);
            operMeta.setReqEleName(reqEleName);
            operMeta.setRespEleName(respEleName);
        }
    }

    @Override
    protected void writeTypes(StringBuilder writer) throws IOException {
        Class<?> serviceCls = this.wsMeta.getServiceClass();
        WSInfo wsInfo = serviceCls.getAnnotation(WSInfo.class);
        // With a typesResource, the base class wraps that resource instead.
        if (wsInfo != null && wsInfo.typesResource().length() > 0) {
            super.writeTypes(writer);
            return;
        }

        List<String> typeRes = new ArrayList<String>();
        // Unlike buildWSMeta, this scan does not filter by declaring class, so allowed inherited
        // methods also contribute schemas.
        Method[] methods = serviceCls.getMethods();

        for (Method method : methods) {
            if (!this.reqToMethod.isAllowedMethod(this.dispatcher, method)) {
                continue;
            }

            Class<?> paramType = method.getParameterTypes()[0];
            SchemaType schemaType = getSchemaType(paramType);
            String name = schemaType.getSourceName();
            // Each schema source is included once, in first-seen order, even when several
            // operations share it. Types without a source name are skipped.
            if (name != null && typeRes.indexOf(name) == -1) {
                typeRes.add(name);
            }
        }

        writer.append("<types>\r\n");
        for (String oneTypeRes : typeRes) {
            // Looks up the source under the classpath directory where XMLBeans keeps schema
            // sources; a missing file is skipped rather than reported.
            InputStream is = this.dispatcher.getClsLoader().getResourceAsStream(
                    new StringBuilder("schemaorg_apache_xmlbeans/src/").append(
                            oneTypeRes).toString());
            if (is == null) {
                continue;
            }
            try {
                // Parsed and re-serialized from its root element, then appended followed by a line
                // break.
                Element docEle = XmlUtil.getDocument(is).getDocumentElement();
                String str = XmlUtil.getDocumentXmlText(docEle);
                writer.append(str);
                writer.append("\r\n");
            } finally {
                is.close();
            }
        }
        writer.append("</types>\r\n");
    }
}
