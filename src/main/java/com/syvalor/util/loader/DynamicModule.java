package com.syvalor.util.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one module's config and its own ShareClassLoader, and the services registered from that
 * loader.
 */
public class DynamicModule {
	/**  配置对象*/
	private final DynamicModuleCfg modCfg;
	/** 模块自己的类加载器*/
	private ShareClassLoader shareLoader;
	/**启动时间*/
	private long startTime=System.currentTimeMillis();
	
	/** 模块暴露的服务*/
	private volatile Map<String, DynModService> serviceMap=null;

	/**
	 * 初始化DynamicModule
	 * @param modCfg 配置参数
	 * @param shareLoader 共享类加载器
	 * @param args 初始化参数
	 */
	public DynamicModule(DynamicModuleCfg modCfg,
						ShareClassLoader shareLoader,Object args) {
		this.modCfg=modCfg;
		this.shareLoader=shareLoader;
		// onCreate runs inside this constructor, before any subclass field initialisers have run.
		onCreate(args);
	}

	/**
	 * 创建时的回调,供子类扩展
	 * @param args 初始化参数
	 */
	protected void onCreate(Object args) {}
	
	/**
	 * 启动该DynamicModule
	 */
	public void start(DynamicModuleMgr modMgr) {
	}
	
	/**
	 * 停止该DynamicModule
	 */
	public void stop(DynamicModuleMgr modMgr) {
		// The loader is set to null here, so after stop the module cannot load classes, and stop
		// cannot be called a second time.
		shareLoader.close();
		shareLoader=null;
		if(serviceMap!=null) {
			serviceMap.clear();
			serviceMap=null;
		}
	}
	
	/**
	 * 将服务放入本模块
	 * @param serviceName 服务名
	 * @param service 动态服务对象
	 */
	public synchronized void putService(String serviceName,DynModService service) {
		// Only services whose class was defined by this module's own loader are accepted; classes
		// from parent or imported loaders are rejected.
		ClassLoader cld=service.getClass().getClassLoader();
		if(cld==shareLoader) {
			// The map is created lazily under the lock; volatile lets getService read it without
			// locking.
			if(serviceMap==null)
				serviceMap=new ConcurrentHashMap<>();
			serviceMap.put(serviceName, service);
		}else
			throw new IllegalArgumentException("service in classloader is not equals this module classloader!");
	}
	
	/**
	 * 获得动态服务
	 * @param serviceName 服务名
	 * @return 动态服务,不存在时返回null
	 */
	public DynModService getService(String serviceName) {
		Map<String, DynModService> map=serviceMap;
		return map!=null?map.get(serviceName):null;
	}
	
	/**
	 * 实例化类
	 * @param clsName 类名
	 * @return 实例化对象
	 * @throws ClassNotFoundException 类不存在时
	 * @throws InstantiationException 不能实例化时
	 * @throws IllegalAccessException 不让访问是时
	 */
	public Object instanceClass(String clsName)
					throws ClassNotFoundException,InstantiationException,IllegalAccessException {
		Class<?> cls=shareLoader.loadClass(clsName);
		// The class needs an accessible no-argument constructor.
		return cls.newInstance();
	}

	/**
	 * 返回:模块名
	 * @return 模块名
	 */
	public String getModuleName() {
		return modCfg.getModuleName();
	}
	
	/**
	 * 返回:类加载器
	 * @return 类加载器
	 */
	public ShareClassLoader getShareLoader() {
		return shareLoader;
	}

	/**
	 * 清索引
	 */
	protected void clearReference() {
		// 防内存漏泄
		shareLoader.clearImportClassLoader();
		shareLoader.clearImportedClassLoader();
	}

	/**
	 * 连接模块的模块
	 * @param modMgr 模块管理器
	 */
	protected void setImportModule(DynamicModuleMgr modMgr) {
		if(modCfg.getImportDynModNames()!=null) {
			for(String modName:modCfg.getImportDynModNames()) {
				DynamicModule importMod=modMgr.getDynamicModule(modName);
				// Imported modules not yet registered in the manager are skipped silently, so they
				// must be added before this runs.
				if(importMod!=null)
					shareLoader.addImportClassLoader(importMod.shareLoader);
			}
		}
	}
	
	/**
	 * 返回:模块配置
	 * @return 模块配置
	 */
	public DynamicModuleCfg getModCfg() {
		return modCfg;
	}

	/**
	 * 返回:模块启动时间
	 * @return 模块启动时间
	 */
	public long getStartTime() {
		return startTime;
	}
}
