/*
 * Builds objects on request by key from a configuration loaded through ObjFactoryCfg, and caches
 * each result in an ObjectPool so later requests for the key reuse it. A call to getObjectByKey
 * looks the key up with getKeyObjInfo, which loads the configuration lazily and preloads flagged
 * keys on first use. On a pool miss it builds the object with keyObjInstance and complexInstance,
 * then stores it. Constructor and init-method arguments written as #otherKey# are fetched
 * recursively through getObjectByKey; other arguments are converted from strings. The
 * configuration must be loaded, by a first lookup or by setCfgFile, before reloadConfig or
 * getCfgDescription is called.
 */
package com.syvalor.util;

import com.syvalor.util.ObjFactoryCfg.KeyObjInfo;
import com.syvalor.util.ObjFactoryCfg.ObjMethodInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: 通用对象的工厂</p>
 *
 * <p>Description: 根据一个关键字来返回相关的对象</p>
 */
public final class ObjFactory {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * factory.
     */
    private static volatile ObjFactory instance ;
    /**
     * Path set through setCfgFile; it stays null when the configuration comes from a default file
     * found on the classpath.
     */
    private String cfgFile ;
    private ObjectPool objPool ;
    /**
     * Volatile because getKeyObjInfo reads it outside any lock and fills it at most once under
     * synchronized(this).
     */
    private volatile ObjFactoryCfg objFactyCfg ;

    /**
     * Uses its own new pool, so objects cached here are not shared with any other factory.
     */
    public ObjFactory() {
        objPool = new ObjectPool() ;
    }

    /**
     * Lets several factories share one pool, or lets the caller supply a pool it has already
     * prepared.
     */
    public ObjFactory(ObjectPool objPool){
        this.objPool=objPool;
    }

    /***
     * 获得简化的根据配置文件来实现工厂方式的实例
     * 其中的ObjectPool为内存池
     * @return ObjFactory
     */
    public static ObjFactory getInstance(){
        if(instance==null){
            synchronized(ObjFactory.class){
                if(instance==null){
                    instance=new ObjFactory();
                }
            }
        }
        return instance ;
    }

    /**
     * A null loader falls back to the current thread's context class loader; a missing class is
     * rethrown unchecked, so callers see a RuntimeException rather than a null Class.
     */
    private Class getClassByName(String clsName,ClassLoader clder){
        Class cls = null ;
        try {
            if(clder==null){
                cls = Thread.currentThread().getContextClassLoader().loadClass(clsName) ;
            }
            else{
                cls = clder.loadClass(clsName) ;
            }

        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex) ;
        }
        return cls ;
    }

    /**
     * 根据配置实例化一个对象,并执行配置的初始化函数
     *
     * @param instObjInfo KeyObjInfo
     * @param clder ClassLoader
     * @return Object
     */
    private Object keyObjInstance(KeyObjInfo instObjInfo,ClassLoader clder) {
        Object obj = null;
        Class cls = getClassByName(instObjInfo.getClassName(),clder);
        // With no constructor configured, the declared no-argument constructor is used and made
        // accessible, so a private one also works.
        if (instObjInfo.getContructor() == null) {
            try {
                Constructor con = cls.getDeclaredConstructor(null);
                if (!con.isAccessible()) {
                    con.setAccessible(true);
                }
                obj = con.newInstance(null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            obj = complexInstance(instObjInfo, cls,clder);
        }

        // Init methods run in configuration order on the new object, before any FactoryObj
        // unwrapping.
        if (instObjInfo.getInitMethods() != null) {
            // Declared methods come first, so a non-public method declared in the class is matched
            // before an inherited public one of the same name and arity; a public declared method
            // appears in both arrays, but break f1 stops after the first successful invoke.
            Method[] methods1 = cls.getDeclaredMethods() ;
            Method[] methods2 = cls.getMethods() ;
            Method[] methods = new Method[methods1.length+methods2.length];
            System.arraycopy(methods1,0,methods,0,methods1.length);
            System.arraycopy(methods2,0,methods,methods1.length,methods2.length);
            for (int i = 0; i < instObjInfo.getInitMethods().size(); i++) {
                ObjMethodInfo methInfo = (ObjMethodInfo) instObjInfo.getInitMethods().
                    get(i);
                List paramList = methInfo.getParameters();
                //寻找初始化函数
                boolean canDo = false;
                f1:
                for (int methodIndex = 0; methodIndex < methods.length; methodIndex++) {
                    Class[] paramClsses = methods[methodIndex].getParameterTypes();
                    // Candidates match on name and parameter count only; a null parameter list
                    // counts as zero arguments.
                    if (methods[methodIndex].getName().equals(methInfo.getMethodName()) &&
                        paramClsses.length == (paramList == null ? 0 :
                                               paramList.size())) {
                        Object[] paramObjs = new Object[paramClsses.length];
                        canDo = true;
                        f2:
                        for (int paramObjIndex = 0; paramObjIndex < paramObjs.length;
                             paramObjIndex++) {
                            String paramValue = (String) paramList.get(paramObjIndex);
                            // A value such as "#db#" refers to another key: its class must be
                            // assignable to the parameter type, otherwise this candidate is
                            // dropped and the search moves on to the next method.
                            if (paramValue.length() > 0 && paramValue.charAt(0) == '#' &&
                                paramValue.endsWith("#")) {
                                KeyObjInfo keyObj = getKeyObjInfo(paramValue.substring(1,
                                    paramValue.length() - 1));
                                Class clstmp = getClassByName(keyObj.getClassName(),clder);
                                if (!paramClsses[paramObjIndex].isAssignableFrom(clstmp)) {
                                    canDo = false;
                                    break f2;
                                }
                                // The referenced object is fetched without the caller's class
                                // loader, so it is resolved with the context class loader.
                                paramObjs[paramObjIndex] = getObjectByKey(keyObj.getKey());
                            }
                            else {
                                //根据参数类型得到参数
                                paramObjs[paramObjIndex] = CommonUtil.resolveFieldValue(paramClsses[
                                    paramObjIndex], paramValue);
                            }
                        }
                        if (canDo) {
                            if(!methods[methodIndex].isAccessible()){
                                methods[methodIndex].setAccessible(true);
                            }
                            try {
                                //利用参数执行函数
                                methods[methodIndex].invoke(obj, paramObjs);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            } catch (InvocationTargetException e) {
                                throw new RuntimeException(e);
                            }
                            break f1;
                        }
                    }
                }
                // When no candidate fits, the failure is only printed and construction continues
                // with the remaining init methods.
                if (!canDo) {
                    System.err.println("初始化对象:"+instObjInfo.getKey()+"时;没有执行函数："+methInfo);
                }
            }
        }
       // An object implementing FactoryObj stands in for its product: the value of getObject() is
       // what gets returned and pooled, not the FactoryObj itself.
       if (obj instanceof FactoryObj) {
           FactoryObj factoryObj = (FactoryObj) obj;
           obj = factoryObj.getObject();
       }
        return obj;
     }

    /**
     * 从内存池中获得关键字的对象
     * @param instObjInfo KeyObjInfo
     * @return Object
     */
    private Object getObjFromPool(KeyObjInfo instObjInfo){
        Object obj = null ;
        // Policy 1 uses the pool's ordinary store; any other policy value uses the forever store,
        // and putObjToPool follows the same split.
        if(instObjInfo.getPolicy()==1){
            obj = objPool.getObject(instObjInfo) ;
        }
        else{
            obj = objPool.getForeverObject(instObjInfo) ;
        }
        return obj ;
    }

    /**
     * 把初始化好的对象存放入内存池中
     * @param instObjInfo KeyObjInfo
     * @param obj Object
     */
    private void putObjToPool(KeyObjInfo instObjInfo,Object obj){
        if(instObjInfo.getPolicy()==1){
            objPool.putObject(instObjInfo,obj);
        }
        else{
            objPool.putForeverObject(instObjInfo,obj);
        }
    }

    /***
     * 获得配置中的关键字
     * @param key String
     * @return KeyObjInfo
     */
    private KeyObjInfo getKeyObjInfo(String key){
        // The check is repeated inside synchronized(this) so that only one thread loads the
        // configuration.
        if(objFactyCfg==null){
            synchronized(this){
                if(objFactyCfg==null){
                    ClassLoader cld = Thread.currentThread().getContextClassLoader() ;
                    String[] dftCfgFileArr = new String[]{"objFactory.xml","cfg/objFactory.xml"} ;
                    String dftCfgFile = null ;
                    int i = 0 ;
                    // The loop does not stop at the first hit, so when both resources exist the
                    // later one, cfg/objFactory.xml, is used.
                    while(i<dftCfgFileArr.length){
                        InputStream is = cld.getResourceAsStream(dftCfgFileArr[i]) ;
                        if(is!=null){
                            try {
                                // The stream is opened only to prove the resource exists;
                                // ObjFactoryCfg reads the file itself by name.
                                is.close() ;
                            } catch (IOException ex) {
                            }
                            dftCfgFile = dftCfgFileArr[i] ;
                        }
                        i++ ;
                    }
                    if(dftCfgFile==null){
                        System.err.println("not found default ObjFactory config file!");
                        throw new RuntimeException("not set objFactory CfgFile & not found default cfgFile!");
                    }
                    System.out.println("load default ObjFactory config file:"+dftCfgFile) ;
                    ObjFactoryCfg loadedCfg = new ObjFactoryCfg() ;
                    loadedCfg.setCfgFielName(dftCfgFile) ;
                    loadedCfg.reloadConfig() ;
                    // The field is assigned before preloading, because preLoadObj builds objects
                    // through paths that call getKeyObjInfo again; those calls then see a loaded
                    // configuration instead of loading it a second time.
                    objFactyCfg = loadedCfg ;

                    //预先初始化类,让初始错误在最开始时提示出来,其余时候就初始化错误了,难于定位
                    try{
                        // Any preload error is printed and swallowed, so the configuration stays
                        // in place and the failing key raises its error again when it is next
                        // requested.
                        preLoadObj() ;
                    }
                    catch(Throwable t){
                        System.err.println("预载入ObjFactory配置中的预载入类报错:") ;
                        t.printStackTrace(); 
                    }
                }
            }
        }
        KeyObjInfo keyObjInfo = (KeyObjInfo)objFactyCfg.getKeyObjs().get(key) ;
        // An unknown key fails at once with an unchecked exception instead of returning null.
        if(keyObjInfo==null){
            throw new RuntimeException("没有发现相关的Key:"+key) ;
        }
        return keyObjInfo ;
    }

    /**
     * 通过关键值来寻找相关的对象
     * 如果存在内存池中,就不需要重复实例化
     * @param key String
     * @return Object
     */
    public Object getObjectByKey(String key){
        KeyObjInfo keyObj = getKeyObjInfo(key) ;
        Object obj = getObjFromPool(keyObj) ;
        //必要时才进行全局锁定
        if(obj==null){
            // The lock is global to the class, so all factories build one object at a time. The
            // re-check inside the lock stops two threads from both building the same key. Nested
            // #key# lookups made during construction re-enter this same monitor.
            synchronized(ObjFactory.class){
                obj = getObjFromPool(keyObj) ;
                if(obj==null){
                    obj = keyObjInstance(keyObj,null) ;
                    //把初始化好的对象存放入内存池中
                    putObjToPool(keyObj,obj) ;
                }
            }
        }
        return obj;
    }

    /**
     * 在一个类加载器环境中来实例化一个对象
     *
     * @param key String
     * @param clder ClassLoader
     * @return Object
     */
    public Object getObjectByKey(String key,ClassLoader clder){
        // Same as getObjectByKey(String), except that the given loader resolves this key's class.
        // A pooled object is returned as is, whatever loader is passed.
        KeyObjInfo keyObj = getKeyObjInfo(key) ;
        Object obj = getObjFromPool(keyObj) ;
        //必要时才进行全局锁定
        if(obj==null){
            synchronized(ObjFactory.class){
                obj = getObjFromPool(keyObj) ;
                if(obj==null){
                    obj = keyObjInstance(keyObj,clder) ;
                    //把初始化好的对象存放入内存池中
                    putObjToPool(keyObj,obj) ;
                }
            }
        }
        return obj;
    }

    /**
     * 实例化一个有参数的构造函数来初始化一个对象
     * @param instObjInfo KeyObjInfo
     * @param cls Class
     * @param clder ClassLoader
     * @return Object
     */
    private Object complexInstance(KeyObjInfo instObjInfo, Class cls,ClassLoader clder) {
        ObjMethodInfo methInfo = instObjInfo.getContructor();
        Constructor[] cons ;
        boolean canConstr = false;
        // A signature of all Strings with the configured arity is tried first, e.g. two parameters
        // give (String, String). Only when no such constructor exists are all declared
        // constructors scanned.
        Class[] strClsArr = new Class[methInfo.getParameters().size()];
        for (int i = 0; i < strClsArr.length; i++) {
            strClsArr[i] = String.class;
        }
        cons = null ;
        try {
            // When the all-String constructor exists it is the only candidate, and its arguments
            // are passed without conversion checks beyond the #key# type test.
            Constructor conTmp = cls.getDeclaredConstructor(strClsArr);
            cons = new Constructor[]{conTmp};
        }
        catch (NoSuchMethodException e) {
            cons = cls.getDeclaredConstructors();
        }
        for (int iloop = 0; iloop < cons.length; iloop++) {
            Constructor con = cons[iloop];
            Class[] clss = con.getParameterTypes();
            // Example: parameters ["8080","#db#"] with no (String, String) constructor pick the
            // first two-argument constructor whose second type accepts db's class; "8080" is then
            // converted to the first parameter's type by CommonUtil.resolveFieldValue.
            if (clss.length == methInfo.getParameters().size()) {
                Object[] objs = new Object[clss.length];
                canConstr = true;
                for (int i = 0; i < clss.length; i++) {
                    String paramValue = (String) methInfo.getParameters().get(i);
                    if (paramValue.length() > 0 && paramValue.charAt(0) == '#' &&paramValue.endsWith("#")) {
                        KeyObjInfo keyObj = getKeyObjInfo(paramValue.substring(1,paramValue.length() - 1));
                        Class clstmp = getClassByName(keyObj.getClassName(),clder);
                        if(!clss[i].isAssignableFrom(clstmp)){
                           canConstr = false;
                           break;
                        }
                        objs[i] = getObjectByKey(keyObj.getKey());
                    }
                    else {
                        objs[i] = CommonUtil.resolveFieldValue(clss[i],
                            paramValue);
                    }
                }
                if (canConstr) {
                   // Dependencies are recorded only after every argument has been resolved and
                   // type-checked. Each #key# is looked up again here, and the recording happens
                   // before the constructor runs, even if the constructor later throws.
                   for(int i=0;i<clss.length;i++){
                       String paramValue = (String)methInfo.getParameters().get(i);
                       if (paramValue.length() > 0 && paramValue.charAt(0) == '#' && paramValue.endsWith("#")) {
                           KeyObjInfo keyObj = getKeyObjInfo(paramValue.substring(1, paramValue.length() - 1));
                           instObjInfo.addDependKeyObj(keyObj);
                       }
                   }
                   if (!con.isAccessible()) {
                        con.setAccessible(true);
                    }
                    try {
                        return con.newInstance(objs);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e) ;
                    }
                    catch (InstantiationException e) {
                        throw new RuntimeException(e) ;
                    }
                    catch (InvocationTargetException e) {
                        throw new RuntimeException(e) ;
                    }
                }
            }
        }
        // Reached when no constructor has the configured arity, or when every constructor that
        // does rejects a #key# argument's class.
        throw new RuntimeException(
                "类" + cls.getName() + "不能初始化，没有相适应的构造函数:" +
                methInfo)  ;
    }

    /***
     * 预载入配置中标记为预载入的类
     */
    private void preLoadObj(){
        Map keyMap = objFactyCfg.getKeyObjs() ;
        Iterator itr = keyMap.values().iterator() ;
        while(itr.hasNext()){
            KeyObjInfo keyObj = (KeyObjInfo)itr.next() ;
            // Keys already in the pool are skipped, so preloading never replaces an existing
            // object.
            if(keyObj.isPreLoad()){
                if(getObjFromPool(keyObj)==null){
                    putObjToPool(keyObj,keyObjInstance(keyObj,null)) ;
                }
            }
        }
    }

    /***
     * 获取所有的配置情况
     * @return String
     */
    public String getCfgDescription(){
        // Throws NullPointerException if no configuration has been loaded yet.
        return objFactyCfg.toString() ;
    }

    /***
     * 根据配置文件重新加载配置
     */
    public synchronized void reloadConfig(){
        // Pooled objects for every currently configured key are dropped first, so the next lookups
        // rebuild them from the reloaded entries. Keys added by the reload start with nothing
        // pooled.
        Map keyMap = objFactyCfg.getKeyObjs() ;
        Iterator itr = keyMap.values().iterator() ;
        while(itr.hasNext()){
            KeyObjInfo keyObj = (KeyObjInfo)itr.next() ;
            if(keyObj.getPolicy()==1){
                objPool.deleteObject(keyObj) ;
            }
            else{
                objPool.deleteForeverObject(keyObj) ;
            }
        }
        // The path comes from setCfgFile; without it, the default file found in getKeyObjInfo is kept.
        if(getCfgFile()!=null){
            objFactyCfg.setCfgFielName(getCfgFile()) ;
        }
        // cfgFile is null here when the configuration came from a default resource, and the
        // message then shows null.
        System.out.println("start reload config:"+cfgFile);
        objFactyCfg.reloadConfig() ;
        System.out.println("end reload config:"+cfgFile);
    }

    public String getCfgFile() {
        return cfgFile;
    }

    /***
     * 设置配置文件的路径
     * @param cfgFile String
     */
    public void setCfgFile(String cfgFile){
        // Rejects null and empty paths before any state changes.
        if(cfgFile==null||"".equals(cfgFile)){
            throw new IllegalArgumentException("cfgFile must not be null!") ;
        }
        this.cfgFile = cfgFile ;
        // A configuration that is already loaded is not replaced here; the new path takes effect
        // only on the next reloadConfig call.
        if(objFactyCfg==null){
            ObjFactoryCfg loadedCfg = new ObjFactoryCfg() ;
            loadedCfg.setCfgFielName(cfgFile) ;
            loadedCfg.reloadConfig() ;
            objFactyCfg = loadedCfg ;
            //预先初始化类,让初始错误在最开始时提示出来,其余时候就初始化错误了,难于定位
            try{
                preLoadObj() ;
            }
            catch(Throwable t){
                System.err.println("预载入ObjFactory配置中的预载入类报错:") ;
                t.printStackTrace(); 
            }
        }
    }

    public ObjectPool getObjPool() {
        return objPool;
    }

    /**
     * Swapping the pool leaves objects cached in the old pool behind; later lookups use the new
     * pool only.
     */
    public void setObjPool(ObjectPool objPool) {
        this.objPool = objPool;
    }

    /**
     * Replaces the shared instance returned by getInstance, for example with a factory built
     * around a prepared ObjectPool.
     */
    public static synchronized void setInstance(ObjFactory instance) {
        ObjFactory.instance = instance;
    }
}
