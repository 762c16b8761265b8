package com.syvalor.bean.sample;

import com.syvalor.bean.InstanceBy;
import com.syvalor.bean.annotation.AutoInstance;
import com.syvalor.bean.annotation.BeanInfo;

@BeanInfo
public class Client {
	@AutoInstance
	Greeter greeter;
	@AutoInstance(instanceBy = InstanceBy.BY_NAME, beanName = "counter")
	Counter counter;
	@AutoInstance(instanceBy = InstanceBy.BY_TYPE, typeClass = Greeter.class)
	Object greeterByType;
}
