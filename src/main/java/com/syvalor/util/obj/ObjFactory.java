/*
 * Builds and caches objects described by an ObjFactoryCfg configuration, each under a string key.
 * getObjectByKey resolves the key's KeyObjInfo, loading the configuration and preloading flagged
 * objects on first use, and looks in the ObjectPool. On a miss it builds the object under the
 * factory's monitor, in this order: construction, configured init methods, the initScript, then
 * FactoryObj unwrapping. An argument written as #key# is resolved recursively to another factory
 * object. As an ExpContext, the factory lets scripts read any configured key as a variable, and
 * "this" as the object being initialized.
 */
package com.syvalor.util.obj;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactoryCfg.KeyObjInfo;
import com.syvalor.util.obj.ObjFactoryCfg.ObjMethodInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 待配置的对象工厂;
 * <br/>先调用reloadConfig方法;
 * <br/>如果不调用，当第一次调用getObjectByKey方法时;会首先加载配置文件;
 * <br/>然后再调用对象的创建方法返回业务对象;
 *
 */
@SuppressWarnings("rawtypes")
public final class ObjFactory extends ExpContext {
    /**
     * Volatile for the double-checked lazy load in getKeyObjInfo.
     */
    private volatile ObjFactoryCfg objFactyCfg;

    private AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();

    //对象的管理器
    private final ObjectPool objPool;

    // The object currently bound as "this" by a running initScript, or null outside any script.
    private Object scriptThis;

    // 默认的工厂构造
    public ObjFactory() {
        this(null);
    }

    //pool为null时使用默认的管理器
    public ObjFactory(ObjectPool objPool) {
        if (objPool == null) {
            objPool = ObjectPool.getDefaultInstance();
        }
        this.objPool = objPool;
    }

    //默认的对象工厂
    private static ObjFactory instance = new ObjFactory();

    /**
     * 单粒方法获取默认的工厂
     *
     * @return 对象工厂
     */
    public static ObjFactory getInstance() {
        // Returns whatever setInstance last stored.
        return instance;
    }


    public AbstractLogger getLogger() {
        return logger;
    }

    public void setLogger(AbstractLogger logger) {
        this.logger = logger;
    }

    //通过类名获取类对象;
    private Class<?> getClassByName(String clsName, ClassLoader clder) {
        Class<?> cls = null;
        try {
            if (clder == null) {
                // A null loader means the thread context class loader.
                cls = Thread.currentThread().getContextClassLoader().loadClass(clsName);
            } else {
                cls = clder.loadClass(clsName);
            }
            return cls;
        } catch (ClassNotFoundException e1) {
            throw new RuntimeException(e1);
        }
    }

    //获取keyObj的实例对象;
    // clder 加载类的ClassLoader;为null时使用线程上下文的ClassLoader
    private Object keyObjInstance(KeyObjInfo instObjInfo, ClassLoader clder) {
        // Callers hold the factory monitor: getObjectByKey, or preLoadObj reached from a locked
        // load or reload. Nested getObjectByKey calls for #key# arguments therefore re-enter the
        // same monitor.
        Object obj = null;
        Class<?> cls = getClassByName(instObjInfo.getClassName(), clder);
        //构造对象；
        if (instObjInfo.getContructor() == null) {
            //使用默认的构造函数;
            try {
                // getDeclaredConstructor together with the access change lets a private no-arg
                // constructor be used.
                Constructor<?> con = cls.getDeclaredConstructor();
                CommonUtil.chkAndSetFieldAccess(con);
                obj = con.newInstance();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } else {
            //采用复杂构造函数
            obj = complexInstance(instObjInfo, cls, clder);
        }
        if (instObjInfo.getInitMethods() != null) {
            //执行初始化函数
            Method[] declaredMethods = cls.getDeclaredMethods();
            // Declared methods, private ones included, come first and inherited public ones
            // follow. A class's own method is therefore tried before an inherited one with the
            // same name and arity.
            Method[] publicMethods = cls.getMethods();
            Method[] methods = new Method[declaredMethods.length + publicMethods.length];
            System.arraycopy(declaredMethods, 0, methods, 0, declaredMethods.length);
            System.arraycopy(publicMethods, 0, methods, declaredMethods.length, publicMethods.length);
            for (int i = 0; i < instObjInfo.getInitMethods().size(); i++) {
                ObjMethodInfo methInfo = instObjInfo.getInitMethods().get(i);
                List<String> paramList = methInfo.getParameters();
                boolean canDo = false;
                // Candidates match on name and arity. The first whose #key# arguments all have
                // assignable types is invoked, and the search for this init entry stops there.
                for (int methodIndex = 0; methodIndex < methods.length; methodIndex++) {
                    Class[] paramClsses = methods[methodIndex].getParameterTypes();
                    if (!methods[methodIndex].getName().equals(methInfo.getMethodName())) {
                        continue;
                    }
                    if (paramClsses.length != (paramList == null ? 0 : paramList.size())) {
                        continue;
                    }
                    Object[] paramObjs = new Object[paramClsses.length];
                    canDo = true;
                    for (int paramObjIndex = 0; paramObjIndex < paramObjs.length; paramObjIndex++) {
                        // paramList is non-null here, because a null list means arity 0 and this
                        // loop then does not run.
                        String paramValue = paramList.get(paramObjIndex);
                        // A #key# reference needs at least two characters: "#db#" refers to key
                        // "db", while a lone "#" is passed as a literal.
                        if (paramValue.length() > 1 && paramValue.charAt(0) == '#' && paramValue.endsWith("#")) {
                            KeyObjInfo keyObj = this.getKeyObjInfo(paramValue.substring(1, paramValue.length() - 1));
                            Class<?> clstmp = getClassByName(keyObj.getClassName(), clder);
                            // The type is checked against the configured class name before the
                            // dependency is fetched. A mismatch drops only this overload, and the
                            // search continues.
                            if (!paramClsses[paramObjIndex].isAssignableFrom(clstmp)) {
                                canDo = false;
                                break;
                            } else {
                                paramObjs[paramObjIndex] = this.getObjectByKey(keyObj.getKey());
                            }
                        } else {
                            // A literal string is converted to the parameter's type.
                            paramObjs[paramObjIndex] = ObjUtil.resolveFieldValue(paramClsses[paramObjIndex], paramValue);
                        }
                    }
                    if (canDo) {
                        CommonUtil.chkAndSetFieldAccess(methods[methodIndex]);
                        try {
                            methods[methodIndex].invoke(obj, paramObjs);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    }
                }

                // An init method with no match is logged, not thrown, and the object is still
                // returned and pooled.
                if (!canDo) {
                    String msg = "初始化对象:" + instObjInfo.getKey() + "时;" + "没有执行函数：" + methInfo;
                    AbstractLogger.errorMsg(logger, msg);
                }
            }
        }
        if(instObjInfo.getInitScript()!=null) {
            String script = instObjInfo.getInitScript().trim();
            if(!script.equals("")) {
                Expression exp = Parser.parseExp(script);
                // Saving the outer binding lets an initScript that pulls in another key, whose own
                // script runs in turn, get its "this" back afterwards. With no outer script,
                // "this" stays bound to this object.
                Object outerThis = scriptThis;
                scriptThis = obj;
                this.setVarValue("this", obj);
                try {
                    exp.getResult(this);
                } finally {
                    scriptThis = outerThis;
                    if (outerThis != null) {
                        this.setVarValue("this", outerThis);
                    }
                }
            }
        }
        // The unwrapped product, not the FactoryObj itself, is what the caller pools and returns.
        if(obj instanceof FactoryObj) {
            FactoryObj factoryObj = (FactoryObj)obj;
            obj = factoryObj.getObject();
        }
        return obj;
    }

    //获取对象
    private Object getObjFromPool(KeyObjInfo instObjInfo) {
        Object obj = null;
        if (instObjInfo.getPolicy() == 1) {
            obj = this.objPool.getObject(instObjInfo);
        } else {
            obj = this.objPool.getObject(instObjInfo);
        }
        return obj;
    }

    //添加对象
    private void putObjToPool(KeyObjInfo instObjInfo, Object obj) {
        // Policy 1 stores through putSoftRefObject and any other value through putForeverObject.
        // Lookup is the same for both, and any null result leads to re-creation.
        if (instObjInfo.getPolicy() == 1) {
            this.objPool.putSoftRefObject(instObjInfo, obj);
        } else {
            this.objPool.putForeverObject(instObjInfo, obj);
        }
    }

    //根据Key获取对象的配置信息
    private KeyObjInfo getKeyObjInfo(String key) {
        // objFactyCfg is assigned before preLoadObj runs. Preloaded objects resolve #key#
        // arguments through this method, and they must find the configuration instead of trying to
        // load it again.
        if (objFactyCfg == null) {
            synchronized (this) {
                if (objFactyCfg == null) {
                    ObjFactoryCfg ofcTmp = new ObjFactoryCfg();
                    ofcTmp.reloadConfig(logger);
                    objFactyCfg = ofcTmp;

                    this.preLoadObj();
                }
            }
        }
        KeyObjInfo keyObjInfo = objFactyCfg.getKeyObjs().get(key);
        if (keyObjInfo == null) {
            // An unknown key fails here, including a #key# reference inside constructor or init
            // arguments.
            throw new RuntimeException("没有发现相关的Key:" + key);
        }
        return keyObjInfo;
    }

    /**
     * 通过key获取对象;ClassLoader 默认为null;
     *
     * @param key 唯一标志对象的key
     * @return 工厂中生产的对象
     */
    public Object getObjectByKey(String key) {
        KeyObjInfo keyObj = getKeyObjInfo(key);

        Object obj = getObjFromPool(keyObj);
        if (obj == null) {
            //需要在加锁时在获取一次;否则，会出现不一致的问题;
            synchronized (this) {
                obj = getObjFromPool(keyObj);
                if (obj == null) {
                    // A null loader makes every class lookup use the thread context loader.
                    obj = keyObjInstance(keyObj, null);
                    putObjToPool(keyObj, obj);
                }
            }
        }
        return obj;
    }

    /**
     * 通过key获取对象;(获取对象时可以采用特定的ClassLoader)
     *
     * @param key 唯一标志对象的key
     * @param clder 用于加载对象类的ClassLoader
     * @return 工厂中生产的对象
     */
    public Object getObjectByKey(String key, ClassLoader clder) {
        KeyObjInfo keyObj = getKeyObjInfo(key);

        Object obj = getObjFromPool(keyObj);
        if (obj == null) {
            synchronized (this) {
                obj = getObjFromPool(keyObj);
                if (obj == null) {
                    // clder is used for this object's class and for type-checking #key# arguments,
                    // but dependencies are fetched with getObjectByKey(key), which builds them
                    // with the context loader.
                    obj = keyObjInstance(keyObj, clder);
                    putObjToPool(keyObj, obj);
                }
            }
        }
        return obj;
    }

    /**
     * 复杂的实例化方法;<br/>1.寻找String参数的构造函数<br/>2.不适合1的，逐个尝试参数个数相同的构造函数<br/>-参数为#key#时，使用工厂中该key对应的对象;
     *
     * @param instObjInfo 对象的配置信息
     * @param cls Class对象
     * @param clder Class加载器
     * @return 工厂配置的对象
     */
    private Object complexInstance(KeyObjInfo instObjInfo, Class<?> cls, ClassLoader clder) {
        // Tries an all-String constructor of the configured arity first; for two parameters, that
        // is (String, String). If one exists it is the only candidate, so a #key# type mismatch
        // there ends in the exception below instead of a search of the other constructors.
        ObjMethodInfo methInfo = instObjInfo.getContructor();
        boolean canConstr = false;
        Class[] strClsArr = new Class[methInfo.getParameters().size()];
        for (int i = 0; i < strClsArr.length; i++) {
            strClsArr[i] = String.class;
        }
        Constructor[] cons = null;
        {
            Constructor<?> conTmp = null;
            try {
                conTmp = cls.getDeclaredConstructor(strClsArr);
                cons = new Constructor[]{conTmp};
            } catch (NoSuchMethodException e) {
                // Without an all-String match, the declared constructors are tried in reflection
                // order, and the first whose arity and #key# types fit is used.
                cons = cls.getDeclaredConstructors();
            }
        }

        for (int conIndex = 0; conIndex < cons.length; conIndex++) {
            Constructor<?> con = cons[conIndex];
            Class[] clss = con.getParameterTypes();
            if (clss.length != methInfo.getParameters().size()) {
                continue;
            }
            Object[] objs = new Object[clss.length];
            canConstr = true;
            for (int i = 0; i < clss.length; i++) {
                String paramValue = methInfo.getParameters().get(i);
                if (paramValue.length() > 1 && paramValue.charAt(0) == '#' && paramValue.endsWith("#")) {
                    KeyObjInfo keyObj = this.getKeyObjInfo(paramValue.substring(1, paramValue.length() - 1));
                    Class<?> clstmp = getClassByName(keyObj.getClassName(), clder);
                    if (!clss[i].isAssignableFrom(clstmp)) {
                        canConstr = false;
                        break;
                    } else {
                        // The dependency is fetched, and built if needed, as soon as its type
                        // matches, before the remaining arguments are checked.
                        objs[i] = this.getObjectByKey(keyObj.getKey());
                    }
                } else {
                    objs[i] = ObjUtil.resolveFieldValue(clss[i], paramValue);
                }
            }
            // This second pass records dependencies only for the constructor actually chosen.
            if (canConstr) {
                //记录依赖的对象;
                for (int i = 0; i < clss.length; i++) {
                    String paramValue = methInfo.getParameters().get(i);
                    if (paramValue.length() > 1 && paramValue.charAt(0) == '#' && paramValue.endsWith("#")) {
                        KeyObjInfo keyObj = this.getKeyObjInfo(paramValue.substring(1, paramValue.length() - 1));
                        instObjInfo.addDependKeyObj(keyObj);
                    }
                }
                CommonUtil.chkAndSetFieldAccess(con);
                try {
                    return con.newInstance(objs);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }

        }

        // Reached when no constructor had the right arity and compatible #key# types.
        throw new RuntimeException("类" + cls.getName() + "不能初始化，没有相适应的构造函数:" + methInfo);
    }

    //预加载相关的对象(isPreLoad=true的对象);
    private void preLoadObj() {
        // Runs under the factory monitor from both callers. Objects already pooled are skipped.
        // Each failure is logged and does not stop the remaining keys from preloading.
        Map<String, KeyObjInfo> keyMap = objFactyCfg.getKeyObjs();

        Iterator<KeyObjInfo> itr = keyMap.values().iterator();
        while (itr.hasNext()) {
            KeyObjInfo keyObj = itr.next();
            if (keyObj.isPreLoad()) {
                Object obj = getObjFromPool(keyObj);
                if (obj == null) {
                    try {
                        putObjToPool(keyObj, keyObjInstance(keyObj, null));
                    } catch (Exception e) {
                        String msg = "预载入ObjFactory配置中的类[" + keyObj.getClassName() +
                                "]报错:";
                        AbstractLogger.errorMsg(logger, msg, e);
                    }
                }
            }
        }
    }

    /**
     * 获取工厂的配置描述
     *
     * @return 工厂的配置字符串
     */
    public String getCfgDescription() {
        // Before the first load this returns a placeholder instead of loading.
        return objFactyCfg != null ? objFactyCfg.toString() : "not load config!";
    }

    /**
     * 重新加载配置，如果已有对象实例，则销毁相关对象实例
     */
    public synchronized void reloadConfig() {
        // Every currently configured key's pooled object is removed, so the next getObjectByKey
        // rebuilds it from the reloaded configuration.
        if (objFactyCfg != null) {
            Map<String, KeyObjInfo> keyMap = objFactyCfg.getKeyObjs();

            Iterator<KeyObjInfo> itr = keyMap.values().iterator();
            while (itr.hasNext()) {
                KeyObjInfo keyObj = itr.next();
                if (keyObj.getPolicy() == 1) {
                    objPool.removeObject(keyObj);
                } else {
                    objPool.removeObject(keyObj);
                }
            }
        } else {
            // With no configuration yet, nothing is removed; the reload and preload below still
            // run.
            objFactyCfg = new ObjFactoryCfg();
        }

        objFactyCfg.reloadConfig(logger);

        this.preLoadObj();
    }

    /**
     * 获取配置文件的路径
     *
     * @return 配置文件路径
     */
    public String getCfgFile() {
        if (objFactyCfg != null) {
            return objFactyCfg.getCfgFielName();
        }
        return null;
    }

    /**
     * 设置配置文件的路径
     *
     * @param cfgFile 配置文件路径
     */
    public void setCfgFile(String cfgFile) {
        // With a configuration already present, only the file name changes, and the new file is
        // read at the next reloadConfig. Otherwise the file is loaded at once but nothing is
        // preloaded. getKeyObjInfo then sees a non-null configuration and skips its own load and
        // preload.
        if (cfgFile == null || "".equals(cfgFile)) {
            throw new IllegalArgumentException("cfgFile must not be null!");
        }
        boolean needLoadCfg = false;
        if (objFactyCfg == null) {
            objFactyCfg = new ObjFactoryCfg();
            needLoadCfg = true;
        }
        objFactyCfg.setCfgFielName(cfgFile);
        if (needLoadCfg) {
            objFactyCfg.reloadConfig(logger);
        }
    }

    /**
     * 获取对象的管理管理器
     *
     * @return 管理器
     */
    public ObjectPool getObjPool() {
        return this.objPool;
    }

    /**
     * 设置默认的ObjFactory
     *
     * @param instance 默认对象工厂
     */
    public synchronized static void setInstance(ObjFactory instance) {
        ObjFactory.instance = instance;
    }

    @Override
    public boolean hasVar(String varName) {
        // True only for configured keys; "this" is handled by getVarValue.
        KeyObjInfo keyObjInfo = objFactyCfg.getKeyObjs().get(varName);
        if (keyObjInfo != null) {
            return true;
        }
        return false;
    }

    @Override
    public Object getVarValue(String varName) {
        // Configured keys take precedence, so a key named "this" hides the script's bound object.
        if(this.hasVar(varName)) {
            return this.getObjectByKey(varName);
        }
        // "this" is read from the ExpContext storage that keyObjInstance sets through setVarValue.
        if(varName.equals("this")) {
            return super.getVarValue(varName);
        }
        throw new RuntimeException("not found var:" + varName);
    }

    @Override
    public void setVarValue(String varName, Object varValue) {
        // Only "this" can be written, so a script assigning any other variable fails with
        // UnsupportedOperationException.
        if(varName.equals("this")) {
            super.setVarValue(varName, varValue);
        } else {
            throw new UnsupportedOperationException();
        }
    }

}
