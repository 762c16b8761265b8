package com.syvalor.dboperate.transfer;

import java.io.Serializable;

/**
 * Counts of one transfer run: rows inserted, updated, deleted, skipped and failed, whether the
 * target table was truncated first, and the start and end times (millis, 0 until set). The flow
 * control writes it from one thread; the volatile fields let another thread watch a run started
 * by doIt.
 */
public class TransferResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private volatile int insertCnt;
	private volatile int updateCnt;
	private volatile int deleteCnt;
	private volatile int skipCnt;
	private volatile int errorCnt;
	private volatile boolean truncateTab;
	private volatile long startTime;
	private volatile long endTime;

	/**
	 * Clears the counters and the end time, and records the start time.
	 */
	public void startTransfer() {
		insertCnt = 0;
		updateCnt = 0;
		deleteCnt = 0;
		skipCnt = 0;
		errorCnt = 0;
		truncateTab = false;
		endTime = 0;
		startTime = System.currentTimeMillis();
	}

	public void endTransfer() {
		endTime = System.currentTimeMillis();
	}

	public void IncInsertCnt() {
		insertCnt++;
	}

	public void IncUpdateCnt() {
		updateCnt++;
	}

	public void IncDeleteCnt() {
		deleteCnt++;
	}

	public void IncSkipCnt() {
		skipCnt++;
	}

	public void IncErrorCnt() {
		errorCnt++;
	}

	public int getInsertCnt() {
		return insertCnt;
	}

	public int getUpdateCnt() {
		return updateCnt;
	}

	public int getDeleteCnt() {
		return deleteCnt;
	}

	public int getSkipCnt() {
		return skipCnt;
	}

	public int getErrorCnt() {
		return errorCnt;
	}

	public boolean isTruncateTab() {
		return truncateTab;
	}

	public void setTruncateTab(boolean truncateTab) {
		this.truncateTab = truncateTab;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
