/*
 * Caches JNDI naming contexts and looked-up objects per server name, normally through the single
 * instance from getInstance. putServerParam registers an environment table for a server name, and
 * the constructor registers the null name with a null environment for the default InitialContext.
 * getContext builds a Context for a registered name on first use and keeps it. The lookup methods
 * first check that server's map of JNDI name to object, and on a miss they look the name up and
 * store the result. Map reads and writes take the ObjFromJNDIFactory.class monitor; lookups check
 * once, then check again under that lock, and wrap NamingException in RuntimeException.
 */
package com.syvalor.util;

import java.util.HashMap;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

// 通过JNDI获取接口对象,采用单例模式
public final class ObjFromJNDIFactory
{
  /**
   * Volatile so the double-checked creation in getInstance never hands another thread a partly
   * built object.
   */
  private static volatile ObjFromJNDIFactory instance = null;


  /**
   * 通过serverName取得Context
   */
  private HashMap srvCntMap;

  /**
   * 通过serverName取得Hashtable,Hashtable中存放与Context有关的参数
   */
  private HashMap srvCfgMap;

  /**
   * 存放通过jndi查询的对应的接口对象
   * 以serverName为key值
   */
  private HashMap srvPoolMap;


  /**
   * The null-name registration is why the overloads without a server name work with no extra
   * setup.
   */
  public ObjFromJNDIFactory()
  {
      //初始大小
      int initSize=2;
      srvCntMap=new HashMap(initSize);
      srvCfgMap=new HashMap(initSize);
      srvPoolMap=new HashMap(initSize);
      //默认放一个为空，即使用本地主机
      putServerParam(null,null);
  }

  /**
   * The first null test avoids the lock once the instance exists; the second, under the lock,
   * keeps two racing threads from each building one.
   */
  public static ObjFromJNDIFactory getInstance()
  {
    if (instance == null)
    {
      synchronized (ObjFromJNDIFactory.class)
      {
        if (instance == null)
          instance = new ObjFromJNDIFactory();
      }
    }
    return instance;
  }

  //放置服务器参数
  public void putServerParam(String serverName,Hashtable environment)
  {
     // Registering a server name again replaces its environment and starts an empty pool and a new
     // Context, dropping objects already looked up for it.
     synchronized(ObjFromJNDIFactory.class)
     {
       // A null environment is allowed and later means new InitialContext() with no properties.
       srvCfgMap.put(serverName,environment);
       //放置相应的对象池
       srvPoolMap.put(serverName,new HashMap());
       // Drops the cached Context so the next getContext builds one from the new environment.
       srvCntMap.remove(serverName);
     }
  }

  /**
   * containsKey, not a null check, separates a name registered with a null environment from a name
   * never registered; the latter throws. Called only from getContext under the class lock.
   */
  private Context createContext(String serverName)
  {
      Context context=null;
     if(srvCfgMap.containsKey(serverName))
     {
        Hashtable environment= (Hashtable)srvCfgMap.get(serverName);
        try
        {
          if(environment==null)
            context=new InitialContext();
          else
            context=new InitialContext(environment);
        }
        catch (NamingException e)
        {
          throw new RuntimeException(e);
        }
        return context;
     }
     else
     {
        throw new RuntimeException("没有找到" + serverName + "的配置信息");
     }
  }

  /**
   * The unlocked-looking first read still takes the lock briefly; only a miss enters the second
   * block, which re-reads before creating so each server name gets one Context.
   */
  public Context getContext(String serverName)
  {
    Object objTmp;
    synchronized(ObjFromJNDIFactory.class)
    {
      objTmp= srvCntMap.get(serverName);
    }
    if(objTmp==null)
    {
      //同步
      synchronized(ObjFromJNDIFactory.class)
      {
         objTmp= srvCntMap.get(serverName);
         if(objTmp==null)
         {
            objTmp= createContext(serverName);
            srvCntMap.put(serverName,objTmp);
         }

      }
    }
   //无需校验
    return (Context)objTmp;
  }
  
  /**
   * serverName must have been registered by putServerParam, since only then does srvPoolMap hold a
   * pool map for it.
   */
  private Object getObjectFromPool(String serverName, String jndiName) 
  {
      synchronized(ObjFromJNDIFactory.class)
      {
        HashMap objPool=(HashMap)srvPoolMap.get(serverName);
        return objPool.get(jndiName);
      }
  }
  
  /**
   * Takes no lock of its own; every caller in this class calls it inside a block synchronized on
   * ObjFromJNDIFactory.class.
   */
  private void putObjectToPool(String serverName,String jndiName,Object obj)
  {
      HashMap objPool=(HashMap)srvPoolMap.get(serverName);
      objPool.put(jndiName,obj);
  }

  
  /**
   * The whole lookup, narrow and store run under the class lock, so one server's slow lookup holds
   * up lookups for every server.
   */
  public EJBHome lookupHome(String serverName,String jndiName, Class homeInterfaceClass)
  {
	EJBHome homeInterface = (EJBHome) getObjectFromPool(serverName,jndiName);
    if (homeInterface == null)
    {
		synchronized (ObjFromJNDIFactory.class)
		{
			homeInterface= (EJBHome)getObjectFromPool(serverName, jndiName);
	        if (homeInterface == null)
	        {
	        	Context context=getContext(serverName);
				Object obj = null;
				try
				{
					obj = context.lookup(jndiName);
				} catch (NamingException e)
				{
					throw new RuntimeException(e);
				}
				// narrow converts the raw remote reference into the requested home interface type
				// before it is cached and cast.
				homeInterface = (EJBHome) PortableRemoteObject.narrow(obj, homeInterfaceClass);
				putObjectToPool(serverName,jndiName,homeInterface);
			}
        }   
    }
    return homeInterface;
  }

  public EJBHome lookupHome(String jndiName, Class homeInterfaceClass)
  {
    return  lookupHome(null, jndiName, homeInterfaceClass);
  }

 /**
  * Local homes come from the same JVM, so the looked-up object is cast directly with no narrow
  * step.
  */
 public EJBLocalHome lookupLocalHome(String serverName,String jndiName, Class localhomeInterfaceClass)
  {
	EJBLocalHome localhomeInterface = (EJBLocalHome) getObjectFromPool(serverName, jndiName);
    if (localhomeInterface == null)
    {
	  synchronized(ObjFromJNDIFactory.class)
	  {
		  localhomeInterface=(EJBLocalHome)getObjectFromPool(serverName, jndiName);
		  if (localhomeInterface == null)
		  {
		  	Context context=getContext(serverName);
			Object obj = null;
			try
			{
				obj = context.lookup(jndiName);
			} catch (NamingException e)
			{
				throw new RuntimeException(e);
			}
			localhomeInterface = (EJBLocalHome) obj;
			putObjectToPool(serverName, jndiName, localhomeInterface);

		  }  
        
		}
	}
	return localhomeInterface;
  }

  public EJBLocalHome lookupLocalHome(String jndiName, Class localhomeInterfaceClass)
  {
      return lookupLocalHome(null,jndiName,localhomeInterfaceClass);
  }

  /**
   * Same check, lock and re-check pattern as lookupHome, but the raw looked-up object is cached
   * with no cast.
   */
  public Object lookupObject(String serverName, String jndiName)
  {
      Object obj=getObjectFromPool(serverName,jndiName);
      if(obj==null)
      {
         synchronized(ObjFromJNDIFactory.class)
         {
            obj=getObjectFromPool(serverName,jndiName);
            if(obj==null)
            {
               try
               {
                   Context context=getContext(serverName);
                   obj=context.lookup(jndiName);
               }
               catch (NamingException e)
               {
                 throw new RuntimeException(e);
               }
               putObjectToPool(serverName,jndiName,obj);
            }
         }
      }
      return obj;
  }

  public Object lookupObject(String jndiName)
  {
    return lookupObject(null,jndiName);
  }

  /**
   * With forceLookup true the result comes straight from the Context and is not stored in the
   * pool; with false this is the cached lookupObject. getContext runs first in both cases, so an
   * unregistered server name fails before any lookup.
   */
  public Object lookupObject(String serverName, String jndiName,boolean forceLookup)
  {
      Context context=getContext(serverName);
      if(forceLookup)
      {
	       try
	       {
	           return context.lookup(jndiName);
	       }
	       catch (NamingException e)
	       {
	         throw new RuntimeException(e);
	       }
      }
      else
      {
         return lookupObject(serverName,jndiName);
      }
  }
  public Object lookupObject(String jndiName,boolean forceLookup)
  {
    return lookupObject(null,jndiName,forceLookup);
  
  }
  
}
