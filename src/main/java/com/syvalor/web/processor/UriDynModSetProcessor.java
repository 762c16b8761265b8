/*
 * Runs each request through the URI dispatchers of dynamically loaded modules held by a
 * CfgDynamicModuleMgr, and stops at the first dispatcher that returns false. initProcessor
 * registers this processor on the manager under the key "UriDynModSetProcessor". It then builds
 * the module set from cfgResName and, when modSetMgr is true, appends a management module whose
 * only dispatcher is DynModSetMgrUriDispatch. For these to take effect, modSetMgr and
 * servletContext have to be set before initProcessor runs. reloadByCfgRes clears all modules and
 * repeats initialization with a new resource name.
 */
package com.syvalor.web.processor;

import com.syvalor.util.loader.CfgDynamicModuleMgr;
import com.syvalor.util.loader.DynamicModule;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.web.FilterProcessor;
import com.syvalor.web.processor.mgr.DynModSetMgrUriDispatch;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 适用于URI的动态模块处理
 */
public class UriDynModSetProcessor implements FilterProcessor {
  //配置资源名
  protected String cfgResName;

  //动态配置的模块集合
  protected CfgDynamicModuleMgr dynModMgr;

  private AbstractLogger logger;
  protected ServletContext servletContext;
  /**
   * Read by initProcessor and getDefaultMgrModProcessor. Changing it after initialization does not
   * add or remove a management module that was already built.
   */
  protected boolean modSetMgr = true;

  public static final String MGRMOD_NAME = "UriDynModSetMgr";

  public UriDynModSetProcessor(String cfgResName, AbstractLogger logger) {
    this.logger = logger;
    this.cfgResName = cfgResName;
    this.dynModMgr = new CfgDynamicModuleMgr(logger);
  }

  public String getName() {
    return this.getClass().getSimpleName();
  }

  /**
   * Modules are visited in the manager's list order, and within each UriDynModule the dispatchers
   * run in array order; modules of other types are skipped. A false from any dispatcher is
   * returned at once, so later dispatchers never see the request. True means every dispatcher let
   * the request continue.
   */
  public boolean doIt(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    //动态处理所有模块的请求
    List<DynamicModule> modList = dynModMgr.getModList();
    for (DynamicModule dynMod : modList) {
      if (dynMod instanceof UriDynModule) {
        UriDynModule udMod = (UriDynModule) dynMod;
        UriDispatcher[] uriDispArr = udMod.getUriDispatcherArr();
        for (UriDispatcher uriDisp : uriDispArr) {
          boolean retValue = uriDisp.doIt(request, response);
          if (!retValue) {    //提前处理结束
            return retValue;
          }
        }
      }
    }

    return true;
  }

  protected void reloadUriDynModule(String modName) {
    dynModMgr.reloadDynamicModule(modName);
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public void setServletContext(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public void reloadByCfgRes(String resName) {

    // Existing modules are removed before initProcessor rebuilds from the new resource name. The
    // rebuild also adds a fresh management module when modSetMgr is true.
    dynModMgr.removeAllModule();
    cfgResName = resName;
    initProcessor(null);
  }

  public void initProcessor(Object obj) {

    // UriDynModule.start reads this attribute to copy the servlet context into its dispatchers, so
    // it is registered before the module set is built.
    dynModMgr.setAttribute("UriDynModSetProcessor", this);
    dynModMgr.buildDynamicModuleSet(cfgResName);

    //添加默认的管理模块
    if(modSetMgr) {
      // A null module class makes UriDynModuleCfg default to UriDynModule. The dispatcher is given
      // by class name and is loaded through the module's shared class loader.
      UriDynModuleCfg modCfg = new UriDynModuleCfg(MGRMOD_NAME, null, null, null, null);
      String[] uriDispClsArr = new String[1];
      uriDispClsArr[0] = "com.syvalor.web.processor.mgr.DynModSetMgrUriDispatch";
      modCfg.setUriDispatcherClsName(uriDispClsArr);
      DynamicModule dynMod = modCfg.makeItAsDynamicModule(logger, false);
      dynModMgr.addDynamicModule(dynMod);
    }
  }

  public DynModSetMgrUriDispatch getDefaultMgrModProcessor() {
    if(modSetMgr) {
      UriDynModule dynMod = (UriDynModule) dynModMgr.getDynamicModule(MGRMOD_NAME);
      // initProcessor configures the management module with exactly one dispatcher, so index 0 is
      // the DynModSetMgrUriDispatch.
      return (DynModSetMgrUriDispatch) dynMod.getUriDispatcherArr()[0];
    }else {
      return null;
    }
  }

  public CfgDynamicModuleMgr getDynModMgr() {
    return dynModMgr;
  }

  public void destroyProcessor(Object obj) {
    dynModMgr.removeAllModule();
  }

  public AbstractLogger getLogger() {
    return logger;
  }

  public void setLogger(AbstractLogger logger) {
    this.logger = logger;
    // Passes the logger on as well, so the manager's logging stays in step with this processor's.
    dynModMgr.setLogger(logger);
  }

  public boolean isModSetMgr() {
    return modSetMgr;
  }

  public void setModSetMgr(boolean modSetMgr) {
    this.modSetMgr = modSetMgr;
  }
}
