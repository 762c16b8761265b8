package com.syvalor.bean.sample;

public interface Greeter {
	String greet(String name);
}
