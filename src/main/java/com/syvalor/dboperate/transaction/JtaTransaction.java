/*
 * Delegates transaction control to a JTA UserTransaction obtained lazily from DBOperUtil for the
 * configured server type. begin, commit and rollback forward to it, and the same instance serves
 * setTimeout and getUserTrans.
 */
package com.syvalor.dboperate.transaction;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.util.DBOperUtil;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class JtaTransaction extends DBOperTransaction {
	private UserTransaction ut;

	/**
	 * Last timeout the UserTransaction accepted; 0 until one is set.
	 */
	private int timeout;

	public JtaTransaction(ConnectionCfg connCfg) {
		this.connCfg = connCfg;
	}

	@Override
	public boolean supportedTimeOut() {
		return true;
	}

	@Override
	public void setTimeout(int seconds) {
		// Negative seconds are ignored. The field changes only after setTransactionTimeout
		// succeeds, and a SystemException is rethrown unchecked.
		if (seconds >= 0)
		{
			chkAndGenerateTrans();
			try {
				ut.setTransactionTimeout(seconds);
				this.timeout = seconds;
			}
			catch (SystemException e) {
				throw new RuntimeException(e);
			}
		}
	}
	@Override
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * Lazy creation means a setTimeout before begin applies to the same UserTransaction that begin
	 * later uses.
	 */
	private void chkAndGenerateTrans() {
		if (this.ut == null) {
			this.ut = DBOperUtil.getUserTransaction(this.connCfg.getJ2eeServerType());
		}
	}

	@Override
	protected void onBeginImpl() throws Exception {
		chkAndGenerateTrans();
		this.ut.begin();
		this.logDebug("jtaTransaction begin!");
	}

	@Override
	protected void onCommitImpl() throws Exception {
		this.ut.commit();
		this.logDebug("jtaTransaction commit!");
	}

	@Override
	protected void onRollbackImpl() throws Exception {
		this.ut.rollback();
		this.logDebug("jtaTransaction rollback!");
	}

	public UserTransaction getUserTrans() {
		chkAndGenerateTrans();
		return this.ut;
	}
}
