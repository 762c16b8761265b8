package com.syvalor.util.obj;

/**
 * Object来自工厂;如果ObjFactory对象中获取的对象继承或者实现了此接口;
 * ObjFactory对象的getObjectByKey方法将返回<br/>getObject方法的返回值;
 * 如果实现此接口的类需要再次实例化，只通过改方法;
 * 此方法可以保留实现此接口类的信息：比如工厂配置的initScript;
 */
public interface FactoryObj {

    /**
     * 需要工厂化的对象
     *
     * @return 对象
     */
    Object getObject();

    /**
     * 配置工厂对象的文件中，此对象的getObject方法返回的业务对象类型
     *
     * @return 业务对象的类型
     */
    Class<?> getObjectType();
}
