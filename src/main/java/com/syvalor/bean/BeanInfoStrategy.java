package com.syvalor.bean;

/**
 * 在某些情况下，由于配置文件中需要配置的bean太多，尝试对某些符命名规则bean采用预包扫描，把可能不需要的类也加载到容器中
 * 这里提出一种配置，让bean可以自己控制是否需要被container管理
 *
 */
public interface BeanInfoStrategy {
	
	/**
	 * 根据cls能否被该container接管,为了方便切换管理，以普通class的形式实现!
	 * @param cls
	 * @return
	 */
	public boolean needManage(Class<?> cls);
}
