/*
 * Accumulates per-URI request statistics: count, total cost, sum of squared costs, SQL count and
 * error count, each an AtomicLong behind a Number field, plus the time of the last reset.
 * pushAccessCostAndDBSqlCnt and IncErrCnt add to the counters and clear them all once a sum turns
 * negative from overflow. getStandardDeviation derives the sample standard deviation from the
 * sums. clone copies the values into fresh AtomicLongs, while cloneSnapshot stores plain Longs for
 * a read-only view.
 */
package com.syvalor.web.urimap;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 服务监视
 *
 */
public class UriMapMonitor implements Cloneable {
	
	private volatile long resetTime = System.currentTimeMillis();
	/**
	 * Typed as Number so a snapshot can hold Long; the update methods cast to AtomicLong and so
	 * apply only to live monitors.
	 */
	private Number accessCnt = new AtomicLong();
	private Number accessCost = new AtomicLong();
	private Number accessCostSquareSum = new AtomicLong();
	private Number errorCnt = new AtomicLong();
	private Number dbSqlCnt = new AtomicLong();


	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		UriMapMonitor obj = (UriMapMonitor)super.clone(); 
		obj.accessCnt = new AtomicLong(accessCnt.longValue());
		obj.accessCost = new AtomicLong(accessCost.longValue());
		obj.accessCostSquareSum = new AtomicLong(accessCostSquareSum.longValue());
		obj.dbSqlCnt = new AtomicLong(dbSqlCnt.longValue());
		obj.errorCnt = new AtomicLong(errorCnt.longValue());
		return obj;
	}


	/**
	 * 克隆快照
	 * 
	 * @return
	 */
	public UriMapMonitor cloneSnapshot(){
		UriMapMonitor obj;
		try { 
			obj = (UriMapMonitor)super.clone(); 
		} 
		catch (CloneNotSupportedException e) { 
			throw new RuntimeException(e); 
		} 
		obj.accessCnt = new Long(accessCnt.longValue());
		obj.accessCost = new Long(accessCost.longValue());
		obj.accessCostSquareSum = new Long(accessCostSquareSum.longValue());
		obj.dbSqlCnt = new Long(dbSqlCnt.longValue());
		obj.errorCnt = new Long(errorCnt.longValue());
		return obj; 
	}
	
	
	/**
	 * 重置
	 * 
	 */
	private synchronized void reset(){
		resetTime = System.currentTimeMillis();
		((AtomicLong)accessCnt).set(0);
		((AtomicLong)accessCost).set(0);
		((AtomicLong)accessCostSquareSum).set(0);
		((AtomicLong)dbSqlCnt).set(0);
		((AtomicLong)errorCnt).set(0);
	}
	
	/**
	 * 累加访问花费
	 * 
	 * @param cost 花费
	 * @return 返回当前累计值
	 */
	long pushAccessCostAndDBSqlCnt(long cost, long dbSqlCnt){
		// A negative sum, meaning long overflow, clears every counter and returns 0; example: cost
		// 3000 adds 9000000 to the square sum. The counters update one at a time, so a concurrent
		// reader can see sums ahead of the count.
		long costSquare = cost * cost;
		long value = ((AtomicLong)accessCostSquareSum).addAndGet(costSquare);
		if (value < 0){ reset(); return 0; }

    	long costSum = ((AtomicLong)accessCost).addAndGet(cost);
		if (costSum < 0){ reset(); return 0; }

		value = ((AtomicLong)this.dbSqlCnt).addAndGet(dbSqlCnt);
		if (value < 0){ reset(); return 0; }
		
		value = ((AtomicLong)accessCnt).incrementAndGet();
		if (value < 0){ reset(); return 0; }
    	return costSum;
	}
	
	/**
	 * 累加错误数量
	 * 
	 */
	void IncErrCnt() {
		long value = ((AtomicLong)errorCnt).incrementAndGet();
		if (value < 0){ reset(); }
	}

	/**
	 * 取重置时间
	 * 
	 * @return
	 */
	public long getResetTime() {
		return resetTime;
	}


	/**
	 * 取访问次数
	 * 
	 * @return
	 */
	public long getAccessCnt() {
		return accessCnt.longValue();
	}


	/**
	 * 取访问开销
	 * 
	 * @return
	 */
	public long getAccessCost() {
		return accessCost.longValue();
	}

	/**
	 * 取Sql数执行量
	 * 
	 * @return
	 */
	public long getDbSqlCnt() {
		return dbSqlCnt.longValue();
	}
	
	/**
	 * 取错误数量
	 * 
	 * @return
	 */
	public long getErrorCnt() {
		return errorCnt.longValue();
	}

	/**
	 * 取标准离差
	 * 
	 * @return
	 */
	public double getStandardDeviation(){
		// Sample variance is (sum of squares minus squared sum over n) over n minus 1. Example:
		// costs 2 and 4 give 20 minus 36/2 = 2, divided by 1, so about 1.414. Fewer than two
		// accesses give 0.
		long cnt = accessCnt.longValue();
		if (cnt > 1){
			long accessSum = accessCost.longValue();
	    	// accessSum is cast to double before it is squared.
	    	double variance = accessCostSquareSum.longValue() - (double)accessSum * accessSum/cnt;
	    	return Math.sqrt(variance/(cnt-1));
		}
    	return (double)0;
	}
	
}
