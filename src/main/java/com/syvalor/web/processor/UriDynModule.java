/*
 * Holds a module's URI dispatchers, which are instantiated from the classes or class names passed
 * as module arguments, and drives their lifecycle. start first copies the servlet context into
 * every dispatcher, taken from the UriDynModSetProcessor found under the manager attribute
 * "UriDynModSetProcessor" when one is there, and then calls initProcessor on each dispatcher. stop
 * destroys each dispatcher before calling the base stop. Lookups scan the array in order and
 * return the first match, or null.
 */
package com.syvalor.web.processor;

import com.syvalor.util.loader.DynamicModule;
import com.syvalor.util.loader.DynamicModuleCfg;
import com.syvalor.util.loader.DynamicModuleMgr;
import com.syvalor.util.loader.ShareClassLoader;

import java.lang.reflect.Constructor;

public class UriDynModule extends DynamicModule {

  private UriDispatcher[] uriDispatcherArr;

  public UriDynModule(DynamicModuleCfg modCfg, ShareClassLoader shareLoader, Object args) {
    super(modCfg, shareLoader, args);

    // args must be an Object array; the String[] supplied by UriDynModuleCfg qualifies through
    // array covariance. Each element is either a Class or a class name loaded by the shared
    // loader, and any other element type is rejected.
    Object clsArr[] = (Object[]) args;
    uriDispatcherArr = new UriDispatcher[clsArr.length];
    int idx = 0;
    for (Object cls : clsArr) {
      Class<?> uriDispatchCls = null;
      if (cls instanceof Class) {
        uriDispatchCls = (Class) cls;
      } else if (cls instanceof String) {
        try {
          uriDispatchCls = shareLoader.loadClass((String) cls);
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
      } else {
        throw new IllegalArgumentException("args must is uriDispatchCls");
      }

      try {
        // Each dispatcher class needs a public (ClassLoader, boolean) constructor, which receives
        // the module's shared loader and false. A missing or failing constructor is wrapped in
        // RuntimeException, so one bad class aborts the whole module.
        Constructor<?> constr = uriDispatchCls.getConstructor(ClassLoader.class, boolean.class);
        uriDispatcherArr[idx++] = (UriDispatcher) constr.newInstance(getShareLoader(), false);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void start(DynamicModuleMgr modMgr) {

    // The context is set in its own loop before any initProcessor call, so dispatchers can already
    // use it while initializing.
    Object modSetProc = modMgr.getAttribute("UriDynModSetProcessor");
    if (modSetProc instanceof UriDynModSetProcessor) {
      UriDynModSetProcessor udmsp = (UriDynModSetProcessor) modSetProc;
      for (UriDispatcher uriDisp : uriDispatcherArr) {
        uriDisp.setServletContext(udmsp.getServletContext());
      }
    }

    for (UriDispatcher uriDisp : uriDispatcherArr) {
      uriDisp.initProcessor(modMgr);
    }
  }

  @Override
  public void stop(DynamicModuleMgr modMgr) {

    for (UriDispatcher uriDisp : uriDispatcherArr) {
      uriDisp.destroyProcessor(modMgr);
    }
    super.stop(modMgr);
  }

  public UriDispatcher[] getUriDispatcherArr() {
    return uriDispatcherArr;
  }

  public UriDispatcher getUriDispatcher(String uriPrefix) {
    for (UriDispatcher ud : uriDispatcherArr) {
      // uriPrefix must not be null, because equals is called on it.
      if (uriPrefix.equals(ud.getUriPrefix())) return ud;
    }
    return null;
  }

  public UriDispatcher getUriDispatcherByClsName(String clsName) {
    for (UriDispatcher ud : uriDispatcherArr) {
      if (ud.getClass().getName().equals(clsName)) return ud;
    }
    return null;
  }

  public void setUriDispatcherArr(UriDispatcher[] uriDispatcherArr) {
    this.uriDispatcherArr = uriDispatcherArr;
  }
}
