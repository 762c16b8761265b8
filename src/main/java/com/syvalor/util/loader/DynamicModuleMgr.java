/*
 * Keeps the running dynamic modules in a list and looks them up by module name. addDynamicModule
 * inserts modules, rebuilds the references among all modules and then starts only the new ones.
 * Removal stops a module through stop(this). reloadDynamicModule removes a module and rebuilds it
 * from the DynamicModuleCfg it was made from, with up to three attempts. A separate attribute map
 * holds named objects, and removeAllModule clears it together with the modules.
 */
package com.syvalor.util.loader;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 动态模块管理：模块的加入、移除、重新加载及模块间引用的建立
 */
public class DynamicModuleMgr
{
    //模块List
    private List<DynamicModule> modList=new CopyOnWriteArrayList<DynamicModule>();
    /**
     * Created on the first setAttribute, so getAttribute returns null for every name until then.
     */
    protected Map<String, Object> attrMap;
    //日志
    protected AbstractLogger logger;
   
    public DynamicModuleMgr(AbstractLogger logger)
    {
        this.logger = logger;
    }
    
    public void setAttribute(String name, Object attr) 
    {
        if (this.attrMap == null) 
        {
            this.attrMap = new HashMap<String, Object>();
        }
        this.attrMap.put(name, attr);
    }

    public Object getAttribute(String name) 
    {
        if (this.attrMap != null) 
        {
            return this.attrMap.get(name);
        }
        return null;
    }
    
    /**
     * 通过模块名称和服务提供者名称，获取服务对象
     * @param modName：模块名称
     * @param serviceName:服务提供者名称     
     * @return
     */
    public DynModService getDynModService(String modName,String serviceName)
    {
        DynamicModule mod=getDynamicModule(modName);
        if(mod!=null)
        {
            return mod.getService(serviceName);
        }
        return null;
    }
    
    /**
     * 通过模块名称获取其对象    
     * @param name：模块名称
     * @return
     */
    public DynamicModule getDynamicModule(String name)
    {
        // Linear scan that returns the first module whose name equals the argument, or null.
        for(int i=0;i<modList.size();i++)
        {
            if(modList.get(i).getModuleName().equals(name))
            {
                return modList.get(i);
            }
        }
        return null;
    }    
    
    /**
     * 通过模块名称删除它 
     * @param modName ：模块名称     
     */
    public DynamicModule removeDynamicModule(String modName)
    {
        DynamicModule retValue=null;
        // A matching module is taken out of the list before stop is called on it, so lookups made
        // during stop no longer find it.
        for(int i=0;i<modList.size();i++)
        {
            if(modList.get(i).getModuleName().equals(modName))
            {
                retValue=modList.remove(i);
            }
        }
        //释放包含占用的资源
        if(retValue!=null)
        {
            retValue.stop(this);
        }
        System.gc();//强制调用垃圾回收
        return retValue;
    }
    
    /**
     * 停止并移除所有模块，清除属性
     */
    public void removeAllModule()
    {
        //释放包含占用的资源
        for(DynamicModule dynMod:modList)
        {
            dynMod.stop(this);
        }
        modList.clear();
        if (this.attrMap != null) 
        {
            attrMap.clear();
        }
        System.gc();//强制调用垃圾回收
    }
    
    /**
     * 重新加载动态模块
     * @param modName：模块名称
     * @return
     */
    public DynamicModule reloadDynamicModule(String modName)
    {
        DynamicModule dynMod=removeDynamicModule(modName);
        if(dynMod!=null)
        {
            DynamicModuleCfg modCfg=dynMod.getModCfg();
            DynamicModule newMod = null;
            int tryCnt=1;
            int maxCnt=3;
            // Example: attempt 1 sees tryCnt 1 and leaves it at 2, attempt 2 leaves 3 and attempt
            // 3 leaves 4. That makes three attempts at most, with 500 ms pauses between them.
            while(newMod==null&&(tryCnt++)<=maxCnt)
            {
                try
                {
                    newMod=modCfg.makeItAsDynamicModule(logger,true);
                }
                catch(RuntimeException e)
                {
                    // A failure while tryCnt is still 2 or 3 is logged and retried. After the
                    // third failure tryCnt is 4 and the exception propagates, with the old module
                    // already removed and stopped.
                    if(tryCnt<=maxCnt)
                    {
                        AbstractLogger.errorMsg(logger, new StringBuilder().
                                append("reloadDynamicModule[").append(modName).append("]error:")
                                .append(CommonUtil.getOrignalThrowable(e)).toString());
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e1)
                        {
                            //ignore
                        }
                        if(tryCnt<=maxCnt)
                        {
                            AbstractLogger.warnMsg(logger, new StringBuilder().
                                append("reloadDynamicModule[").append(modName).append("] try[")
                                .append(tryCnt).append("] again").toString());
                        }
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            // newMod is non-null here, because makeItAsDynamicModule with throwErr true either
            // returns a module or throws.
            addDynamicModule(newMod);
            return newMod;
        }
        return null;
    }
    
    /**
     * 增加运行模块
     * @param dynModList 
     */
    public void addDynamicModule(DynamicModule... dynModList)
    {
        List<DynamicModule> addedModList=new ArrayList<DynamicModule>(dynModList.length);
        for(DynamicModule dynMod:dynModList)
        {
            if(dynMod!=null)
            {
                // A name already present throws at once. Modules before it in the same call are
                // already in the list but are neither linked nor started by this call.
                if(getDynamicModule(dynMod.getModuleName())==null)
                {
                    modList.add(dynMod);
                    addedModList.add(dynMod);
                }
                else
                {
                    throw new IllegalArgumentException(new StringBuilder().append("module[")
                            .append(dynMod.getModuleName()).append("] is already exists!")
                            .toString());
                }
            }
            else
            {
                String msg="found a module is null,skip it!";
                AbstractLogger.errorMsg(logger, msg);
            }
        }
        // References are rebuilt for every module in the list, so modules already present are
        // relinked as well. Only the modules added in this call are started.
        if(addedModList.size()>0)
        {
            //重置建立新的引用
            resetModuleReference();
            //启动模块
            for(DynamicModule dynMod:addedModList)
            {
                dynMod.start(this);
            }
        }
    }
    
    /**
     * 重置所有模块之间的引用：先全部清除，再重新设置导入的模块
     */
    public void resetModuleReference()
    {
        //清除
        for(DynamicModule dynMod:modList)
        {
            // All references are cleared before any are set again, so the second pass links every
            // module against modules that have all been reset.
            dynMod.clearReference();
        }
        //重新设置模块的引用
        for(DynamicModule dynMod:modList)
        {
            dynMod.setImportModule(this);
        }
    }
    
    public List<DynamicModule> getModList()
    {
        return modList;
    }
    
    public static void main(String[] args)
    {
        // mod1 imports mod2, and mod2 exports one class. Both are added in one call, so references
        // are set before either module is started and mod1's service is called.
        DynamicModuleMgr dynModMgr=new DynamicModuleMgr(null);
        //启动模块1       
        String[] classPaths=new String[]{"E:\\mod1.jar"};
        String[] importMods=new String[]{"mod2"};
        DynamicModuleCfg cfg=new DynamicModuleCfg("mod1", "com.syvalor.mod1.Mod1", classPaths, null, importMods);
        DynamicModule mod1=cfg.makeItAsDynamicModule(null,true);
        //启动第2个模块
        String[] classPaths2=new String[]{"E:\\mod2.jar"};
        String[] exportClass=new String[]{"com.syvalor.mod2.Test2"};
        cfg=new DynamicModuleCfg("mod2", null, classPaths2, exportClass, null);
        DynamicModule mod2=cfg.makeItAsDynamicModule(null,true);      
        dynModMgr.addDynamicModule(mod1, mod2);
        //调用，在mod1中调用mod2中的类
        DynModService modSer= mod1.getService("Test1Service");
        modSer.doIt("test");
    }

    public AbstractLogger getLogger()
    {
        return logger;
    }

    public void setLogger(AbstractLogger logger)
    {
        this.logger = logger;
    }
    
}
