/*
 * Defines classes from the bytes that a native method returns for a class name and the public
 * token field, once the static block has loaded the native library. loadClass delegates with
 * resolve off, and getNativeData returns the same bytes directly.
 */
package com.syvalor.util.loader;

/**
 * 通过本地库获取类字节码并定义类的ClassLoader
 */
public class FromDllClassLoader extends ClassLoader
{
	public String token;
	
	static
	{
		System.loadLibrary("coreserv");
	}
	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException 
	{
		byte[] data=loadClassData(name,token);
		if(data!=null&&data.length>=1)
		{
		    return super.defineClass(name, data, 0, data.length);
		}
	    throw new ClassNotFoundException(name);
	}
	
	@Override
    public Class<?> loadClass(String name) throws ClassNotFoundException 
	{
		return super.loadClass(name, false);
	}
	
	private native byte[] loadClassData(String className,String key);
	
	public native String invoke(String methodName,String[] args);
	
	public byte[] getNativeData(String name)
	{
		return loadClassData(name,token);
	}
}
