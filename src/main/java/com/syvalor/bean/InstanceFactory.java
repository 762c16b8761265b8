/*
 * Supplies @AutoInstance field values when the field asks for BY_FACTORY_CLS.
 */
package com.syvalor.bean;

import com.syvalor.bean.annotation.AutoInstance;

public interface InstanceFactory {
	public Object getBean(BeanContainer bc, AutoInstance autoInstance);
}
