/*
 * Builds, once per service class, the WSMeta that describes its SOAP operations, together with a
 * generated WSDL document. The constructor runs buildWSMeta. It keeps each public method declared
 * directly by the class and accepted by the ReqToMethod, and records that method's element names
 * in an OperationMeta. It then fixes the target namespace and renders the WSDL into a
 * StringBuilder. The write methods append the WSDL sections in document order and read the shared
 * wsMeta and methodList, so both must be filled before buildWSDL runs. The result is stored as two
 * pieces, split at the soap:address location value.
 */
package com.syvalor.web.view;

import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.annotation.WSInfo;
import com.syvalor.web.annotation.WSOperation;
import com.syvalor.web.annotation.WSParam;
import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.urimap.ReqToMethod;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WSMetaBuilder {

    /**
     * Filled during construction; it holds the service class, one OperationMeta per kept method,
     * the target namespace and the two WSDL pieces.
     */
    protected WSMeta wsMeta = new WSMeta();
    protected UriDispatcher dispatcher;
    protected ReqToMethod reqToMethod;
    
    /**
     * Kept methods in the order getMethods returned them. Every WSDL section iterates this list,
     * so types, messages, port type and binding list the operations in the same order.
     */
    protected List<Method> methodList = new ArrayList<Method>();

    public WSMetaBuilder(Class<?> serviceCls, ReqToMethod reqToMethod,
            UriDispatcher dispatcher) {
        // Both fields are assigned before the build, which reads them to filter methods and to
        // load resources.
        this.dispatcher = dispatcher;
        this.reqToMethod = reqToMethod;
        // Overrides called from here run before any subclass constructor body or field
        // initializer.
        this.buildWSMeta(serviceCls);
    }

    protected String getNamespaceByPkgName(String pkg) {
        String[] nameArr = pkg.split("\\.");
        StringBuilder sb = new StringBuilder(pkg.length() + 8);
        sb.append("http://");
        // Walks from the last segment down, adding a dot after every segment except index 0, which
        // is written last.
        for (int i = nameArr.length - 1; i >= 0; i--) {
            sb.append(nameArr[i]);
            if (i > 0) {
                sb.append(".");
            }
        }
        sb.append("/");
        return sb.toString();
    }

    /**
     * Appends the text of a classpath resource, decoded with the render's encoding, to the buffer.
     * A missing resource raises an unchecked error instead of producing an empty section.
     */
    protected void wsdlResource2Writer(StringBuilder writer, String wsdlResource)
            throws IOException {
        // The resource is looked up through the dispatcher's class loader, so the path is resolved
        // against that loader's classpath.
        InputStream is = this.dispatcher.getClsLoader().getResourceAsStream(
                wsdlResource);
        if (is == null) {
            throw new RuntimeException(new StringBuilder("not found resource [")
                    .append(wsdlResource).append("]").toString());
        }
        try {
            String str = StreamUtil.inputStreamToString(is,
                    this.dispatcher.getRender().encoding);
            writer.append(str);
        } finally {
            // Closed even when decoding fails.
            is.close();
        }
    }

    /**
     * Derives the SOAP element names for one method: the request element is the method name and
     * the response element adds "Response", so getUser gives getUser and getUserResponse. Setting
     * the method is what tells buildWSMeta the meta is usable.
     */
    protected void buildWSOperMeta(Method method,
            WSMeta.OperationMeta operMeta) {
        String name = method.getName();
        operMeta.setMethod(method);
        operMeta.setReqEleName(name);
        operMeta.setRespEleName(new StringBuilder(name).append("Response")
                .toString());

        // Default return element name, replaced only by a non-empty returnEleName on WSOperation.
        String retEleName = "return";
        WSOperation wsOper = method.getAnnotation(WSOperation.class);
        if (wsOper != null && wsOper.returnEleName().length() > 0) {
            retEleName = wsOper.returnEleName();
        }
        operMeta.setRetEleName(retEleName);

        Class<?>[] params = method.getParameterTypes();
        Annotation[][] anns = method.getParameterAnnotations();
        String[] paramElsNames = new String[params.length];
        for (int idx = 0; idx < params.length; idx++) {
            Annotation[] panns = anns[idx];
            // Positional default; for example, the third parameter is named arg2.
            String paramEleName = new StringBuilder("arg").append(idx)
                    .toString();
                // Only the first WSParam annotation counts. An empty name on it keeps the
                // positional default, and the loop stops there either way.
                for (Annotation pann : panns) {
                    if (!WSParam.class.isInstance(pann)) {
                        continue;
                    }
                    WSParam wsParam = (WSParam) pann;
                    if (wsParam.name().length() > 0) {
                        paramEleName = wsParam.name();
                    }
                    break;
                }
            // Names are stored by parameter index, matching the order in which writerTypeElement
            // reads them.
            paramElsNames[idx] = paramEleName;
        }
        operMeta.setParamEleName(paramElsNames);
    }

    /**
     * Uses the WSInfo targetNamespace when it is non-empty; otherwise it derives one from the
     * service class's package.
     */
    protected String getTargetNamespace(Class<?> serviceCls) {
        WSInfo wsInfo = serviceCls.getAnnotation(WSInfo.class);
        String targetNamespace = wsInfo != null ? wsInfo.targetNamespace() : "";

        if (targetNamespace == null || "".equals(targetNamespace)) {
            String pkg = serviceCls.getPackage().getName();
            targetNamespace = getNamespaceByPkgName(pkg);
        }
        return targetNamespace;
    }

    protected void buildWSMeta(final Class<?> serviceCls) {
        this.wsMeta.setServiceClass(serviceCls);

        Method[] methods = serviceCls.getMethods();

        for (Method method : methods) {
            // getMethods also returns inherited public methods. Only methods declared on the
            // service class itself, and accepted by the ReqToMethod for this dispatcher, become
            // operations.
            if (method.getDeclaringClass() != serviceCls
                    || !this.reqToMethod
                            .isAllowedMethod(this.dispatcher, method)) {
                continue;
            }

            WSMeta.OperationMeta operMeta = new WSMeta.OperationMeta();
            buildWSOperMeta(method, operMeta);
            // An override of buildWSOperMeta may leave the method unset; such methods are not
            // published.
            if (operMeta.getMethod() == null) {
                continue;
            }
            this.wsMeta.putOperation(operMeta);
            this.methodList.add(method);
        }
        // Set after the loop because an override may read methodList to choose the namespace. It
        // must also come before buildWSDL, which writes the namespace into the definitions and the
        // schema.
        this.wsMeta.setTargetNamespace(getTargetNamespace(serviceCls));

        // After buildWSDL the buffer holds only the text that follows the soap:address location
        // value, because writeService clears everything before it.
        StringBuilder sw = new StringBuilder(1024);
        try {
            buildWSDL(sw);
            this.wsMeta.setWsdlAfterSoapUri(sw.toString());
        } catch (IOException e) {
            // IO failures from resource loading surface as unchecked exceptions thrown out of the
            // constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-empty wsdlResource replaces the generated document. In that case writeService never
     * runs, so the before-address piece is not set and the whole resource text becomes the
     * after-address piece.
     */
    protected void buildWSDL(StringBuilder writer) throws IOException {
        WSInfo wsInfo = this.wsMeta.getServiceClass().getAnnotation(
                WSInfo.class);
        if (wsInfo != null && wsInfo.wsdlResource().length() > 0) {
            wsdlResource2Writer(writer, wsInfo.wsdlResource());
            return;
        }

        // Sections are appended in WSDL document order. writeService must run after the others
        // because it moves the buffer's current contents into the before-address piece.
        writeWSDLDefinitionsStart(writer);
        writeTypes(writer);
        writeMessages(writer);
        writePortType(writer);

        writeBinding(writer);

        writeService(writer);
        writeWSDLDefinitionsEnd(writer);
    }

    /**
     * Names the service, port and binding from the class's simple name; for example, UserService
     * gives port UserServicePort bound to tns:UserServicePortBinding.
     */
    protected void writeService(StringBuilder writer) throws IOException {
        String name = this.wsMeta.getServiceClass().getSimpleName();

        writer.append("<service name=\"").append(name).append("\">\r\n");
        writer.append("<port name=\"").append(name)
                .append("Port\" binding=\"tns:").append(name)
                .append("PortBinding\">\r\n");
        // Ends with the open quote of the location attribute, so the endpoint URI can be written
        // directly between the two stored pieces.
        writer.append("<soap:address location=\"");
        // everything up to the soap address is stored separately; the buffer then keeps only the remainder
        this.wsMeta.setWsdlBeforeSoapUri(writer.toString());
        // Cleared so the remaining text, starting with the closing quote, ends up in the
        // after-address piece.
        writer.delete(0, writer.length());
        writer.append("\"/>\r\n");
        writer.append("</port>\r\n");
        writer.append("</service>\r\n");
    }

    /**
     * Declares a document/literal SOAP-over-HTTP binding for the port type, with an empty
     * soapAction and literal input and output bodies for each kept method.
     */
    protected void writeBinding(StringBuilder writer) throws IOException {
        String name = this.wsMeta.getServiceClass().getSimpleName();

        writer.append("<binding name=\"").append(name)
                .append("PortBinding\" ").append("type=\"tns:").append(name)
                .append("PortType\">\r\n");
        writer.append("<soap:binding transport=\"");
        writer.append("http://schemas.xmlsoap.org/soap/http\" ");
        writer.append("style=\"document\"/>\r\n");

        for (Method method : this.methodList) {
            String mthdName = method.getName();
            writer.append("<operation name=\"").append(mthdName)
                    .append("\">\r\n");
            writer.append("<soap:operation soapAction=\"\"/>\r\n");
            writer.append("<input><soap:body use=\"literal\"/></input>\r\n");
            writer.append("<output><soap:body use=\"literal\"/></output>\r\n");
            writer.append("</operation>\r\n");
        }

        writer.append("</binding>\r\n");
    }

    /**
     * The port type is named after the class, for example UserServicePortType. Each operation's
     * input and output refer to the messages that writeMessages names after the method and the
     * method plus Response.
     */
    protected void writePortType(StringBuilder writer) throws IOException {
        Class<?> serviceCls = this.wsMeta.getServiceClass();
        writer.append("<portType name=\"").append(serviceCls.getSimpleName())
                .append("PortType\">\r\n");

        for (Method method : this.methodList) {
            String name = method.getName();
            writer.append("<operation name=\"").append(name).append("\">\r\n");
            writer.append("<input message=\"tns:").append(name)
                    .append("\"/>\r\n");
            writer.append("<output message=\"tns:").append(name)
                    .append("Response\"/>\r\n");
            writer.append("</operation>\r\n");
        }

        writer.append("</portType>\r\n");
    }

    /**
     * Writes two messages per method, named after the method and after the method with a Response
     * suffix. Each has one parameters part pointing at the request or response element stored in
     * the operation meta.
     */
    protected void writeMessages(StringBuilder writer) throws IOException {
        for (Method method : this.methodList) {
            WSMeta.OperationMeta wsOper = this.wsMeta.getOperation(method);
            String name = method.getName();
            String inPart = wsOper.getReqEleName();
            String outPart = wsOper.getRespEleName();

            writer.append("<message name=\"").append(name).append("\">\r\n");
            writer.append("<part name=\"parameters\" element=\"tns:")
                    .append(inPart).append("\"/>\r\n");
            writer.append("</message>\r\n");

            writer.append("<message name=\"").append(name)
                    .append("Response\">\r\n");
            writer.append("<part name=\"parameters\" element=\"tns:")
                    .append(outPart).append("\"/>\r\n");
            writer.append("</message>\r\n");
        }
    }

    /**
     * A non-empty typesResource supplies the schema body verbatim inside types. Otherwise an
     * inline schema in the target namespace declares a request element and a response element for
     * each kept method.
     */
    protected void writeTypes(StringBuilder writer) throws IOException {
        Class<?> serviceCls = this.wsMeta.getServiceClass();
        WSInfo wsInfo = serviceCls.getAnnotation(WSInfo.class);
        if (wsInfo != null && wsInfo.typesResource().length() > 0) {
            writer.append("<types>\r\n");
            String typesResource = wsInfo.typesResource();
            wsdlResource2Writer(writer, typesResource);
            writer.append("</types>\r\n");
            return;
        }

        writer.append("<types>\r\n<xsd:schema xmlns:xsd=");
        writer.append("\"http://www.w3.org/2001/XMLSchema\" ");
        writer.append("attributeFormDefault=\"unqualified\" ");
        writer.append("elementFormDefault=\"qualified\" ");
        writer.append("targetNamespace=\"");
        writer.append(this.wsMeta.getTargetNamespace()).append("\">\r\n");

        for (Method method : this.methodList) {
            writerTypeElement(writer, method);
        }

        writer.append("</xsd:schema>\r\n");
        writer.append("</types>\r\n");
    }

    /**
     * Builds one wrapper element per direction. The request element holds one child per parameter,
     * named from the stored parameter names; the response element holds one child named by the
     * return element name.
     */
    protected void writerTypeElement(StringBuilder writer, Method method) throws IOException {
        WSMeta.OperationMeta operMeta = this.wsMeta.getOperation(method);
        writer.append("<xsd:element name=\"").append(operMeta.getReqEleName())
                .append("\">\r\n");
        writer.append("<xsd:complexType>\r\n");
        writer.append("<xsd:sequence>\r\n");

        Class<?>[] params = method.getParameterTypes();
        int idx = 0;
        for (Class<?> param : params) {
            String paramEleName = operMeta.getParamEleName()[idx++];
            // Strings, primitives and their wrapper types map to an optional xsd:string; any other
            // parameter type is declared as xsd:anyType.
            if (param.equals(String.class) || param.isPrimitive()
                    || ObjUtil.isPrimitiveObjType(param)) {
                writer.append("<xsd:element name=\"").append(paramEleName)
                        .append("\" type=\"xsd:string\" minOccurs=\"0\"/>\r\n");
                continue;
            }
            writer.append("<xsd:element name=\"").append(paramEleName)
                    .append("\" type=\"xsd:anyType\"/>\r\n");
        }

        writer.append("</xsd:sequence>\r\n");
        writer.append("</xsd:complexType>\r\n");
        writer.append("</xsd:element>\r\n");

        writer.append("<xsd:element name=\"").append(operMeta.getRespEleName())
                .append("\">\r\n");
        writer.append("<xsd:complexType>\r\n");
        writer.append("<xsd:sequence>\r\n");
        Class<?> retParam = method.getReturnType();
        String retEleName = operMeta.getRetEleName();

        // Same mapping for the result, but without minOccurs. void counts as primitive in Java, so
        // a void method still gets an xsd:string return element.
        if (retParam.equals(String.class) || retParam.isPrimitive()
                || ObjUtil.isPrimitiveObjType(retParam)) {
            writer.append("<xsd:element name=\"").append(retEleName)
                    .append("\" type=\"xsd:string\"/>\r\n");
        } else {
            writer.append("<xsd:element name=\"").append(retEleName)
                    .append("\" type=\"xsd:anyType\"/>\r\n");
        }

        writer.append("</xsd:sequence>\r\n");
        writer.append("</xsd:complexType>\r\n");
        writer.append("</xsd:element>\r\n");
    }

    /**
     * Declares the soap, xsd, default wsdl and tns prefixes. tns and targetNamespace share one
     * value, which the tns: references in later sections rely on.
     */
    protected void writeWSDLDefinitionsStart(StringBuilder writer)
            throws IOException {
        String targetNamespace = this.wsMeta.getTargetNamespace();

        writer.append("<definitions xmlns:soap=")
                .append("\"http://schemas.xmlsoap.org/wsdl/soap/\" ")
                .append("xmlns:xsd=")
                .append("\"http://www.w3.org/2001/XMLSchema\" ")
                .append("xmlns=")
                .append("\"http://schemas.xmlsoap.org/wsdl/\" ")
                .append("xmlns:tns=").append("\"").append(targetNamespace)
                .append("\" ")
                .append("targetNamespace=\"").append(targetNamespace)
                .append("\">\r\n");
    }

    protected void writeWSDLDefinitionsEnd(StringBuilder writer)
            throws IOException {
        writer.append("</definitions>");
    }

    public WSMeta getWsMeta() {
        return this.wsMeta;
    }
}
