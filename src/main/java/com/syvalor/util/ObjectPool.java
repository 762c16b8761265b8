/*
 * Caches objects under arbitrary keys in two maps: one holds SoftReference wrappers that the
 * garbage collector may clear, the other holds objects strongly until they are deleted or
 * clearCache runs. The ByClass and ByClassStr methods build an instance through its no-argument
 * constructor, even a private one, and cache it under the Class or the class name string.
 * getClassMethod caches reflective Method lookups the same way. Methods that touch the maps are
 * synchronized on the pool. The create-on-miss methods also lock ObjectPool.class and re-check, so
 * one object is built per key.
 */
package com.syvalor.util;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 对象缓存池
public final class ObjectPool
{
  // 缓存的Reference类型的JAVA对象
  private Map objsCache;

  // 永久缓存的JAVA对象
  private Map objsForeverCache;

  // SoftReference类型对象缓存大小，默认值1000
  private int objCacheSize=1000;


  public ObjectPool()
  {
    objsCache = new HashMap();

    objsForeverCache = new HashMap();
  }

  public synchronized Object getObject(Object key)
  {
    // Returns null both when the key was never stored and when the collector has already cleared
    // the referent.
    SoftReference sr = (SoftReference) (objsCache.get(key));
    if (sr != null)
    {
      // A cleared reference leaves its entry in the map; only deleteObject or clearCache removes
      // it.
      Object obj = sr.get();
      return obj;
    }
    return null;
  }

  public synchronized Object getForeverObject(Object key)
  {
    Object obj = objsForeverCache.get(key);
    return obj;
  }

  /**
   * 检查Map的大小，如果大小大于objCacheSize 则删除objCacheSize/3
   * 目前无效
   */
  private void checkObjCache()
  {
  }

  public synchronized void putObject(Object key, Object obj)
  {
    // Wrapping in a SoftReference means the next getObject can return null once memory runs short,
    // so callers that need the object must be ready to rebuild it.
    SoftReference sr = new SoftReference(obj);
    objsCache.put(key, sr);

    // 检查缓存大小
    checkObjCache();
  }

  public synchronized void putForeverObject(Object key, Object obj)
  {
    objsForeverCache.put(key, obj);
  }

  public synchronized void deleteObject(Object key)
  {
     objsCache.remove(key);
  }

  public synchronized void deleteForeverObject(Object key)
  {
     objsForeverCache.remove(key);
  }

  /**
   * Uses the declared no-argument constructor, so classes with only private constructors can still
   * be built. setAccessible(true) lifts the access check. Passing null to the varargs calls means
   * no parameters. All four reflective exceptions are rethrown as RuntimeException.
   */
  private Object getObjectByClsInner(Class cls)
  {
      try
      {
        Constructor con = cls.getDeclaredConstructor(null);
        //是否可访问
        if(!con.isAccessible())
           con.setAccessible(true);
        return con.newInstance(null);
      }
      catch (NoSuchMethodException e)
      {
        throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new RuntimeException(e);
      }
      catch (InstantiationException e)
      {
        throw new RuntimeException(e);
      }
      catch (InvocationTargetException e)
      {
        throw new RuntimeException(e);
      }
  }

  public Object getObjectByClass(Class cls)
  {
      // The first read takes only this pool's lock. Creation locks on ObjectPool.class, which all
      // pools share, and checks again so one instance is built per key.
      Object obj=getObject(cls);
      if(obj==null)
      {
         synchronized(ObjectPool.class)
         {
            obj=getObject(cls);
            if(obj ==null)
            {
                obj=getObjectByClsInner(cls);
                putObject(cls, obj);
            }
         }
     }
     return obj;
  }

  /**
   * Same as getObjectByClass but stored strongly, so the instance lives until deleteForeverObject
   * or clearCache.
   */
  public Object getForeverObjectByClass(Class cls)
  {
      Object obj=getForeverObject(cls);
      if(obj==null)
      {
         synchronized(ObjectPool.class)
         {
            obj=getForeverObject(cls);
            if(obj ==null)
            {
                obj=getObjectByClsInner(cls);
                putForeverObject(cls, obj);
            }
          }
      }
      return obj;
  }

  /**
   * Keyed by the name string, not the Class, so this entry is separate from one made by
   * getObjectByClass for the same class. The class comes from the current thread's context class
   * loader.
   */
  public Object getObjectByClassStr(String clsStr)
  {
	Object obj = getObject(clsStr);
	if (obj == null)
	{
	  synchronized(ObjectPool.class)
	  {
	    obj=getObject(clsStr);
        if(obj ==null)
	   {
           
           try
	       {
		   	Class cls = Thread.currentThread().getContextClassLoader().loadClass(clsStr);
			
            obj = getObjectByClsInner(cls);
			putObject(clsStr, obj);
         } catch (ClassNotFoundException e)
         {
             throw new RuntimeException(e);
         }
           
		 }
	  }	   
    }
    return obj;
  }

  /**
   * The key is only the class name, so a class of the same name loaded through another loader
   * returns the instance already cached under that name.
   */
  public Object getObjectByClassStr(String clsStr,ClassLoader clder)
  {
	Object obj = getObject(clsStr);
	if (obj == null)
	{
	  synchronized(ObjectPool.class)
	  {
	    obj=getObject(clsStr);
        if(obj ==null)
	   {
           
           try
	       {

			Class cls = clder.loadClass(clsStr);
            obj = getObjectByClsInner(cls);
			putObject(clsStr, obj);
         	} catch (ClassNotFoundException e)
         {
             throw new RuntimeException(e);
         }
           
		 }
	  }
	   
    }
    return obj;
  }

  /**
   * The strongly held counterpart of getObjectByClassStr, also loading through the context class
   * loader.
   */
  public Object getForeverObjectByClassStr(String clsStr)
  {
	  Object obj = getForeverObject(clsStr);
	  if (obj == null)
	  {
	    synchronized(ObjectPool.class)
	    {
	      obj=getForeverObject(clsStr);
	      if(obj==null)
	      {
	         try
            {
			   Class cls = Thread.currentThread().getContextClassLoader().loadClass(clsStr);
			
			   obj = getObjectByClsInner(cls);
               putForeverObject(clsStr, obj);
         	} catch (ClassNotFoundException e)
      	{
             throw new RuntimeException(e);
      	}
	        
	      }  
        }
    }
  	return obj;
  }

  /**
   * The strongly held counterpart of the loader-taking getObjectByClassStr, with the same
   * name-only key.
   */
  public Object getForeverObjectByClassStr(String clsStr,ClassLoader clder)
  {
	  Object obj = getForeverObject(clsStr);
	  if (obj == null)
	  {
	    synchronized(ObjectPool.class)
	    {
	      obj=getForeverObject(clsStr);
	      if(obj==null)
	      {
	         try
            {
             Class cls = clder.loadClass(clsStr);
             obj = getObjectByClsInner(cls);
             putForeverObject(clsStr, obj);
            } 
            catch (ClassNotFoundException e)
            {
              throw new RuntimeException(e);
            }
	        
          }
          
        }
  	  }
  	return obj;
  }

  public Method getClassMethod(Class cls,String methodName,Class[] clss)
  {
    // The key, e.g. "com.x.Foo:bar[class java.lang.String]", includes the parameter types, so
    // each overload has its own entry.
    String key = cls.getName() + ":" + methodName + Arrays.toString(clss);
    Object obj = getObject(key);
    if (obj == null)
    {
      synchronized (ObjectPool.class)
      {
        obj= getObject(key);
        if (obj == null)
        {
          try
          {
          	obj = cls.getMethod(methodName, clss);
          } catch (NoSuchMethodException e)
          {
          	throw new RuntimeException(e);
          }
          putObject(key, obj);
        }
      }
    }
    return (Method)obj;
  }

  /**
   * The key has no parameter list, e.g. "com.x.Foo:bar", so it never matches an entry from the
   * overload above. The first public method with that name in getMethods order is chosen, whatever
   * its parameters.
   */
  public Method getClassMethod(Class cls, String methodName)
  {
	String key = cls.getName() + ":" + methodName;
	Object obj = getObject(key);
	if (obj == null)
	{
	  synchronized (ObjectPool.class)
	  {
	    obj= getObject(key);
	    if (obj == null)
	    {
	      Method[] meths = cls.getMethods();
	      for (int i = 0; i < meths.length; i++)
	      {
	      	if (meths[i].getName().equals(methodName))
	      	{
	      		obj = meths[i];
	      		break;
	      	}
	      }
	      // If no method matched, obj is still null and a reference to null is stored, so the next
	      // call scans again and still returns null.
	      putObject(key, obj);
	    }
	 
      }
    }
    return (Method)obj;
  }

  /**
   * Empties both maps, so every later get rebuilds its object.
   */
  public synchronized void clearCache()
  {
	objsForeverCache.clear();
	objsCache.clear();
  }

  /**
   * Cleared soft entries are listed with a message in place of a class name.
   */
  public String toString()
  {
    StringBuffer sbf = new StringBuffer();
    sbf.append("ObjectPool缓存的对象有：\n");

    // 软引用对象的缓存
    Iterator itr = objsCache.keySet().iterator();
    while (itr.hasNext())
    {
      Object key = itr.next();
      sbf.append(key.toString()).append("\t");
		
      Object obj = getObject(key);
      if (obj != null)
        sbf.append(obj.getClass().getName()).append(":").append(obj.toString());
      else
        sbf.append("此对象已经被GC回收！");
      sbf.append("\n");
    }

    sbf.append("ObjectPool缓存的永久对象有：\n");
    itr = objsForeverCache.keySet().iterator();
    while (itr.hasNext())
    {
      Object key = itr.next();
      sbf.append(key.toString()).append("\t");
		
      Object obj = getForeverObject(key);
	
        sbf.append(obj.getClass().getName()).append(":").append(obj.toString());
      sbf.append("\n");
    }
    return sbf.toString();
  }

  public int getObjCacheSize()
  {
     return objCacheSize;
  }

  public void setObjCacheSize(int objCacheSize)
  {
     this.objCacheSize=objCacheSize;
  }


}
