/*
 * Uses reflection on a class named by its fully qualified name to print Java source text to
 * standard output: either test-method stubs or a wrapper class that forwards calls. makeTestCode
 * walks the public declared methods twice. The first pass finds names that occur more than once;
 * the second emits one "testXxx" method per method, with a default-valued local per parameter from
 * getDftValByType and a call on a caller-supplied variable name. makeProxyCode emits a class that
 * implements the given interface, keeps the wrapped instance in a field and forwards each declared
 * method to it. Nothing is written to files; output is only printed.
 */
package com.syvalor.util.code;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 本类用于代码自动生成
 */
public class GenerateCode {

    /**
     * Maps a parameter type to the literal that initializes a generated local: numeric primitives
     * give "0", boolean "true", char "'0'" and every reference type "null"; the empty-string
     * branch is reached only by void.class, the one primitive left.
     */
    protected String getDftValByType(Class typ){
        if (typ.isPrimitive()){
            if (typ==int.class || typ==long.class || typ==short.class || typ==byte.class || typ==float.class || typ==double.class){
                return "0";
            }else if (typ==boolean.class){
                return "true";
            }else if (typ==char.class){
                return "'0'";
            }else {
                return "";
            }
        }else {
            return "null";
        }
    }

    /**
     * 生成测试用代码，输出生成的代码
     * @param clsName
     * @param objVarName
     * @throws Exception
     */
    protected void makeTestCode(String clsName,String objVarName)throws Exception{
        Class intfCls=Class.forName(clsName);
        StringBuilder sb=new StringBuilder(1024);
        Method[] methods=intfCls.getDeclaredMethods();
        Map<String,String> methodMap=new HashMap<String,String>();
        Map<String,Integer> methodCntMap=new HashMap<String,Integer>();
        // First pass marks overloaded names: the second time a public name is seen it goes into
        // methodCntMap with counter 0, so only names that occur at least twice get numbered test
        // names later.
        for (Method method:methods){
            if (!Modifier.isPublic(method.getModifiers()))
                continue;
            String methodName=method.getName();
            if (methodMap.containsKey(methodName)){
                methodCntMap.put(methodName,0);
            }else {
                methodMap.put(methodName,"");
            }
        }
        for (Method method:methods){
            if (!Modifier.isPublic(method.getModifiers()))
                continue;
            String methodName=method.getName();
            // Upper-cases only the first letter, so "execute" becomes the suffix of "testExecute".
            String testName=methodName.substring(0,1).toUpperCase()+methodName.substring(1);
            sb.append("\tpublic void test");
            // Overloaded names get a numeric suffix from the shared counter, e.g. three overloads
            // of setObject give testSetObject0, testSetObject1 and testSetObject2, numbered in the
            // order getDeclaredMethods returns them.
            if (methodCntMap.containsKey(methodName)){
                Integer cntInt=methodCntMap.get(methodName);
                sb.append(testName).append(cntInt);
                methodCntMap.put(methodName,cntInt+1);
            }else {
                sb.append(testName);
            }
            sb.append("()throws Exception{\r\n");
            Class[] params=method.getParameterTypes();
            sb.append("\t\t//默认生成的测试代码\r\n");
            // Each parameter becomes a local named arg0, arg1, ... declared with the type's simple
            // name, so the pasted code needs its own imports, and two types with the same simple
            // name look alike.
            for (int j=0;j<params.length;j++){
                sb.append("\t\t").append(params[j].getSimpleName()).append(" ").append("arg").append(j).append("=");
                sb.append(this.getDftValByType(params[j]));
                sb.append(";\r\n");
            }
            // The call passes the locals in declaration order, separated by commas; with no
            // parameters it emits an empty argument list.
            sb.append("\t\t").append(objVarName).append(".").append(method.getName()).append("(");
            for (int j=0;j<params.length;j++){
                sb.append("arg").append(j);
                if (j<params.length-1){
                    sb.append(",");
                }
            }
            sb.append(");\r\n");
            sb.append("\t\t//其他测试代码\r\n");
            sb.append("\t}\r\n\r\n");
        }
        System.out.println(sb);
    }

    /**
     * 生成代理类代码，输出生成的代码
     * @param newClsName ，生成的新的代理类的名字
     * @param intfAllName ，接口类全名，代理类针对该类进行代理
     * @throws Exception
     */
    protected void makeProxyCode(String newClsName, String intfAllName) throws Exception{
        Class intfCls=Class.forName(intfAllName);
        StringBuilder sb=new StringBuilder(1024);
        // The generated class names the interface by its simple name, so the file it is pasted
        // into must import that interface.
        sb.append("public class ").append(newClsName).append(" implements ").append(intfCls.getSimpleName()).append(" {\r\n\r\n");
        sb.append("\tprivate ").append(intfCls.getSimpleName()).append(" origObj;\r\n\r\n");
        sb.append("\tpublic ").append(newClsName).append("(").append(intfCls.getSimpleName()).append(" origObj){\r\n");
        sb.append("\t\tthis.origObj=origObj;\r\n");
        sb.append("\t}\r\n\r\n");
        // Unlike makeTestCode, no public filter is applied here, and overloads need no renaming
        // because forwarding methods may share a name.
        Method[] declaredMethods=intfCls.getDeclaredMethods();
        for (int i=0;i<declaredMethods.length;i++){
            Method method=declaredMethods[i];
            Class retType=method.getReturnType();
            // Return and parameter types are written by simple name, so generics come out raw and
            // arrays appear as e.g. "byte[]".
            sb.append("\tpublic ").append(retType.getSimpleName()).append(" ").append(method.getName()).append("(");
            Class[] params=method.getParameterTypes();
            for (int j=0;j<params.length;j++){
                sb.append(params[j].getSimpleName()).append(" ").append("arg").append(j);
                if (j<params.length-1){
                    sb.append(",");
                }
            }
            sb.append(")");
            // Declared exceptions are copied into a throws clause so the forwarding call compiles
            // against the wrapped method's signature.
            Class[] exceptions=method.getExceptionTypes();
            if (exceptions.length>0){
                sb.append(" throws ");
                for (int k=0;k<exceptions.length;k++){
                    sb.append(exceptions[k].getSimpleName());
                    if (k<exceptions.length-1){
                        sb.append(",");
                    }
                }
            }
            sb.append("{\r\n");
            sb.append("\t\t");
            // Only non-void methods get "return", since returning a void call would not compile.
            if (!void.class.equals(retType)){
                sb.append("return ");
            }
            // The call goes through origObj cast to the interface type, passing arg0..argN in the
            // same order as the parameter list.
            sb.append("((").append(intfCls.getSimpleName()).append(")").append("this.origObj).").append(method.getName()).append("(");
            for (int j=0;j<params.length;j++){
                sb.append("arg").append(j);
                if (j<params.length-1){
                    sb.append(",");
                }
            }
            sb.append(");\r\n");
            sb.append("\t}\r\n\r\n");
        }
        sb.append("}\r\n\r\n");
        System.out.println(sb.toString());
    }

    /**
     * Prints a forwarding wrapper for java.sql.CallableStatement named DBCallableStatement.
     */
    public static void main(String[] args) throws Exception{
        GenerateCode gc=new GenerateCode();
        gc.makeProxyCode("DBCallableStatement","java.sql.CallableStatement");
    }
}
