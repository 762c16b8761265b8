/*
 * Mutable per-thread record of connection and transaction state, held by ConnTransCtrl. When
 * GetConnImplBindThd opens the controlled connection, it sets hasConn and copies stackDepth into
 * startConnStack. When connAndTrans is also set, it turns off auto-commit and copies stackDepth
 * into startTransStack.
 */
package com.syvalor.dboperate.bind;

public class ConnTransInfo {
	/**
	 * The counters start at zero, so a record whose depth was never set reports 0 for both start
	 * marks.
	 */
	private int stackDepth = 0;
	private int startConnStack = 0;
	private int startTransStack = 0;

	private boolean hasConn;
	private boolean hasTrans;
	private boolean rollbacked;
	private boolean connAndTrans;

	/**
	 * Used in log output; the line break separates the flags from the depth counters.
	 */
	public String toString() {
		String s = new StringBuilder("hasConn:").append(this.hasConn)
				.append(";hasTrans:").append(this.hasTrans).append(";rollbacked:")
				.append(this.rollbacked).append(";connAndTrans:").append(this.connAndTrans).append("\nstackDepth:")
				.append(this.stackDepth).append(";startConnStack:").append(this.startConnStack)
				.append(";startTransStack:").append(this.startTransStack).toString();
		return s;
	}

	public boolean isRollbacked() {
		return rollbacked;
	}

	public void setRollbacked(boolean rollbacked) {
		this.rollbacked = rollbacked;
	}

	public boolean isHasConn() {
		return hasConn;
	}

	public void setHasConn(boolean hasConn) {
		this.hasConn = hasConn;
	}

	public boolean isHasTrans() {
		return hasTrans;
	}

	public void setHasTrans(boolean hasTrans) {
		this.hasTrans = hasTrans;
	}

	public int getStackDepth() {
		return stackDepth;
	}

	public void setStackDepth(int stackDepth) {
		this.stackDepth = stackDepth;
	}

	public int getStartConnStack() {
		return startConnStack;
	}

	public void setStartConnStack(int startConnStack) {
		this.startConnStack = startConnStack;
	}

	public int getStartTransStack() {
		return startTransStack;
	}

	public void setStartTransStack(int startTransStack) {
		this.startTransStack = startTransStack;
	}

	public boolean isConnAndTrans() {
		return connAndTrans;
	}

	public void setConnAndTrans(boolean connAndTrans) {
		this.connAndTrans = connAndTrans;
	}

}
