/*
 * Collects database operation statistics: success and error counts, summed cost, connections in
 * use, and either a single maximum cost or a bounded list of the costliest statements.
 * pushSuccCost adds each success to the atomic counters and clears them when a sum wraps negative.
 * Costs above longOrMaxCostThreshold either go into LongSqlArea under the lock or raise maxCost,
 * as recLongSql selects. clone returns a snapshot whose counters are plain Integer and Long
 * values, so the methods that cast them to atomics throw ClassCastException on the copy. A
 * separate per-thread counter tracks statements pushed on the calling thread.
 */
package com.syvalor.dboperate;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class DBOperMonitor implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * One node of the doubly linked long-statement list; previous and next are managed by
	 * LongSqlArea, not by this class.
	 */
	public static class LongSqlInfo implements Comparable<LongSqlInfo>,
			Cloneable, Serializable {
		String sqlStr;
		int cost;
		// 加入时间
		private long timestamp = System.currentTimeMillis();
		LongSqlInfo previous, next;

		/**
		 * A PreParamStatement is kept as its toString text; any other object gets "cost:" and the
		 * cost appended directly, with no separator.
		 */
		public LongSqlInfo(Object sqlObj, int cost) {
			if (sqlObj instanceof PreParamStatement) {
				this.sqlStr = sqlObj.toString();
			} else {
				StringBuilder sb = new StringBuilder(String.valueOf(sqlObj
						.toString()));
				sb.append("cost:").append(cost);
				this.sqlStr = sb.toString();
			}
			this.cost = cost;
		}

		@Override
		public int compareTo(LongSqlInfo o) {
			// Ascending by cost: negative when this entry is cheaper.
			return this.cost - o.cost;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("record timestamp[");
			sb.append(CommonUtil.getDateTimeString(timestamp, true)).append(
					"]:").append(sqlStr);
			return sb.toString();
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Shallow copy, so the copy's previous and next still point at the original nodes
			// until LongSqlArea.clone relinks them.
			return super.clone();
		}
	}

	// 按cost从大到小排列的长sql双向链表，手动控制插入位置
	public class LongSqlArea implements Cloneable, Serializable {
		/**
		 * Node count, kept in step with the links; the inner class reads the enclosing monitor's
		 * longSqlCnt as its capacity.
		 */
		public int size;
		public LongSqlInfo firstLongSql;
		public LongSqlInfo lastLongSql;

		/**
		 * Appends "size:n" and then each entry on its own numbered line, starting at 1 from the
		 * costliest, or "null" when empty.
		 */
		public void toString(StringBuilder sb) {
			if (size > 0) {
				int index = 1;
				LongSqlInfo currPos = this.firstLongSql;
				sb.append("size:").append(size);
				while (currPos != null) {
					sb.append("\r\n[").append(index++).append("]:").append(
							currPos.toString());
					currPos = currPos.next;
				}
			} else {
				sb.append("null");
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// super.clone copies size and the head and tail references; the loop below replaces
			// every node with a copy.
			LongSqlArea lsa = (LongSqlArea) super.clone();
			if (this.size > 0) {
				lsa.firstLongSql = (LongSqlInfo) this.firstLongSql.clone();
				LongSqlInfo prePos = lsa.firstLongSql;
				// prePos is a shallow copy, so its next still points into the original list; the
				// loop walks original nodes, cloning each and linking it behind the previous copy.
				LongSqlInfo currPos = prePos.next;
				while (currPos != null) {
					currPos = (LongSqlInfo) currPos.clone();
					currPos.previous = prePos;
					prePos.next = currPos;
					prePos = currPos;
					currPos = currPos.next;
				}
				// The last copy inherits a null next from the original tail, so it becomes the
				// copy's tail.
				lsa.lastLongSql = prePos;
			}
			return lsa;
		}

		/**
		 * The head holds the largest cost because the list is kept in descending order; 0 when
		 * empty.
		 */
		public int getMaxCost() {
			if (this.firstLongSql != null) {
				return this.firstLongSql.cost;
			} else {
				return 0;
			}
		}

		/**
		 * Callers hold the monitor lock. Example with costs 900,700,600 and a new cost 650: 650 is
		 * closer to the tail (50 versus 250), so the search starts at 700, stops there and steps
		 * forward, inserting before 600 to give 900,700,650,600.
		 */
		void pushLongSql(Object sqlObj, int cost) {
			if (size > 0) {
				LongSqlInfo insertPos = null;
				// A cost no larger than the tail is appended only while the list is below
				// capacity; insertPos stays null for that case.
				if (cost <= lastLongSql.cost) { // 太小的不需要
					if (size >= longSqlCnt) { // 集合满了，合适的位置在集合后面，因此不操作了
						return;
					}
				} else {
					if (cost < firstLongSql.cost) { // 在集合中寻找插入位置,从较近的一端开始找
						if ((cost - lastLongSql.cost) < (firstLongSql.cost - cost)) {
							insertPos = lastLongSql.previous;
							// Cannot run past the head, because firstLongSql.cost is larger than
							// cost here; an equal cost is placed after existing equal entries.
							while (cost > insertPos.cost) {
								insertPos = insertPos.previous;
							}
							insertPos = insertPos.next;
						} else {
							insertPos = firstLongSql.next;
							// Cannot run past the tail, because lastLongSql.cost is smaller than
							// cost here; an equal cost is placed before existing equal entries.
							while (cost < insertPos.cost) {
								insertPos = insertPos.next;
							}
						}
					} else { // 大于原最大值，赋为插入点
						insertPos = firstLongSql;
					}
				}
				LongSqlInfo newSql = new LongSqlInfo(sqlObj, cost);
				newSql.next = insertPos;
				if (insertPos != null) { // 将其挂在集合中
					newSql.previous = insertPos.previous;
					// Inserting before the head leaves newSql.previous null and makes it the new
					// head.
					if (insertPos != firstLongSql) {
						newSql.previous.next = newSql;
					} else {
						firstLongSql = newSql;
					}
					newSql.next = insertPos;
					insertPos.previous = newSql;
				} else { // 插入于集合后面
					newSql.previous = lastLongSql;
					lastLongSql.next = newSql;
					lastLongSql = newSql;
				}
				++size; // 更新集合大小
				// 去除多余数据
				while (size > longSqlCnt) {
					LongSqlInfo newLast = lastLongSql.previous;
					// Reached only when one node remains and capacity is below 1, so the list is
					// emptied.
					if (newLast == null) { // 后面就没有了
						firstLongSql = null;
						lastLongSql = null;
						size = 0;
						break; // 没有数据了
					}
					newLast.next = null;
					lastLongSql = newLast;
					--size;
				}
			} else {
				// The first entry into an empty list is stored without checking longSqlCnt.
				LongSqlInfo newSql = new LongSqlInfo(sqlObj, cost);
				firstLongSql = newSql;
				lastLongSql = newSql;
				++size;
			}
		}
	}

	/**
	 * Guards longSqlArea and the check-then-set of maxCost; fields are typed Number so clone can
	 * put immutable boxes in place of the atomics.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	// 最大成本
	private Number maxCost = new AtomicInteger();
	// 执行事务的总成本
	private Number sumCost = new AtomicLong();
	// 执行事务成功总数
	private Number succCnt = new AtomicLong();
	// 当前使用的数据连接数
	private Number useConnCnt = new AtomicInteger();
	// 执行事务错误总数
	private Number errCnt = new AtomicLong();
	// 是否记录耗费长的sql语句
	private boolean recLongSql = true;
	// 记录耗费长sql语句的条数
	private int longSqlCnt = 50;
	// cost超过该阀值则认为是长事务
	private int longOrMaxCostThreshold = 500;
	// 长sql语句集合
	private LongSqlArea longSqlArea = new LongSqlArea();
	/**
	 * Volatile so getResetTime and toString see the latest reset without taking the lock.
	 */
	private volatile long resetTime = System.currentTimeMillis(); // 重置时间

	/**
	 * useConnCnt and the long-statement list are left as they are.
	 */
	private void reset() {
		// 将所有计数器清空
		this.resetTime = System.currentTimeMillis();
		((AtomicLong) errCnt).set(0L);
		((AtomicLong) sumCost).set(0L);
		((AtomicLong) succCnt).set(0L);
		((AtomicInteger) maxCost).set(0);
	}

	/**
	 * A negative value means the count wrapped past Long.MAX_VALUE, which clears all counters.
	 */
	void IncErrCnt() {
		long l = ((AtomicLong) errCnt).incrementAndGet();
		if (l < 0) {
			reset();
		}
	}

	/**
	 * The per-thread count is raised even when an overflow makes this call return early; after a
	 * sumCost wrap the success count and long-statement record are skipped for this call.
	 */
	void pushSuccCost(AbstractLogger logger, Object sqlObj, int cost) {
		incAndGetSqlCnt();
		long l = ((AtomicLong) sumCost).addAndGet(cost);
		if (l < 0) { // 超出Long的最大值
			reset();
			return;
		}
		l = ((AtomicLong) succCnt).incrementAndGet();
		if (l < 0) {
			reset();
			return;
		}
		// 对于最长成本，如果不需要记录最长的多条sql，则只记录最长值即可
		if (cost > longOrMaxCostThreshold) { // 大于长的阀值，则将其放入待选区
			if (recLongSql) {
				lock.lock();
				try {
					longSqlArea.pushLongSql(sqlObj, cost);
				} catch (Exception e) {
					if (logger != null)
						logger.error("longSqlArea.pushLongSql error", e);
				} finally {
					lock.unlock();
				}
			} else {
				// The unlocked read skips the lock in the common case; the read under the lock
				// keeps a larger value from another thread from being overwritten.
				if (((AtomicInteger) maxCost).get() < cost) { // 大于当前最大值
					lock.lock();
					try {
						if (((AtomicInteger) maxCost).get() < cost) {
							((AtomicInteger) maxCost).set(cost);
						}
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * With recLongSql on, maxCost is never updated, so the result is the list head, which stays 0
	 * until some cost exceeds the threshold.
	 */
	public int getMaxCost() {
		if (!recLongSql)
			return maxCost.intValue();
		else
			return longSqlArea.getMaxCost();
	}

	public long getSumCost() {
		return sumCost.longValue();
	}

	public long getSuccCnt() {
		return succCnt.longValue();
	}

	public long getErrCnt() {
		return errCnt.longValue();
	}

	public int IncUseConnCnt() {
		return ((AtomicInteger) useConnCnt).incrementAndGet();
	}

	public int DecUseConnCnt() {
		return ((AtomicInteger) useConnCnt).decrementAndGet();
	}

	public int getUseConnCnt() {
		return useConnCnt.intValue();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DBOperMonitor dbMonitor = (DBOperMonitor) super.clone();
		// maxCost takes the effective value from getMaxCost, whichever mode is active.
		dbMonitor.maxCost = new Integer(this.getMaxCost());
		dbMonitor.useConnCnt = new Integer(this.getUseConnCnt());
		dbMonitor.sumCost = new Long(sumCost.longValue());
		dbMonitor.succCnt = new Long(succCnt.longValue());
		dbMonitor.errCnt = new Long(errCnt.longValue());
		dbMonitor.resetTime = resetTime;
		// Only the list copy is locked; counters are read without it, so they may be taken at
		// slightly different moments. The copy shares this lock, since super.clone copies the
		// field.
		lock.lock();
		try {
			dbMonitor.longSqlArea = (LongSqlArea) this.longSqlArea.clone();
		} finally {
			lock.unlock();
		}
		return dbMonitor;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("resetTime:")
				.append(CommonUtil.getDateTimeString(resetTime, true))
				.append(";useConnCnt:").append(this.getUseConnCnt())
				.append(";succCnt:").append(succCnt.longValue()).append(
						";sumCost:").append(sumCost.longValue()).append(
						";maxCost:").append(this.getMaxCost()).append(
						";errCnt:").append(errCnt.longValue());
		// The list is printed only while recLongSql is on.
		if (this.recLongSql) {
			sb.append("\r\nlongSqlArea:");
			lock.lock();
			try {
				this.longSqlArea.toString(sb);
			} finally {
				lock.unlock();
			}
		}
		return sb.toString();
	}

	public long getResetTime() {
		return resetTime;
	}

	public boolean isRecLongSql() {
		return recLongSql;
	}

	public void setRecLongSql(boolean recLongSql) {
		this.recLongSql = recLongSql;
	}

	public int getLongSqlCnt() {
		return longSqlCnt;
	}

	/**
	 * Takes effect on the next pushLongSql, which trims the list to the new size.
	 */
	public void setLongSqlCnt(int longSqlCnt) {
		this.longSqlCnt = longSqlCnt;
	}

	public int getLongOrMaxCostThreshold() {
		return longOrMaxCostThreshold;
	}

	public void setLongOrMaxCostThreshold(int longSqlCostThreshold) {
		this.longOrMaxCostThreshold = longSqlCostThreshold;
	}

	/**
	 * Count of pushSuccCost calls on each thread, static and thus shared by every monitor.
	 */
	private static ThreadLocal<Integer> sqlCntThdLocal = new ThreadLocal<Integer>();

	/**
	 * Starts at 1 on a thread with no count yet.
	 */
	public static int incAndGetSqlCnt() {
		Integer cnt = sqlCntThdLocal.get();
		if (cnt != null)
			cnt += 1;
		else
			cnt = 1;
		sqlCntThdLocal.set(cnt);
		return cnt;
	}

	/**
	 * Returns the count before clearing it, or 0 if the thread never counted.
	 */
	public static int resetSqlCnt() {
		Integer cnt = sqlCntThdLocal.get();
		if (cnt == null)
			cnt = 0;
		sqlCntThdLocal.set(0);
		return cnt;
	}
}
