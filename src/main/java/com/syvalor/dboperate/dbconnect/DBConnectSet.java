/*
 * Holds the settings of one connection source: identity, driver class, URL, credentials, the
 * ConnectionCfg built from them, and the limits DBConnectPool reads directly (capSize,
 * waitConnTime, keepTimeMin, maxTimeMin). chkAndLoadJdbcDriver instantiates the driver once and
 * must run before the pool connects through driver; deregisterJdbcDriver later removes drivers of
 * the same class from DriverManager.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.util.log.AbstractLogger;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 数据库连接对象设置信息类
 * 
 * 
 */
public class DBConnectSet
{
	String ID;// 数据库ID名字,一个数据库连接对象自己的标识
	String clsName;// 具体数据库Driver类名称
	private volatile boolean isLoadJdbcDriver; // 是否验证注册:防止重复注册
	String url;// 数据库连接URL
	String user;// 用户名
	String pwd;
	Properties properties;// 给驱动程序给的连接属性.user,pwd
	Driver driver;
	ConnectionCfg connCfg;

	private int keepTimeMin = 2;
	public int getKeepTimeMin() {
		return keepTimeMin;
	}

	public void setKeepTimeMin(int keepTimeMin) {
		this.keepTimeMin = keepTimeMin;
	}

	int maxTimeMin = 10;
	/**
	 * Upper bound on the pool's connection count; getConnection creates a connection only while
	 * the count is below it.
	 */
	int capSize = 100;
	/**
	 * Used with TimeUnit.MILLISECONDS in getConnection's blocking poll once capSize is reached.
	 */
	long waitConnTime = 10 * 1000;// 从连接池中获取连接时,连接池达到上限,等待时间,默认10000毫秒

	public DBConnectSet(String ID, String clsName, String url, String user, String pwd, String schema, String product)
	{
		this.ID = ID;
		this.clsName = clsName;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		this.connCfg = new ConnectionCfg();
		connCfg.setDBID(ID);
		connCfg.setDftSchema(schema);
		connCfg.setDbProduct(product);
		// Reset-on-close is set unless "EXCEL" ends with product, so the product "EXCEL" itself
		// leaves it unset.
		if (!"EXCEL".endsWith(product)){
			connCfg.setResetConnWhenClose(true);
		}
		properties = new Properties(); //避免后续重复生成属性对象
		// "user" and "password" are the standard JDBC property keys handed to Driver.connect; null
		// values are skipped because Properties rejects null.
		if (user != null) properties.put("user", user);
		if (pwd != null) properties.put("password", pwd);
	}

	public String toString()
	{
		StringBuilder sbf = new StringBuilder();
		sbf.append("DBID:").append(ID);
		sbf.append("\tclassName:").append(clsName);
		sbf.append("\tisLoadJdbcDriver:").append(isLoadJdbcDriver);
		sbf.append("\turl:").append(url);
		sbf.append("\tuser:").append(user);
		sbf.append("\tdftSchema:").append(connCfg.getDftSchema());
		sbf.append("\tkeepTimeMin:").append(keepTimeMin);
		sbf.append("\tmaxTimeMin").append(maxTimeMin);
		sbf.append("\tcapSize:").append(capSize);
		sbf.append(";waitConnTime:").append(waitConnTime);
		return sbf.toString();
	}

	/**
	 * 加载数据库Jdbc驱动程序
	 * @param clslder 用来 加载数据库驱动的 类加载器
	 */
	void chkAndLoadJdbcDriver(ClassLoader clslder)
	{
		// The volatile flag lets the unlocked first check see a finished load; if loading throws,
		// the flag stays false and the next call retries.
		if (!isLoadJdbcDriver)
		{ // 双重检测,防止高并发线程重复加载数据库驱动
			synchronized (this)
			{
				if (!isLoadJdbcDriver)
				{
					try
					{
						// A null loader falls back to the current thread's context class loader.
						if(clslder == null){
							clslder = Thread.currentThread().getContextClassLoader();
						}
						Class<?> cls = Class.forName(clsName, true, clslder); // 获得类类型对象
						// The Driver is kept as an instance and used directly by DBConnectPool
						// rather than looked up through DriverManager.
						driver = (Driver) cls.newInstance(); // 实例化对象
					} catch (ClassNotFoundException e)
					{
						throw new DBException(e);
					} catch (InstantiationException e)
					{
						throw new DBException(e);
					} catch (IllegalAccessException e)
					{
						throw new DBException(e);
					}
					isLoadJdbcDriver = true;
				}
			}
		}
	}

	/**
	 * 删除Jdbc注册的驱动程序
	 */
	void deregisterJdbcDriver(AbstractLogger logger)
	{
		if (isLoadJdbcDriver)
		{
			try
			{
				Enumeration<Driver> drivers = DriverManager.getDrivers();
				while (drivers.hasMoreElements())
				{
					Driver d = drivers.nextElement();
					// Matches by exact class, so every registered instance of the loaded driver's
					// class is removed, including ones registered by other code.
					if (d.getClass() == driver.getClass())
					{
						DriverManager.deregisterDriver(d);
					}
				}
			} catch (SQLException e)
			{
				if (logger != null)
				{
					logger.error(new StringBuilder().append("deregisterDriver(").append(ID).append(");").append(e.toString()).toString());
				}
			}
		}
	}

	public ConnectionCfg getConnCfg()
	{
		return connCfg;
	}

}
