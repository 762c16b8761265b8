/*
 * Serves the module-management pages under the "/uriDynModSetMgr" prefix and lets handler methods
 * declare a DynamicModuleMgr parameter. initProcessor stores the manager and scans
 * UriDynModSetMgrAction for its mappings, so it must run before any request or getDefaultAction
 * call. The parameter check and argument resolution fall back to the manager only when the base
 * dispatcher rejects the parameter or resolves it to null.
 */
package com.syvalor.web.processor.mgr;

import com.syvalor.util.loader.DynamicModuleMgr;
import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 动态模块管理
 */
public class DynModSetMgrUriDispatch extends UriDispatcher {
    // 动态模块管理器
    protected DynamicModuleMgr dynModMgr;

    public DynModSetMgrUriDispatch(ClassLoader clsLoader, boolean dynamicPutUriMap) {
        super(clsLoader, dynamicPutUriMap);
        setDoWithEncodedRequest(false);
        setUriPrefix("/uriDynModSetMgr");
    }

    /**
     * Base rules win; otherwise any parameter type that can hold a DynamicModuleMgr (the type
     * itself or a supertype) is accepted.
     */
    protected boolean chkMethodParameter(Class<?> paramType, Annotation[] annotations) {
        boolean rs = super.chkMethodParameter(paramType, annotations);
        if (! rs) {
            return paramType.isAssignableFrom(DynamicModuleMgr.class);
        }
        return rs;
    }

    public boolean doIt(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        return super.doIt(req, resp);
    }

    protected Object getInputArg(Class<?> paramType, Annotation[] annotations, UriMapConfig uriMapCfg, HttpServletRequest req, HttpServletResponse resp) {
        // The manager is injected only when the base resolver produced null, so types the base
        // already fills keep their base value.
        Object retObj = super.getInputArg(paramType, annotations, uriMapCfg, req, resp);
        if (retObj == null) {
            if (paramType.isAssignableFrom(DynamicModuleMgr.class)) {
                retObj = dynModMgr;
            }
        }
        return retObj;
    }

    public void initProcessor(Object obj) {
        this.dynModMgr = (DynamicModuleMgr) obj;
        scanClassUriMap(UriDynModSetMgrAction.class);
    }

    public UriDynModSetMgrAction getDefaultAction() {
        // "/listModule" exists only after initProcessor has scanned UriDynModSetMgrAction, and its
        // service object is that action instance.
        UriMapConfig rs = getUriMapConfigByCfgUri("/listModule", false);
        return (UriDynModSetMgrAction)rs.getServiceObj();
    }
}
