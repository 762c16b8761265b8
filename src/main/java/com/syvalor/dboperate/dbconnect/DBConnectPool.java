/*
 * Pools JDBC connections for one database described by a DBConnectSet, handing clients
 * DBConnection proxies whose close() comes back here through closeConnection. Every live
 * connection is tracked in allConnMap keyed by its proxy, with poolSize counting them, while
 * freeConnQueue holds only entries returned for reuse. getConnection first reuses a queued entry,
 * then creates one while poolSize is below capSize, and otherwise waits up to waitConnTime for a
 * return. freeConnection is the periodic idle check that destroys entries whose chkAndCloseIt
 * reports expiry, and forceFreeAll closes what it can and flags busy entries with nextClose so
 * they are destroyed once returned.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.dboperate.DBException;
import com.syvalor.util.log.AbstractLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据库连接池对象.管理一个数据库连接池
 * 
 * 
 */
public class DBConnectPool
{
	final DBConnectSet dbSet;
	final DBConnectFactory factory;
	/**
	 * Counts consecutive idle checks that found the pool empty; e.g. three empty checks in a row
	 * leave 3, and any check that sees a connection resets it to 0.
	 */
	volatile int allConIsNullCnt = 0; // 空闲检测时,为0的次数
	private AtomicInteger poolSize = new AtomicInteger(); // 连接池中的连接总数
	// 空闲连接队列.这里存放是DBConnectInfor,不是Connection的子类对象
	private LinkedBlockingQueue<DBConnectInfor> freeConnQueue = new LinkedBlockingQueue<DBConnectInfor>();
	// <客户连接对象,连接信息>
	private ConcurrentHashMap<Connection, DBConnectInfor> allConnMap = new ConcurrentHashMap<Connection, DBConnectInfor>();

	DBConnectPool(final DBConnectSet dbSet, final DBConnectFactory factory)
	{
		this.dbSet = dbSet;
		this.factory = factory;
	}

	/**
	 * 创建一个数据库连接
	 * @return 数据库连接是Connection的代理对象,返回给客户,客户调用其close()方法,是将其返回到连接池中
	 */
	private Connection createConnection()
	{
		Connection origConn = null;
		try
		{
			// Connects through the Driver instance held by DBConnectSet rather than DriverManager,
			// so driver must already be set, as chkAndLoadJdbcDriver does.
			origConn = dbSet.driver.connect(dbSet.url, dbSet.properties); //获得实际数据库连接
		} catch (SQLException e)
		{
			throw new DBException(e);
		}

		//生成连接代理对象.所有关闭都由该代理对象控制,不将实际的数据库连接暴露给客户端
		DBConnection proxyConn = new DBConnection(origConn, dbSet.ID, factory);
		DBConnectInfor dbi = new DBConnectInfor(origConn, proxyConn);
		// The entry is tracked and counted before tryGetIt, so if the handover fails and
		// DBException is thrown, the connection still stays in allConnMap and poolSize.
		allConnMap.put(dbi.proxyConn, dbi);// 在连接池中加入
		poolSize.incrementAndGet();
		if (dbi.tryGetIt())
		{
			AbstractLogger logger = dbSet.connCfg.getSqlLogger();
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
			{
				logger.info(new StringBuilder("DBID:").append(dbSet.ID).append(";create dbconnection:").append(dbi)
						.append(";and to client;now pool size:").append(poolSize.get()).toString());
			}
			return dbi.proxyConn;
		}
		throw new DBException("create connection ok,but can't take it to client");
	}

	/**
	 * 从连接池中删除一个连接,并关闭此连接
	 * 
	 * @param connInfo
	 */
	private void destroyConnection(DBConnectInfor connInfo)
	{
		AbstractLogger logger = dbSet.connCfg.getSqlLogger();
		// Only an entry whose tryCloseIt succeeds is removed and closed; otherwise it stays
		// tracked and only a warning is logged.
		if (connInfo.tryCloseIt())
		{
			// Removal and decrement come before the physical close, so a failing close still
			// shrinks the pool, and the error is logged before DBException is thrown.
			allConnMap.remove(connInfo.proxyConn);
			poolSize.decrementAndGet();
			try
			{
				connInfo.origConn.close();
			} catch (SQLException e)
			{
				if (logger != null)
				{
					logger.error(new StringBuilder().append("close origConnection(").append(connInfo.origConn.hashCode())
							.append(") error:").toString(), e);
				}
				throw new DBException(e);
			}
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
			{
				logger.info(new StringBuilder().append("DBID:").append(dbSet.ID).append(";free dbconnection:").append(
						connInfo).append(";now pool size:").append(poolSize.get()).toString());
			}
		} else
		{
			if (logger != null)
			{
				logger.warn(new StringBuilder().append("DBID:").append(dbSet.ID).append(";free dbconnection:").append(
						connInfo).append("; but it is in use!").toString());
			}
		}
	}

	/**
	 * 获得客户数据库连接
	 * 
	 * @return
	 */
	public Connection getConnection()
	{
		AbstractLogger logger = dbSet.connCfg.getSqlLogger();
		// Non-blocking poll; an entry that fails tryGetIt is not put back in the queue, and the
		// call falls through to creating or waiting.
		DBConnectInfor connInfo = freeConnQueue.poll();
		// 从连接池中找空闲连接
		if (connInfo != null && connInfo.tryGetIt())
		{
			if (logger != null)
			{
				logger.debug(new StringBuilder().append("DBID:").append(dbSet.ID).append(";dbconnection:")
						.append(connInfo).append(" to client").toString());
			}
			return connInfo.proxyConn;
		}

		//先试图生成新的连接
		if (poolSize.get() < dbSet.capSize)
		{
			return createConnection();
		} else
		{
			// 当前连接池连接达到上限,等一会,看是否足够的时间能够获得连接
			try
			{
				if (logger != null)
				{
					logger.info("wait to get a dbconnection");
				}
				connInfo = freeConnQueue.poll(dbSet.waitConnTime, TimeUnit.MILLISECONDS);
				if (connInfo != null && connInfo.tryGetIt())
				{
					if (logger != null)
					{
						logger.info(new StringBuilder().append("wait to get a dbconnection:").append(connInfo).append(
								" ").append("success").toString());
					}
					return connInfo.proxyConn;
				} else
				{
					throw new DBException("can't get a connection!because pool is max!");
				}
			} catch (InterruptedException e)
			{
				throw new DBException("wait connection is interrupted!", e);
			}
		}
	}

	/**
	 * 关闭连接
	 * 
	 * @param conn 要关闭的连接
	 * @param forceOrig 是否强制关闭原始连接
	 * @return
	 */
	public boolean closeConnection(final Connection conn, boolean forceOrig)
	{
		// Lookup is by the proxy object handed out by createConnection; a raw driver Connection is
		// never a key, so passing one throws DBException.
		DBConnectInfor connInfo = allConnMap.get(conn);
		if (connInfo == null)
		{
			throw new DBException(new StringBuilder().append("not found connection[").append(conn).append("] in pool!")
					.toString());
		}

		// The physical connection is closed when the factory is stopping, the caller forces it, or
		// forceFreeAll earlier flagged this entry as busy.
		boolean closeOrig = factory.stop || forceOrig || connInfo.nextClose;
		// 尝试将连接归还到空闲池中
		if (connInfo.tryBackIt() && !closeOrig)
		{
			freeConnQueue.add(connInfo);
		}

		// 判断是否需要强制关闭原始连接
		if (closeOrig)
		{
			destroyConnection(connInfo);
		}
		// Returns true whenever no exception was thrown.
		return true;
	}

	/**
	 * 空闲检测
	 */
	void freeConnection()
	{
		// ConcurrentHashMap iterators are weakly consistent, so destroyConnection can remove
		// entries during this loop without ConcurrentModificationException.
		Iterator<DBConnectInfor> dbiItr = allConnMap.values().iterator();
		DBConnectInfor dbi;
		int cnt = 0;//统计数据库连接不为空的次数
		while (dbiItr.hasNext())
		{
			// cnt counts every entry seen, including ones destroyed in this pass, so a pool
			// emptied by this check is only counted as empty on the next check.
			cnt++;
			dbi = dbiItr.next();
			// 连接对象未使用,终止时间已到( 保持连接,未使用时间超过设定值,使用时间超过设定值
			if (dbi.chkAndCloseIt(dbSet.getKeepTimeMin(), dbSet.maxTimeMin))
			{
				destroyConnection(dbi);
			}
		}
		if (cnt == 0)
		{ // 连接池中连接数据为0
			allConIsNullCnt++;
		} else
		{
			allConIsNullCnt = 0;
		}
	}

	/**
	 * 强制释放本连接池所有连接
	 */
	void forceFreeAll()
	{
		AbstractLogger logger = dbSet.connCfg.getSqlLogger();
		if (logger != null)
		{
			logger.info(new StringBuilder().append("DBID:").append(dbSet.ID).append(";pool forceFree!").toString());
		}
		Iterator<DBConnectInfor> dbiItr = allConnMap.values().iterator();
		DBConnectInfor dbi;
		while (dbiItr.hasNext())
		{
			dbi = dbiItr.next();
			// Busy entries are not closed here; setting nextClose makes closeConnection destroy
			// them when the client closes its proxy.
			if (dbi.tryCloseIt())
			{
				destroyConnection(dbi);
			} else
			{
				if (logger != null)
				{
					logger.info(new StringBuilder().append("DBID:").append(dbSet.ID).append(";dbconnection:").append(
							dbi).append(" is in use,not free!").toString());
				}
				dbi.nextClose = true;//设定其下次关闭
			}
		}
	}
}
