/*
 * Configures a UriDynModule. The dispatcher class names become the module's constructor arguments,
 * and an optional list of property maps is applied to the created dispatchers. A null or empty
 * module class defaults to UriDynModule. makeIt builds the module through the base class; when the
 * result is not a UriDynModule, it logs an error and returns the message string instead of the
 * module.
 */
package com.syvalor.web.processor;

import com.syvalor.util.loader.DynamicModule;
import com.syvalor.util.loader.DynamicModuleCfg;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.util.List;
import java.util.Map;

/**
 * 动态模块配置参数
 */
public class UriDynModuleCfg extends DynamicModuleCfg {
  private String[] uriDispatcherClsName;
  private List<Map<?, ?>> uriDispPropList;

  public UriDynModuleCfg(String moduleName, String moduleClass, String[] classPaths,
                         String[] exportClasses, String[] importModules) {

    super(moduleName, moduleClass, classPaths, exportClasses, importModules);

    if (null == moduleClass || "".equals(moduleClass)) {
      setModuleClass("com.syvalor.web.processor.UriDynModule");
    }
  }

  @Override
  protected Object makeIt(AbstractLogger logger) {
    Object obj = super.makeIt(logger);

    // A result from the base makeIt that is not a DynamicModule is returned unchanged at the end.
    DynamicModule dynMod = obj instanceof DynamicModule ? (DynamicModule) obj : null;

    if (null != dynMod) {
      if (dynMod instanceof UriDynModule) {
        if (null != uriDispPropList) {
          UriDynModule uriDynMod = (UriDynModule) dynMod;
          // Maps are matched to dispatchers by position. With three dispatchers and two maps,
          // dispatchers 0 and 1 get maps 0 and 1, and dispatcher 2 is left unchanged. Extra maps
          // are ignored, and a null entry skips its dispatcher.
          int idx = 0, uriDispPropLen = uriDispPropList.size();
          for (UriDispatcher uriDisp : uriDynMod.getUriDispatcherArr()) {
            Map<?, ?> propMap = idx < uriDispPropLen ? uriDispPropList.get(idx) : null;
            idx++;
            if (null != propMap) {
              ObjUtil.setObjPropByMap(uriDisp, propMap, null, true, System.out);
            }
          }
        }
      } else {
        String msg = new StringBuilder("Module[")
            .append(dynMod.getModuleName())
            .append("] is not UriDynModule but[")
            .append(obj.getClass().getSimpleName())
            .append("]!")
            .toString();

        AbstractLogger.errorMsg(logger, msg);
        return msg;
      }
    }

    return obj;
  }

  @Override
  protected Object getModuleArguments() {
    // The String[] is assigned to Object[] through array covariance, which matches the cast in
    // UriDynModule's constructor. A null name array is returned as null.
    Object args[] = uriDispatcherClsName;
    return args;
  }

  public String[] getUriDispatcherClsName() {
    return uriDispatcherClsName;
  }

  public void setUriDispatcherClsName(String[] uriDispatcherClsName) {
    this.uriDispatcherClsName = uriDispatcherClsName;
  }

  public List<Map<?, ?>> getUriDispPropList() {
    return uriDispPropList;
  }

  public void setUriDispPropList(List<Map<?, ?>> uriDispPropList) {
    this.uriDispPropList = uriDispPropList;
  }
}
