/*
 * Selects how setAutoInstField resolves the value of an @AutoInstance field.
 */
package com.syvalor.bean;

/**
 * 实例化bean时，可按名字、类型等方式从容器中取bean
 *
 */
public enum InstanceBy {
	BY_NAME,
	BY_TYPE,
	BY_ASSIGN_TYPE,//按指定的类型或接口取配置中的唯的一bean
	BY_EXPCALC_NAME,//对beanName表达式再次计算到新的beanName
	BY_FACTORY_CLS,//由实例工厂示例具体采用何种方式
}
