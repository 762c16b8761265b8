/*
 * Turns a JSON config into dynamic modules: the top-level object maps each module name to that
 * module's settings. buildDynamicModuleSet reads the config through getDynamicModuleCfgFromRes,
 * keeps the parsed configs in cfgArr, and hands a module built from each one to the parent
 * manager. cfgArr then answers name lookups and lets reloadDynamicModule rebuild a module when the
 * parent cannot reload it. A subclass can supply a default resource name by overriding
 * getDynModCfgResName.
 */
package com.syvalor.util.loader;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.processor.UriDynModuleCfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class CfgDynamicModuleMgr extends  DynamicModuleMgr {
	/**
	 * Replaced by each buildDynamicModuleSet call, and null when no config could be read; lookups
	 * then return null and getModuleNames returns an empty array.
	 */
	protected DynamicModuleCfg[] cfgArr;
	
	// 默认是否是父优先
	private boolean  dftParentLoader=true;
	
	public CfgDynamicModuleMgr(AbstractLogger logger) {
		super(logger);
	}

	public CfgDynamicModuleMgr(String cfgResName, AbstractLogger logger) {
		super(logger);
		buildDynamicModuleSet(cfgResName);
	}

	/**
	 * 根据资源文件的配置来构建DSM
	 * @param cfgResName  配置文件的相对relativePath路径，可以是classPath，绝对路径
	 */
	public  void buildDynamicModuleSet(String cfgResName) {
		cfgArr=getDynamicModuleCfgFromRes(cfgResName);
		// An empty JSON object gives a zero-length array, so no module is added.
		if(cfgArr!=null&&cfgArr.length>0) {
			DynamicModule[] dynModArr=new DynamicModule[cfgArr.length];
			for(int i=0;i<cfgArr.length;i++) {
				// Built with false here, while reloadDynamicModule passes true.
				dynModArr[i]=cfgArr[i].makeItAsDynamicModule(logger, false);
			}
			addDynamicModule(dynModArr);
		}
	}

	/**
	 * 将列表转换为字符串数组
	 * @param objList
	 * @return 转换后的字符串数组,列表为空时返回null
	 */
	private String[] toStringArray(List<?> objList) {
		// A missing key and an empty list both come out as null.
		if(objList==null||objList.size()==0) return null;
		String[] strArr=new String[objList.size()];
		for(int i=0;i<strArr.length;i++) strArr[i]=String.valueOf(objList.get(i));
		return strArr;
	}
	
	/**
	 * 获得DSM配置的资源文件
	 * @return DSM配置的资源名
	 */
	protected String getDynModCfgResName() {
		// With this default, a null or empty argument makes getDynamicModuleCfgFromRes return
		// null.
		return "";
	}
	
	/**
	 * 从配置中读出动态模块
	 * @param cfgResName 配置文件的相对relativePath路径，可以是classPath，绝对路径
	 * @return 从配置中编译的动态模块
	 */
	protected  DynamicModuleCfg[] getDynamicModuleCfgFromRes(String cfgResName) {
		if(cfgResName==null||"".equals(cfgResName)) {
			cfgResName=getDynModCfgResName();
			if(cfgResName==null||"".equals(cfgResName)) return null;
		}
		// The name is tried on this class's loader, then on the thread context loader, and last as
		// a file path; the first stream found is used.
		InputStream cfgIs=this.getClass().getClassLoader().
								getResourceAsStream(cfgResName);
		if(cfgIs==null) {
			cfgIs=Thread.currentThread().getContextClassLoader().
										getResourceAsStream(cfgResName);
			if(cfgIs==null) {
				File file=new File(cfgResName);
				if(file.isFile()) {
					try {
						cfgIs=new FileInputStream(file);
					} catch (FileNotFoundException e) {}
				}
				// Reached when the path is not a regular file or opening it failed.
				if(cfgIs==null) {
					String msg="not found module json config resource[";
					msg+=cfgResName+"]";
					if(logger!=null) logger.error(msg);
					else System.err.println(msg);
					return null;
				}
			}
		}
		
		DynamicModuleCfg[] cfgs=null;
		try {
			String cfgJsonStr=StreamUtil.inputStreamToString(cfgIs, null);
			Map<?, ?>  cfgJson;
			try {
				// Parsed JSON that is not an object fails the cast inside this try, so it is
				// logged as not JSON and null is returned.
				cfgJson=(Map<?, ?>)JsonUtil.parseJson(cfgJsonStr);
			}catch(Exception e) {
				String msg="module config is not json format";
				if(logger!=null) logger.error(msg, e);
				else {
					System.err.println(msg);
					e.printStackTrace();
				}
				return null;
			}
			
			// Array slots follow the map's iteration order.
			cfgs=new DynamicModuleCfg[cfgJson.size()];
			int index=0;
			for(Map.Entry<?, ?> cfgEntry:cfgJson.entrySet()) {
				String modName=String.valueOf(cfgEntry.getKey());
				// Each module entry must itself be a JSON object, or the cast throws out of this
				// method after the finally block closes the stream.
				Map<?, ?> modCfg=(Map<?, ?>) cfgEntry.getValue();
				
				Object modCls=modCfg.get("moduleClass");
				String moduleClass=modCls!=null?String.valueOf(modCls):null;
				String[] classPaths=toStringArray((List<?>) modCfg.get("classPaths"));
				
				String[] exportClasses=
						toStringArray((List<?>) modCfg.get("exportClasses"));
				String[] importDynModNames=
						toStringArray((List<?>) modCfg.get("importDynModNames"));
				Object parentFirstObj=modCfg.get("parentFirst");
				boolean parentFirst=parentFirstObj!=null ?
									Boolean.valueOf(String.valueOf(parentFirstObj)) : dftParentLoader;
				Object udClsName=modCfg.get("uriDispatcherClsName");
				String[] uriDispClsArr;
				// A list yields one dispatcher name per element, and a missing key yields a
				// one-element array holding null.
				if(udClsName instanceof List) {
					List<?> uriDispList=(List<?>) udClsName;
					uriDispClsArr=new String[uriDispList.size()];
					uriDispList.toArray(uriDispClsArr);
				}else {
					String uriDispatcherClsName=udClsName!=null?String.valueOf(udClsName):null;
					uriDispClsArr=new String[] {uriDispatcherClsName};
				}
				UriDynModuleCfg udmc=new UriDynModuleCfg(modName, moduleClass, classPaths,
										exportClasses, importDynModNames);
				udmc.setParentFirst(parentFirst);
				udmc.setUriDispatcherClsName(uriDispClsArr);
				List<?> uriDispProps=(List<?>) modCfg.get("uriDispProps");
				// Only the first element is checked for being a map.
				if(uriDispProps!=null&&(uriDispProps.size()>0)
						&&(uriDispProps.get(0) instanceof Map))
					udmc.setUriDispPropList((List<Map<?, ?>>) uriDispProps);
				
				String[] jarResNames=toStringArray((List<?>) modCfg.get("jarResNames"));
				if(jarResNames!=null) udmc.setJarResNames(jarResNames);
				
				Object initScriptObj=modCfg.get("initScript");
				String initScript=initScriptObj!=null ?
						 String.valueOf(initScriptObj) : null;
				udmc.setInitScript(initScript);
				cfgs[index++]=udmc;
			}
		}finally {
			try {
				// Runs on every path after the stream opens, including the early return for input
				// that is not JSON; close errors are ignored.
				cfgIs.close();
			} catch (IOException e) {
			}
		}
		return cfgs;
	}
	
	/**
	 * 获得配置Bean
	 * @param modName 模块名
	 * @return 获得配置Bean
	 */
	public DynamicModuleCfg getDynamicModuleCfg(String modName) {
		DynamicModuleCfg retCfg=null;
		if(cfgArr!=null) {
			for(DynamicModuleCfg modCfg:cfgArr) {
				// Linear scan that returns the first name match; a null modName matches nothing.
				if(modCfg.getModuleName().equals(modName)) {
					retCfg=modCfg;
					break;
				}
			}
		}
		return retCfg;
	}
	
	/**
	 * 获得所有的模块名
	 * @return 当前所有可用的模块名列表
	 */
	public String[] getModuleNames() {
		// Never returns null, which saves callers a null check.
		int len=(cfgArr!=null)?cfgArr.length:0;
		String[] retMods=new String[len];
		if(len>0) {
			int index=0;
			for(DynamicModuleCfg modCfg:cfgArr) {
				retMods[index++]=modCfg.getModuleName();
			}
		}
		return retMods;
	}

	@Override
	public DynamicModule reloadDynamicModule(String modName) {
		DynamicModule newMod=super.reloadDynamicModule(modName);
		// When the parent cannot reload, the module is rebuilt from the stored config; for a name
		// absent from the config null is returned, as the parent does.
		if(newMod==null) {
			DynamicModuleCfg modCfg=getDynamicModuleCfg(modName);
			if(modCfg==null) return null;
			newMod=modCfg.makeItAsDynamicModule(logger,true);
			addDynamicModule(newMod);
		}
		return newMod;
	}

	/**
	 * 返回:默认是否是父优先
	 * @return 默认是否是父优先
	 */
	public boolean isDftParentLoader() {
		return dftParentLoader;
	}

	/**
	 * 设置:默认是否是父优先
	 * @param dftParentLoader 默认是否是父优先
	 */
	public void setDftParentLoader(boolean dftParentLoader) {
		// Only affects configs parsed after this call.
		this.dftParentLoader = dftParentLoader;
	}
}
