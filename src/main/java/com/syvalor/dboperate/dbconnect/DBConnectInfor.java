/*
 * Tracks one pooled connection, the raw JDBC connection plus the proxy handed to callers, through
 * the states wait, use and close. Every change of state and the per-minute timeout check lock the
 * instance, so a connection can't be taken, returned and closed at the same moment. Taking or
 * returning it resets both minute counters.
 */
package com.syvalor.dboperate.dbconnect;

import java.sql.Connection;

public class DBConnectInfor {
	
	public static final char STATE_WAIT='W';
	public static final char STATE_CLOSE='C';
	public static final char STATE_USE='U';
	
	final Connection origConn;
	final Connection proxyConn;
	private char state = STATE_WAIT;
	private int elapseTimeMin;//线程监视-->等待时间(自最后一次使用时即下一次的等待)
	private int useTimeMin;//线程监视-->使用时间1分钟为单位
	volatile boolean nextClose;
	
	DBConnectInfor(Connection origConn,Connection proxyConn) {
		this.origConn = origConn;
		this.proxyConn = proxyConn;
	}
	
	boolean tryGetIt() {
		synchronized(this) {
			if (state==STATE_WAIT) {
				state=STATE_USE;
				elapseTimeMin = 0;
				useTimeMin = 0;
				return true;
			}
			return false;
		}
	}
	
	boolean tryBackIt() {
		synchronized(this) {
			if (state==STATE_USE) {
				state=STATE_WAIT;
				elapseTimeMin = 0;
				useTimeMin = 0;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Succeeds only when the connection is idle or already closed; a connection in use is left as
	 * it is and false is returned.
	 */
	boolean tryCloseIt() {
		synchronized(this) {
			if (state==STATE_WAIT || state==STATE_CLOSE) {
				state=STATE_CLOSE;
				return true;
			}
			return false;
		}
	}
	
	//每分钟调用一次,超时则标记为关闭并返回true
	boolean chkAndCloseIt(int keepTimeMin, int maxTime) {
		synchronized(this) {
			if (state==STATE_WAIT) {
				// Idle case: with keepTimeMin 3 the counter goes 0, 1, 2, and on the fourth check
				// 3>=3 closes it. A keepTimeMin of 0 or less leaves only maxTime as the limit. A
				// connection in use is also closed once useTimeMin reaches maxTime, and one
				// already closed always returns true.
				if ((keepTimeMin>0 && elapseTimeMin>=keepTimeMin) 
					 || elapseTimeMin>=maxTime ) {
					state=STATE_CLOSE;
					return true;
				}else elapseTimeMin++;
			}else if (state==STATE_USE) {
				if (useTimeMin>=maxTime) {
					state=STATE_CLOSE;
					return true;
				}else useTimeMin++;
			}else return true;
			return false;
		}
	}
	
	public String toString() {
		String s;
		synchronized(this) {
			s = "origConn("+this.origConn.hashCode()+");State:"+this.state+";elapseTimeMin:"+elapseTimeMin+";useTimeMin:"+useTimeMin;
		}
		return s;
	}
}
