/*
 * Keeps one cache element per key, wrapping the object with its put time, last read time, read
 * count and a removal strategy that decides when it expires. Reads go through getObject, which
 * asks the element's strategy whether it has expired; if so, it removes the element conditionally
 * and returns null. The factory overload fills misses while holding the pool's monitor. Every
 * constructor schedules a task on the shared BackgroundTaskMgr that walks the map once a minute
 * and removes elements their strategy allows. An atomic counter tracks entries against an optional
 * maximum, and dispose unschedules the task by rebuilding the name that getTaskName produces.
 */
package com.syvalor.util.obj;

import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <pre>
 * 对象缓存池，简单的存取实现，同时由定时任务维护（收缩）。
 * 每个key下只缓存一个对象。
 * </pre>
 * 
 */
public final class ObjectPool {

	/**
	 * Factory used by getObject(key, objectInst) on a miss; subclasses supply instance() and may
	 * override getShrink, which otherwise returns the pool default of 120 idle seconds.
	 */
	public abstract static class ObjectInstAndShrink implements
			ObjectInstance {
		public abstract Object instance();

		public ShrinkStrategy getShrink() {
			return dftShrink;
		}

	}

	// ------------------ 缓存收缩策略start;可以自己实现更灵活点的，目前有LRU,最大寿命,软引用,永久------------------------
	public abstract static class ShrinkStrategy {

		/**
		 * 判断当前时间是否可以从缓存移除,比如超过最大空闲时间
		 */
		public abstract boolean canRemoveFromCache(long now,
				CacheObjElement objElement, AbstractLogger logger);
	}

	/**
	 * <pre>
	 * LRU基础上，最多维持多少秒的时间缓存。
	 * 即使一直访问，超过最大寿命也会被移除
	 * </pre>
	 */
	public static class MaxLifeShrink extends LRUShrink {
		/**
		 * Held in milliseconds; -1 turns the lifetime check off.
		 */
		private long maxLifeMilliSec = -1;

		/**
		 * 
		 * @param idelSec
		 *            多少秒空闲
		 * @param maxLifeSec
		 *            从放入缓存开始计算的最大存活秒数
		 */
		public MaxLifeShrink(long idelSec, long maxLifeSec) {
			super(idelSec);
			// -1 passes through unchanged so it stays the sentinel; maxLifeSec 30 becomes 30000.
			this.maxLifeMilliSec = maxLifeSec == -1 ? -1 : maxLifeSec * 1000;
		}

		public boolean canRemoveFromCache(long nowTime,
				CacheObjElement objElement, AbstractLogger logger) {
			// 先使用LRUShink判断
			boolean superRst = super.canRemoveFromCache(nowTime, objElement,
					logger);
			// Idle expiry is checked first, so the element goes when either limit is passed.
			// Example: idle 60s, life 300s, put at t=0 and read every 10s: idle never exceeds
			// 60000, but at t=301000 life 301000 > 300000 returns true.
			if (superRst) {
				return superRst;
			} else {
				// 判断最大存活寿命
				long life = nowTime - objElement.putTime;
				// Strictly greater, so a life exactly equal to the limit is kept one more check.
				if (maxLifeMilliSec != -1 && life > maxLifeMilliSec) {
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
						// 超过最大寿命，删除
						logger.info("Exceeded maxLifeSeconds:"
								+ objElement.key + ";putTime:"
								+ objElement.putTime + ";now:" + nowTime
								+ ";life:" + life + ";allowMaxLife:"
								+ maxLifeMilliSec);
					}
					return true;
				} else {
					return false;
				}
			}

		}

	}

	/**
	 * <pre>
	 * 最近最久未使用，默认策略;多少秒空闲就对缓存做收缩
	 * </pre>
	 */
	public static class LRUShrink extends ShrinkStrategy {
		/**
		 * Milliseconds; -1 means the element never expires for idleness.
		 */
		private long idelMilliSec = -1;

		public LRUShrink(long idelSec) {
			super();
			this.idelMilliSec = idelSec == -1 ? -1 : idelSec * 1000;
		}

		public boolean canRemoveFromCache(long nowTime,
				CacheObjElement objElement, AbstractLogger logger) {

			// Measured from lastGetTime, which starts equal to putTime and is refreshed on each
			// successful read, so an unread element ages from its put time.
			long idel = nowTime - objElement.lastGetTime;
			if (idelMilliSec != -1 && idel > idelMilliSec) {
				// 如果当前时间和对象最后访问时间的差值(即空闲时间)大于允许空闲时间，则回收
				if (logger != null
						&& logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
					logger.info("Exceeded maxIdleTime:" + objElement.key
							+ ";lastAccessTime:" + objElement.lastGetTime
							+ ";now:" + nowTime + ";idel:" + idel
							+ ";allowMaxIdel:" + idelMilliSec);
				}
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * <pre>
	 * 软引用策略:对象被jvm回收后才从缓存中移除。
	 * </pre>
	 */
	public final static class SoftRefShrink extends ShrinkStrategy {
		// 不允许手动实例化
		private SoftRefShrink() {
		}

		public final static SoftRefShrink INSTANCE = new SoftRefShrink();

		/**
		 * 对象需要是一个SoftReference的封装
		 */
		public boolean canRemoveFromCache(long nowTime,
				CacheObjElement objElement, AbstractLogger logger) {
			// The element constructor pairs SoftRefShrink.INSTANCE with a SoftReference value, so
			// elements built by the pool take this branch.
			if (objElement.cacheObj instanceof SoftReference) {
				SoftReference<?> sr = (SoftReference<?>) objElement.cacheObj;
				// A cleared reference means the garbage collector reclaimed the object; the shrink
				// task or the read path then removes the element.
				if (sr.get() == null) {
					if (logger != null
							&& logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
						logger.info("SoftRef CacheObj removed:"
								+ objElement.key);
					}
					// 这里不remove，由调用方移除
					return true;
				} else {
					return false;
				}
			} else {
				throw new RuntimeException(
						"SoftRefShink cacheObj must be SoftReference but:"
								+ objElement.cacheObj.getClass());
			}
		}

	}

	/**
	 * 永久
	 */
	public final static class ForeverShrink extends ShrinkStrategy {
		private ForeverShrink() {
		}

		public final static ForeverShrink INSTANCE = new ForeverShrink();

		/**
		 * Such elements leave only through removeObject, clearCache, dispose or a put that
		 * replaces the key.
		 */
		public boolean canRemoveFromCache(long nowTime,
				CacheObjElement objElement, AbstractLogger logger) {
			return false;
		}
	}

	// ------------------ 缓存收缩策略end------------------------

	/**
	 * 遍历缓存元素时的回调
	 */
	public interface ForEachCacheElement {
		/**
		 * Called by iterateCache with each value seen by the map's weakly consistent iterator.
		 */
		public void forEach(CacheObjElement obj);
	}

	/**
	 * 根据key在缓存中定位，获取对应key下的对象
	 * 
	 * @param key
	 * @return 对象，不存在或已失效时为null
	 */
	public Object getObject(Object key) {
		CacheObjElement objElement = objsCache.get(key);
		if (objElement != null) {
			// An expired element is removed inside this call and null returned, so reads also
			// shrink the pool between task runs.
			return objElement.getObjectAndSetAccessInfo(this);
		} else {
			return null;
		}

	}

	/**
	 * <pre>
	 * 根据key在缓存中定位，获取对应key下的对象,如果没有就调用ObjectInst.instance生成并放入pool中。
	 * </pre>
	 * 
	 * @param key
	 *            cache的key
	 * @param objectInst
	 *            在对象不存在的时候调用ObjectInst.instance生成，并按其收缩策略put绑定至key
	 * @return
	 */
	public Object getObject(Object key, ObjectInstAndShrink objectInst) {
		Object obj = getObject(key);
		if (obj == null) {
			// Double-checked: the first lookup takes no lock, and the second, under the pool's
			// monitor, keeps two threads that miss the same key from both calling instance().
			// Misses on different keys also wait on this lock, and instance() runs while holding
			// it.
			synchronized (this) {
				obj = getObject(key);
				if (obj == null) {
					// 如果相关实例没有在cache中，则应该初次生成并put绑定至key
					obj = objectInst.instance();
					ShrinkStrategy shinkObj = objectInst.getShrink();
					// putObject rejects a null result with IllegalArgumentException, so instance()
					// must return an object.
					this.putObject(key, obj, shinkObj);
				}
			}
		}
		return obj;

	}

	public Object getObjectByClass(final Class<?> cls) {
		// The Class itself is the key, so this pool holds one shared instance per class, kept
		// under the default 120-second idle strategy.
		return getObject(cls, new ObjectInstAndShrink() {

			public Object instance() {
				Constructor<?> con = null;
				try {
					try {
						// 有公共构造函数
						con = cls.getConstructor();
					} catch (NoSuchMethodException e) {
						// 无公共构造函数
						con = cls.getDeclaredConstructor();
					}
					CommonUtil.chkAndSetFieldAccess(con);
					return con.newInstance();
				} catch (Exception e) {
					// Runtime exceptions are rethrown as they are; checked ones such as
					// InvocationTargetException are wrapped.
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					} else {
						throw new RuntimeException(e);
					}
				}
			}
		});
	}

	public Object getObjectByClassName(String className) {
		// If the thread has no context loader, loadClass on null throws NullPointerException,
		// which is rethrown.
		ClassLoader clder = Thread.currentThread().getContextClassLoader();
		return getObjectByClassName(className, clder);
	}

	public Object getObjectByClassName(final String className, ClassLoader clder) {
		try {
			Class<?> cls = clder.loadClass(className);
			return getObjectByClass(cls);
		} catch (Exception e) {
			// ClassNotFoundException is wrapped in a RuntimeException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 根据key在缓存中定位，获取对应key下的cache element对象 <font color='red'>!该方法一般调用者不用</font>
	 * 
	 * @param key
	 * @return
	 */
	public CacheObjElement getCacheObjElement(Object key) {
		// Returns the raw element with no expiry check and no update to its access data.
		return objsCache.get(key);
	}

	/**
	 * 把对象obj以软引用形式缓存到key下
	 * 
	 * @param key
	 *            缓存的key
	 * @param obj
	 *            对象，不可为空
	 */
	public void putSoftRefObject(Object key, Object obj) {
		// The value is wrapped in a SoftReference by putObject, not here.
		putObject(key, obj, SoftRefShrink.INSTANCE);
	}

	/**
	 * <pre>
	 * 把对象obj缓存到key下（默认为LRUShink）
	 * </pre>
	 * 
	 * @param key
	 * @param obj
	 */
	public void putObject(Object key, Object obj) {
		putObject(key, obj, dftShrink);
	}

	/**
	 * -1 disables idle expiry; a new strategy object is created for each call.
	 */
	public void putObject(Object key, Object obj, long idelSecs) {
		LRUShrink lruShink = new LRUShrink(idelSecs);
		putObject(key, obj, lruShink);
	}

	/**
	 * 检查是否可以缓存对象,如果obj为空不能缓存；obj为SoftReference也不可以缓存
	 * 
	 * @param obj
	 */
	private void chkCanCacheObj(Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException("缓存不能为空！");
		}
		// Callers pass the plain object; putObject does the wrapping for SoftRefShrink, and the
		// element constructor rejects a SoftReference under any other strategy.
		if (obj instanceof SoftReference) {
			throw new IllegalArgumentException("缓存不能为SoftReference！");
		}
	}

	/**
	 * <pre>
	 * 当cache数量超过上限时调用,默认实现抛出异常。
	 * </pre>
	 * 
	 * @param cacheObj
	 *            将要放入的缓存元素
	 */
	protected void onExceedMax(CacheObjElement cacheObj) {
		// Throwing aborts putObject before the map changes; an override that returns normally lets
		// the put go past the limit.
		throw new RuntimeException("exceed cache max[" + cacheMaxCnt
				+ "];chache:[" + cacheObj + "]");
	}

	/**
	 * <pre>
	 * 把对象obj缓存到key下。
	 * 
	 * 注意：相同缓存的key值下第二次put，不会抛出异常，而是替换原有对象。
	 * </pre>
	 * 
	 * @param key
	 *            缓存的key
	 * @param obj
	 *            对象，不可为空
	 * @param shinkObj
	 *            收缩策略
	 */
	public void putObject(Object key, Object obj, ShrinkStrategy shinkObj) {
		chkCanCacheObj(obj);
		CacheObjElement objElement = null;
		// Compared by identity with the singleton, which alone triggers wrapping.
		if (shinkObj != SoftRefShrink.INSTANCE) {
			objElement = new CacheObjElement(key, obj, shinkObj);
		} else {
			SoftReference<?> sr = new SoftReference<Object>(obj);
			objElement = new CacheObjElement(key, sr, shinkObj);
		}

		// The count includes the key being put, so replacing an existing key at the limit still
		// calls onExceedMax. Example: max 2 with 2 entries, re-put of an existing key gives 2 >=
		// 2.
		if (cacheMaxCnt > 0 && cacheCnt.intValue() >= cacheMaxCnt) {
			onExceedMax(objElement);
		}

		CacheObjElement preObjEle = null;
		// 可重复put
		preObjEle = objsCache.put(key, objElement);

		// 如果不存在老的，那么现在就是多了一个cacheObj
		if (preObjEle == null) {
			// The counter grows only when a new key is added.
			cacheCnt.incrementAndGet();
		}

	}

	/**
	 * 把对象obj以永久形式缓存到key下
	 * 
	 * @param key
	 *            缓存的key
	 * @param obj
	 *            对象，不可为空
	 */
	public void putForeverObject(Object key, Object obj) {
		putObject(key, obj, ForeverShrink.INSTANCE);
	}

	/**
	 * 根据对象key，清除对应的缓存值
	 * 
	 * @param key
	 * @return 被移除的对象，不存在时为null
	 */
	public Object removeObject(Object key) {
		// A null expected element makes the removal unconditional.
		return removeElement(key, null);
	}

	/**
	 * expected不为null时，仅当key下仍是expected时才移除
	 */
	private Object removeElement(Object key, CacheObjElement expected) {
		CacheObjElement objElement = null;
		if (expected == null) {
			objElement = objsCache.remove(key);
		} else if (objsCache.remove(key, expected)) {
			objElement = expected;
		}
		if (objElement != null) {
			cacheCnt.decrementAndGet();

			// 清空SoftReference
			Object cacheObj = objElement.onlyGetObject();
			if (objElement.cacheObj instanceof SoftReference) {
				((SoftReference<?>) objElement.cacheObj).clear();
			}
			// fire object remove event
			if (cacheObj instanceof PoolEvent) {
				((PoolEvent) cacheObj).onRemove();
			}
			// For a soft-ref element already collected this is null even though an entry was
			// removed.
			return cacheObj;
		}
		return null;

	}

	/**
	 * 得到对象缓存池的一个浅拷贝副本
	 * 
	 * @return
	 */
	public Map<Object, CacheObjElement> cloneCache() {
		// The map is copied but the elements are shared with the pool.
		Map<Object, CacheObjElement> map = new HashMap<Object, CacheObjElement>(
				objsCache);
		return map;

	}

	/**
	 * <pre>
	 * 遍历缓存中的对象，回调forEach
	 * </pre>
	 * 
	 * @param forEach
	 */
	public void iterateCache(ForEachCacheElement forEach) {
		for (Iterator<CacheObjElement> cacheItr = objsCache.values()
				.iterator(); cacheItr.hasNext();) {
			CacheObjElement cacheObj = cacheItr.next();
			forEach.forEach(cacheObj);
		}

	}

	/**
	 * 清空缓存
	 */
	public synchronized void clearCache() {
		// Neither onRemove nor SoftReference.clear is called here, and the monitor only excludes
		// the factory load in getObject.
		objsCache.clear();
		cacheCnt.set(0);
	}

	public String toString() {
		StringBuffer sbf = new StringBuffer();
		sbf.append("ObjectPool[name:").append(name).append(";cacheMaxCnt:")
				.append(cacheMaxCnt).append(",cacheCnt:")
				.append(cacheCnt.intValue()).append(",removeCnt:")
				.append(removeCnt).append("] cache object list:");
		Iterator<Object> itr = ((AbstractMap<Object, CacheObjElement>) objsCache)
				.keySet().iterator();
		int index = 1;
		while (itr.hasNext()) {
			Object key = itr.next();
			sbf.append("\r\n");
			sbf.append(index++).append(".[").append(key).append("]->");
			// getObject applies expiry and refreshes access data, so printing the pool can remove
			// expired entries and touch lastGetTime of the rest.
			Object obj = getObject(key);
			sbf.append("[").append(obj == null ? null : obj.getClass())
					.append("]:").append(obj);
		}
		return sbf.toString();
	}

	/**
	 * 默认收缩策略：空闲120秒回收
	 */
	private static ShrinkStrategy dftShrink = new LRUShrink(2L * 60L);
	// 实际缓存池对象个数(注意，为大致准确值)
	private AtomicInteger cacheCnt = new AtomicInteger();
	// 最多可缓存的对象个数，<=0时不限制
	private int cacheMaxCnt = 0;
	// 收缩任务清除对象的次数
	private volatile int removeCnt = 0;

	private final ConcurrentHashMap<Object, CacheObjElement> objsCache;
	private final String name;

	/**
	 * Starts from tryGetLog4jLogger and may be null; each use in this class checks for null first.
	 */
	private AbstractLogger logger;

	static int DEFAULT_INITIAL_CAPACITY = 1024;

	/**
	 * Created at class initialization, so loading ObjectPool schedules this pool's shrink task.
	 */
	private static ObjectPool dftInstance = new ObjectPool("dftObjPool");

	public static ObjectPool getDefaultInstance() {
		return dftInstance;
	}

	public ObjectPool(String name, int initialCapacity) {
		super();
		if (name == null) {
			// A null name is replaced by one built from the current time in milliseconds.
			name = "ObjPool_" + System.currentTimeMillis();
		}
		this.name = name;
		objsCache = new ConcurrentHashMap<Object, CacheObjElement>(
				initialCapacity);
		logger = AbstractLogger.tryGetLog4jLogger();

		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		// The task name includes the identity hash, so pools with the same name get separate
		// tasks; the manager is started if it is stopped.
		taskMgr.scheduleTask(new ShrinkTask());
		if (taskMgr.isStop()) {
			taskMgr.start();
		}

	}

	/**
	 * 对象缓存，映射一个key至一个对象
	 * 
	 * @param name
	 */
	public ObjectPool(String name) {
		this(name, DEFAULT_INITIAL_CAPACITY);
	}

	public ObjectPool() {
		this(null, DEFAULT_INITIAL_CAPACITY);
	}

	/**
	 * 每分钟清除一次可移除的缓存，避免缓存对象产生的内存泄露
	 */
	private class ShrinkTask extends AbstractTask {

		ShrinkTask() {
			super();
			this.stateful = true;
		}

		public String getTaskName() {
			return "ObjPool[" + ObjectPool.this.name + "]ShrinkTask_" + ObjectPool.this.hashCode();
		}

		public String doIt() throws Exception {
			// 遍历缓存中已过期的key
			for (Iterator<Map.Entry<Object, CacheObjElement>> entrys = objsCache
					.entrySet().iterator(); entrys.hasNext();) {
				Map.Entry<Object, CacheObjElement> entry = entrys.next();

				Object key = entry.getKey();
				Object cacheObj = entry.getValue();
				boolean canDel = false;
				if (cacheObj != null) {
					if (cacheObj instanceof CacheObjElement) {
						if (((CacheObjElement) cacheObj)
								.canRemoveFromCache(ObjectPool.this.logger)) {
							canDel = true;
						}
					} else {
						canDel = true;
					}
				} else {
					canDel = true;
				}

				// 移除对象
				if (canDel) {
					// Counted before removal, so it includes entries that removeElement finds
					// already replaced.
					removeCnt++;
					// Passing the element read here makes the removal conditional, sparing a value
					// put under the key after iteration reached it.
					ObjectPool.this.removeElement(key, (CacheObjElement) cacheObj);
					if (ObjectPool.this.logger != null
							&& ObjectPool.this.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
						ObjectPool.this.logger.info("the cache object of key[" + key + "] is removed!");
					}
				}
			}

			return null;
		}

		/**
		 * The next run is one minute after this calculation, in the default time zone.
		 */
		protected Calendar calcNextFireTime() {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 1);
			return cal;
		}

		@Override
		public int getThreadPriority() {
			// Thread priorities run 1 to 10 with 5 as normal, so 3 runs the sweep below normal.
			return 3;
		}
	}

	public AbstractLogger getLogger() {
		return logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}

	/**
	 * clear obj and close shrink
	 */
	public void dispose() {
		clearCache();

		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		// Must rebuild exactly the string from ShrinkTask.getTaskName, or the task stays
		// scheduled.
		taskMgr.unscheduleTask("ObjPool[" + name + "]ShrinkTask_" + this.hashCode());
	}

	public int getCacheMaxCnt() {
		return cacheMaxCnt;
	}

	public void setCacheMaxCnt(int cacheMaxCnt) {
		// Checked only on the next putObject; lowering it does not evict entries.
		this.cacheMaxCnt = cacheMaxCnt;
	}

	public int getChacheCnt() {
		return cacheCnt.intValue();
	}

	public String getName() {
		return name;
	}

	/**
	 * 对象可以具备监听清除事件
	 * 
	 */
	public interface PoolEvent {
		/**
		 * 当此对象被从pool中移除时
		 */
		void onRemove();
	}

	// ------------------ inner CacheObjElement start ------------------
	public static class CacheObjElement {
		private Object key;
		private Object cacheObj;

		private long putTime;
		private long lastGetTime;

		private AtomicInteger accessCnt = new AtomicInteger();
		private ShrinkStrategy shinkObj;

		/**
		 * Private, so elements are created only by ObjectPool.putObject.
		 */
		private CacheObjElement(Object key, Object cacheObj,
				ShrinkStrategy shinkObj) {
			super();

			if (key == null) {
				throw new NullPointerException("key is null");
			} else if (cacheObj == null) {
				throw new NullPointerException("cacheObj is null");
			} else if (shinkObj == null) {
				throw new NullPointerException("shinkObj is null");
			} else {
				// 判断cacheObj和shinkObj是否匹配
				if (shinkObj == SoftRefShrink.INSTANCE) {
					if (!(cacheObj instanceof SoftReference)) {
						throw new RuntimeException(
								"cacheObj must be SoftReference but["
										+ cacheObj.getClass()
										+ "],when SoftRefShink");
					}
				} else {
					if (cacheObj instanceof SoftReference) {
						throw new RuntimeException(
								"cacheObj must not be SoftReference but it is,when Shink["
										+ shinkObj.getClass() + "]");

					}
				}
			}
			this.key = key;
			this.cacheObj = cacheObj;
			this.shinkObj = shinkObj;
			putTime = System.currentTimeMillis();
			// 首次被put时，也算作一次访问
			lastGetTime = putTime;
		}

		private Object getObjectAndSetAccessInfo(ObjectPool op) {
			long now = System.currentTimeMillis();
			// A null logger is passed, so expiry found on the read path is not logged.
			if (!shinkObj.canRemoveFromCache(now, this, null)) {
				lastGetTime = System.currentTimeMillis();
				accessCnt.incrementAndGet();
				return onlyGetObject();
			} else {
				// 如果已失效，则需要从缓存中删除
				op.removeElement(key, this);
			}
			return null;
		}

		/**
		 * 仅仅只是得到obj,不会修改相关统计信息。 <BR>
		 * <font color='red'>该方法为提供给外部调用，一般用户不用</font>
		 * 
		 * @return
		 */
		public Object onlyGetObject() {
			// Soft-ref elements return null here once the object has been collected.
			if (shinkObj != SoftRefShrink.INSTANCE) {
				return cacheObj;

			} else {
				SoftReference<?> sr = (SoftReference<?>) cacheObj;
				return sr.get();
			}
		}

		/**
		 * 判断当前时间是否可以从缓存移除,比如超过最大空闲时间
		 * 
		 * @param logger
		 * @return
		 */
		private boolean canRemoveFromCache(AbstractLogger logger) {
			long now = System.currentTimeMillis();
			return shinkObj.canRemoveFromCache(now, this, logger);
		}

		public String toString() {
			Object obj = cacheObj;
			boolean softRef = false;
			// Reads the reference directly and tags it, without touching the access data.
			if (cacheObj instanceof SoftReference) {
				softRef = true;
				obj = ((SoftReference<?>) cacheObj).get();
			}
			return "key:" + key + ";cacheObj:" + obj
					+ (softRef ? "[softRef]" : "") + ";putTime:" + putTime
					+ ";lastGetTime:" + lastGetTime + ";accessCnt:"
					+ accessCnt.intValue() + ";shinkObj:" + shinkObj;
		}

		public Object getKey() {
			return key;
		}

		public long getPutTime() {
			return putTime;
		}

		public long getLastGetTime() {
			return lastGetTime;
		}

		public int getAccessCnt() {
			return accessCnt.intValue();
		}

		public ShrinkStrategy getShinkObj() {
			return shinkObj;
		}

	}

	// ------------------ inner CacheObjElement end ------------------
}
