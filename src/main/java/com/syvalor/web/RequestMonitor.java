/*
 * Tracks one HTTP request per worker thread, can cap how many run at once, and periodically
 * reports requests that have run too long. putRequest records the calling thread's request in
 * reqInfoMap and raises allHttpReqCnt under reqCntLock; when a positive cap is full it waits up to
 * reqWaitTime. The same thread must later call removeRequest, which clears its record, lowers the
 * count and wakes one waiter. The task scheduled by startMonitor calls doIt every
 * checkIntervalTime ms to drop dead threads and log requests older than warnTime with their
 * stacks. When the live count or the number of long requests reaches a threshold, the embedded
 * HTTP server is started.
 */
package com.syvalor.web;

import com.syvalor.dboperate.service.DbRequestMonitor;
import com.syvalor.http.service.AbstractHttpServer;
import com.syvalor.http.service.NIOHttpServer;
import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.VMUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.net.HttpUtil;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

public class RequestMonitor {
	
    /**
     * Thrown by putRequest when a positive cap stays full for the whole reqWaitTime; it is
     * unchecked, so callers need not declare it.
     */
    public static class TooManyRequestException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public TooManyRequestException(String message) {
			super(message);
		}
    }
	
	/**
	 * Non-static so it can read the enclosing monitor's checkIntervalTime and call its doIt.
	 */
	public class RequestMonitorTask extends AbstractTask {
		
		public static final String TASK_NAME = "RequestMonitorTask";
		
		RequestMonitorTask() {
			this.stateful = true;
		}
		
		public String getTaskName() {return TASK_NAME;}				
		/**
		 * Runs a check without building a report, so the returned string is empty.
		 */
		public String doIt() throws Exception {		
			return RequestMonitor.this.doIt(false);
		}

		@Override
		protected Calendar calcNextFireTime() {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, (int)checkIntervalTime);
			return cal;
		}
		
		@Override public int getThreadPriority() {
			return Thread.MIN_PRIORITY + 2;
		}
	}
	
	/**
	 * Per-thread record that is reused across requests: setRequestInfo fills it and reset clears
	 * it. A zero requestTime or a null thread means the thread is idle.
	 */
	public static class RequestInfo {
		protected Thread thread;
		protected long requestTime;
		protected HttpServletRequest request;
		/**
		 * Depth of nested putRequest calls made while this thread already holds a request;
		 * removeRequest unwinds these before clearing the record.
		 */
		protected int skipCnt = 0;
		
		protected RequestInfo () {
			
		}
		
		public void setRequestInfo(HttpServletRequest request, Thread thread) {
			requestTime = System.currentTimeMillis();
			this.request = request;
			this.thread = thread;
		}
		
		public void reset() {
			this.thread = null;
			this.requestTime = 0;
			this.request = null;
			this.skipCnt = 0;
		}
				
		/**
		 * Copies the fields into locals first, so a concurrent reset cannot mix one request's
		 * thread with another request's time. A null thread yields a short placeholder. The
		 * elapsed time is currTime minus requestTime: a request started at t and checked at
		 * t+125000 prints 125000.
		 */
		public void toString(long currTime, Writer sbf) throws IOException {			
			Thread thd = this.thread;
			long reqTime = this.requestTime;
			int skipCnt = this.skipCnt;
			HttpServletRequest req = this.request;
			if ( thd != null ) {
                sbf.append("DbServiceMonitorThread find [")
                .append(thd.getName()).append(";id:").append(String.valueOf(thd.getId())).append("] execute too long(")
                .append(String.valueOf(currTime - reqTime)).append(")").append(";requestTime:")
                .append(CommonUtil.getDateTimeString(reqTime,true))
                .append(";skipCnt:").append(String.valueOf(skipCnt)).append(";");
                HttpUtil.putRequestDetailMsg(sbf, req, null);
                
				// 如果是JAVA1.5或1.5以上环境, 加上Stack运行期栈堆输出
                if (VMUtil.isJdk5AndAbove()) {
                    sbf.append("\r\nStackTrace:");			                
	                // Captures the worker thread's stack at formatting time, showing where a slow
	                // request is stuck.
	                StackTraceElement[] stArr = thd.getStackTrace();
					for ( int j=0; j<stArr.length; j++ ) {
					    sbf.append("\r\n\tat ").append(String.valueOf(stArr[j]));					
					}
                }	                

            } else {
                sbf.append("there is no request info!");
            }
		}
		
		/**
		 * Buffers the text in memory and rethrows any IOException as an unchecked exception.
		 */
		public String toString(long currTime) {
			CharArrayWriter sbf = new CharArrayWriter(1024);
			try {
				toString(currTime, sbf);
			} catch (IOException e) {
			    throw new RuntimeException(e);
			}
			return sbf.toString();
		}
		
		public HttpServletRequest getRequest() {
			return request;
		}
	}

    protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	/**
	 * Maximum number of requests tracked at once; zero or below disables both the cap and the
	 * waiting. It is volatile so setAllHttpReqMaxCnt is seen by threads that read it outside the
	 * lock.
	 */
	protected volatile int allHttpReqMaxCnt = 0;
    /**
     * Read by RequestMonitorTask each time it computes its next run.
     */
    protected long checkIntervalTime = 2*60*1000;      // default 2*60秒(120秒) 作一次检查
    /**
     * doIt reports any request whose age exceeds this many ms.
     */
    protected long warnTime = 2 * 60 * 1000;   // default 2*60秒(120秒)

	/**
	 * Keyed by worker thread. removeRequest only resets an entry, so a reused thread keeps its
	 * record. Only doIt removes entries, and only for threads that have died.
	 */
	protected Map<Thread, RequestInfo> reqInfoMap = new ConcurrentHashMap<Thread, RequestInfo>();
	/**
	 * Current number of recorded requests; every change happens while holding reqCntLock.
	 */
	protected int allHttpReqCnt;
	/**
	 * When allHttpReqCnt reaches this after a putRequest, the HTTP server is started.
	 */
	protected int allHttpCntToHttpServer = 50;
	/**
	 * When one doIt pass finds at least this many long requests, the HTTP server is started.
	 */
	protected int longHttpCntToHttpServer = 5;
	protected long reqWaitTime = 10 * 1000;	//10秒，请求数已满时的最长等待时间
	final Lock reqCntLock = new ReentrantLock();
	/**
	 * Signalled once per outermost removeRequest, so one waiter in putRequest can check the cap
	 * again.
	 */
	final Condition reqNotFull = reqCntLock.newCondition();
	protected AbstractHttpServer httpServer = new NIOHttpServer();

	protected RequestMonitor() {
	}

    /**
     * Returns whatever DbRequestMonitor.getInstance() gives. The constructor is protected, so
     * instances come from there or from subclasses.
     */
    public static RequestMonitor getInstance() {                                                                        
        return DbRequestMonitor.getInstance();                                                                     
    }
	
    public long getWarnTime() {
        return warnTime;
    }

    public void setWarnTime(long warnTime) {
        this.warnTime = warnTime;
    }
    
	protected RequestInfo GetRequestInfo(Thread thread) {
		return reqInfoMap.get(thread);
	}
	
	/**
	 * Factory hook that lets subclasses supply their own RequestInfo subtype.
	 */
	protected RequestInfo newARequestInfo() {
		return new RequestInfo();
	}
	
	// 同一线程执行dispatch调用自身时, 只累加skipCnt
	public void putRequest(HttpServletRequest request) {
		Thread thread = Thread.currentThread();
		boolean bStartHttpSer;
		RequestInfo reqInfo = GetRequestInfo(thread);
		// A thread that already holds a request is re-entering. It only counts the nesting depth
		// and takes no slot, so it never blocks on the cap it already occupies.
		if (reqInfo != null && reqInfo.getRequest() != null) {
			reqInfo.skipCnt++;
			return;
		}
		// Capped path: the slot is taken and the record filled only while holding the lock.
		if ( this.allHttpReqMaxCnt > 0 ) {
			boolean bDoReq = true;
			long waitTime = this.reqWaitTime;
			long startTime = System.currentTimeMillis();
			reqCntLock.lock();
			try {
				// With a cap of 50 and 50 requests in flight, bDoReq is false and the thread waits
				// until a removeRequest signal lets it check again.
				bDoReq = (this.allHttpReqMaxCnt > 0 
		    			&& this.allHttpReqMaxCnt > this.allHttpReqCnt);
				// An interrupt during the wait surfaces as a RuntimeException; finally still
				// releases the lock, and no slot is taken.
				try { 
					// await returns false on timeout, which ends the loop with bDoReq still false.
					// After a signal, the remaining budget is reqWaitTime minus the time since
					// startTime: a wake at 4000 ms leaves 6000 ms of a 10000 ms budget.
					while (waitTime > 0 && !bDoReq 
							&& reqNotFull.await(waitTime, TimeUnit.MILLISECONDS)) {
			        	bDoReq = (this.allHttpReqMaxCnt > 0 
			        			&& this.allHttpReqMaxCnt > this.allHttpReqCnt);
						if (bDoReq) break;
						waitTime = this.reqWaitTime - (System.currentTimeMillis() - startTime);
					}
				} catch (InterruptedException e) {throw new RuntimeException(e);}
				// 取得锁后再置thread引用和request引用
				if (bDoReq) {
					if (reqInfo == null) {
						reqInfo = newARequestInfo();
						reqInfo.setRequestInfo(request, thread);
						reqInfoMap.put(thread, reqInfo);
					} else {
						reqInfo.setRequestInfo(request, thread);
					}   
				    allHttpReqCnt++;
				}
			} finally {
				reqCntLock.unlock();
			}
			// Thrown after unlocking. Nothing was recorded, so the caller has no slot to release.
			if (!bDoReq) {
				throw new TooManyRequestException("请求太多，稍后重试(too many request!retry later!)");
			}
		} else {
			// Uncapped path: the record is written before locking, and the lock guards only the
			// counter increment.
			if (reqInfo == null) {
				reqInfo = newARequestInfo();
				reqInfo.setRequestInfo(request, thread);
				reqInfoMap.put(thread, reqInfo);
			} else {
				reqInfo.setRequestInfo(request, thread);
			}
			reqCntLock.lock();
			try {
				allHttpReqCnt++;
			} finally {
				reqCntLock.unlock();
			}
		}
		// startHttpServer checks isStop itself, so requests arriving while the server runs do not
		// start it again.
		bStartHttpSer = (allHttpReqCnt >= allHttpCntToHttpServer);
	    if (bStartHttpSer)
	    	startHttpServer("allHttpCnt");		    
	}
	
	// 同一线程执行dispatch调用自身时, 只递减skipCnt
	public void removeRequest(){
		Thread thread = Thread.currentThread();		
		RequestInfo reqInfo = this.GetRequestInfo(thread);
		// No record means this thread never registered a request; the call is logged and ignored.
		if ( reqInfo == null ) {
			if (logger != null) 
				logger.error("not found requestinfo when removeRequest");
			return;
		}
	    // Unwinds nested calls first, so only the outermost removeRequest frees the slot.
	    if (reqInfo.skipCnt > 0) {
	    	reqInfo.skipCnt--;
	    	return;
	    }
		// The record stays in the map for this thread to reuse; only its fields are cleared.
		reqInfo.reset();
		reqCntLock.lock();
		try {
			allHttpReqCnt--;		
			// Signals even when no cap is set; if no thread is waiting, the signal has no effect.
			reqNotFull.signal();
		} finally {
			reqCntLock.unlock();
		}  
	}
	
	/**
	 * Synchronized with endMonitor so start and stop do not interleave. Scheduling is skipped when
	 * the task already exists, so repeated calls add no second task.
	 */
	public synchronized void startMonitor() {
		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		// the system filter and the system servlet of one application both start it
		if ( taskMgr.getTask(RequestMonitorTask.TASK_NAME) == null ) taskMgr.scheduleTask(new RequestMonitorTask());
		if ( taskMgr.isStop() ) taskMgr.start();
	}
	
	/**
	 * Stops the HTTP server if it is running and unschedules the check task; the task manager
	 * itself keeps running.
	 */
	public synchronized void endMonitor() {
		if ( ! httpServer.isStop() ) httpServer.stop();
		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		taskMgr.unscheduleTask(RequestMonitorTask.TASK_NAME);
	}
	
    /**
     * When returnChkResult is true, builds a report text for the caller; otherwise it only logs
     * and returns an empty string.
     */
    public String doIt(boolean returnChkResult) {
        long currTime = System.currentTimeMillis();        
        ArrayList<RequestInfo> longReqList = null;
        
		Iterator<Map.Entry<Thread,RequestInfo>> itr = reqInfoMap.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<Thread,RequestInfo> mapEntry = itr.next();
			Thread thread = mapEntry.getKey();
			// ConcurrentHashMap's iterator allows removing entries during iteration, so dead
			// threads are dropped in this same pass.
			if (!thread.isAlive()) {
				reqInfoMap.remove(thread);				
				continue;
			}
			if ( mapEntry.getValue() != null ) {
				RequestInfo reqInfo = mapEntry.getValue();
				// A requestTime of 0 marks an idle record, which is never reported. With warnTime
				// 120000, a request started 125000 ms ago is listed.
				if ( reqInfo.requestTime != 0 && 
						(currTime - reqInfo.requestTime) > warnTime ) {
					if ( longReqList == null ) longReqList = new ArrayList<RequestInfo>();
					longReqList.add(reqInfo);
				}
			}
		}

        StringBuffer sbf = null;
        if ( returnChkResult ) sbf = new StringBuffer(1024);
		if ( longReqList != null ) {
            // Counts only the long requests found in this pass; with the default threshold, five
            // or more start the server.
            if (longReqList.size() >= longHttpCntToHttpServer) 
                startHttpServer("longHttpCnt");

		    if ( sbf != null ) 
                sbf.append("find long http request:").append(longReqList.size());
            
            for ( int i=0; i<longReqList.size(); i++ ) {
                RequestInfo reqInfo = longReqList.get(i);
                String msg = reqInfo.toString(currTime); 
                if ( logger != null ) logger.warn(msg); 
                // Also printed to standard error, so the report appears even when logger is null.
                System.err.println(msg);
                if ( sbf != null ) sbf.append("\r\n").append(msg);   
            }     
            System.err.flush();
            longReqList.clear();
		}
        if ( returnChkResult ) {
            // sbf holds text only when long requests were found; otherwise the fixed "no found
            // long request" message is returned.
            return sbf!=null&&sbf.length()>0?sbf.toString():"no found long request";
        }
        return "";
	}
	
	/**
	 * Writes one indexed entry per map record, including idle ones, which print the "no request
	 * info" placeholder.
	 */
	public void getAllRequestDesc(Writer sbf) throws IOException {		
		long currTime = System.currentTimeMillis();        
		int index = 0;
		Iterator<Map.Entry<Thread, RequestInfo>> itr = this.reqInfoMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Thread,RequestInfo> mapEntry = itr.next();
			RequestInfo reqInfo = mapEntry.getValue();
			if (reqInfo != null) {
				sbf.append("RequestIndex[").append(String.valueOf(index++)).append("]:");
				synchronized (reqInfo) {
					reqInfo.toString(currTime, sbf);
				}
				sbf.append("\r\n");
			}
		}    		
	}
	
	/**
	 * Counts only records whose thread is set, that is, threads currently inside a request.
	 */
	public void getHaveRequestThreadDesc(Writer sbf) throws IOException {		
		int cnt = 0;		
		Iterator<Map.Entry<Thread, RequestInfo>> itr = 
			reqInfoMap.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<Thread,RequestInfo> mapEntry = itr.next();
			RequestInfo reqInfo = mapEntry.getValue();
			if ( reqInfo != null ) {
				synchronized (reqInfo) {
					if ( reqInfo.thread != null )
						cnt++;				
				}
			}
		}
		sbf.append("there are ").append(String.valueOf(cnt)).append(" threads has HttpRequest!");
	}

	/**
	 * Starts the embedded server only when it reports stopped; triggerFrom only labels the log
	 * line.
	 */
	public void startHttpServer(String triggerFrom) {
	    if ( httpServer.isStop() ) {
    		if (logger != null) 
                logger.warn("RequestMonitorThread to start HttpServer by "+triggerFrom);
            httpServer.start();    		
	    }
	}
	
	public int getAllHttpReqMaxCnt() {
		return allHttpReqMaxCnt;
	}

	/**
	 * Zero or below turns the cap off; the new value is read by the next putRequest.
	 */
	public void setAllHttpReqMaxCnt(int allHttpReqMaxCnt) {
		this.allHttpReqMaxCnt = allHttpReqMaxCnt;
	}
}
