/*
 * Writes timestamped, thread-tagged lines to the console, a file, or both, and rotates the file by
 * size or at midnight. forceLog builds the line and, while holding this object's lock, calls
 * rollFileCheck before appending. A roll closes the stream, shifts the numbered backups in
 * rollFileImpl, and reopens the file through openLogFile. File output starts only once
 * setLogToFile(true) opens the file. Writing, rolling, and the file-toggle and path setters all
 * synchronize on this.
 */
package com.syvalor.util.log;

import com.syvalor.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.util.Calendar;

/**
 * 一个支持部分配置参数的简单的记录日志类
 */
public class ConsoleOrFileLogger extends AbstractLogger{
	private boolean logToConsole = true;
	private boolean logToFile;
	private boolean lockFile = false;
	private FileLock fileLock = null;
	private FileOutputStream fos = null;
	private PrintStream logStream;
	/**
	 * This charset applies only to the file PrintStream; console output uses System.out.
	 */
	private String charsetName = "GBK";
	
	private String logFilePath = "console.log";
	/**
	 * Sets how many numbered backups are kept: path.1 is the newest and path.N the oldest.
	 */
	private int logFileCnt = 20;
	private File logFile = null;
	private int oneLogFileSize = 5 * 1024 * 1024;//5M
	
	public static final int ROLL_BY_SIZE = 1;
	public static final int ROLL_BY_DAY = 2;
	private int rollType = ROLL_BY_SIZE;
	/**
	 * Holds the epoch millis of the next local midnight. It is set only by setRollType and after
	 * each day roll.
	 */
	private long nextRollTime;
	
	private static final String lineSeparator;
	
	static{
		lineSeparator = System.getProperty("line.separator");
	}
	
	/**
	 * Example with logFileCnt 3 and app.log: delete app.log.3, rename .2 to .3, rename .1 to .2,
	 * then rename app.log to app.log.1. Removing the oldest file first means no rename targets an
	 * existing file.
	 */
	private void rollFileImpl(){
		//尝试删除最旧的文件
		boolean rollFile = true;
		if(logFileCnt > 0){
			String maxName = new StringBuilder().append(logFilePath).append(".").append(logFileCnt).toString();
			File fileTmp = new File(maxName);
			if(fileTmp.exists()){
				rollFile = fileTmp.delete();
			}
			
			for(int i=logFileCnt-1;i>=1;i--){
				// Once a delete or rename fails, shifting stops and the current file is moved
				// aside with a millisecond suffix instead.
				if(!rollFile){
					break;
				}
				
				String oldName = new StringBuilder().append(logFilePath).append(".").append(i).toString();
				String newName = new StringBuilder().append(logFilePath).append(".").append(i+1).toString();
				fileTmp = new File(oldName);
				if(fileTmp.exists()){
					rollFile = fileTmp.renameTo(new File(newName));
				}
			}
			
			//修改当前文件
			if(rollFile){
				fileTmp = new File(logFilePath);
				if(fileTmp.exists()){
					rollFile = fileTmp.renameTo(new File(new StringBuilder().append(logFilePath).append(".1").toString()));
				}
			}
		}
		
		// A count of zero or less keeps no numbered backups, so each roll renames the file to
		// path.<currentTimeMillis>. The result of that rename is ignored.
		if(logFileCnt <= 0 || !rollFile){
			//修改当前文件
			File fileTmp = new File(logFilePath);
			fileTmp.renameTo(new File(new StringBuilder().append(logFilePath).append(".").append(System.currentTimeMillis()).toString()));
		}
	}
	
	private boolean rollFileCheckBySize(){
		if(logFile.length() > oneLogFileSize){
			// The stream is closed before the renames, and the file is reopened afterwards so
			// writing continues in a fresh file at logFilePath.
			closeFileStream();
			rollFileImpl();
			openLogFile();
			return true;
		}
		return false;
	}
	
	private boolean rollFileCheckByDay(){
		long currTime = System.currentTimeMillis();
		// The roll happens on the first write at or after midnight. The next roll time is
		// recomputed from that moment, so several quiet days produce a single roll.
		if(currTime >= nextRollTime){
			closeFileStream();
			rollFileImpl();
			calcNextRollTimeByDay();
			openLogFile();
			return true;
		}
		return false;
	}
	
	public boolean rollFileCheck(){
		synchronized(this){//一把大锁
			// A null logFile means no file is open (file output is off or the open failed), so
			// there is nothing to roll.
			if(logFile == null){
				return false;
			}
			
			if(this.rollType == ROLL_BY_SIZE){
				return rollFileCheckBySize();
			}else if(this.rollType == ROLL_BY_DAY){
				return rollFileCheckByDay();
			}
			
			return false;
		}
	}
	
	@Override
	public void forceLog(Object msg){
		try{
        	// Layout: date-time, ":", thread name, "->", message, then the platform line
        	// separator.
        	final String logLine = CommonUtil.getDateTimeString(Calendar.getInstance(), true)+":"+Thread.currentThread().getName()+"->"
						+String.valueOf(msg)+lineSeparator;
        	if(logToConsole){
        		System.out.print(logLine);
        	}
        	
        	//unsynchronized
        	if(logToFile){
        		synchronized(this){//一把大锁
        			if(logToFile){
        				rollFileCheck();
        				// After a failed open, logStream is System.out, so lines meant for the
        				// file go to standard output.
        				logStream.append(logLine);
        			}
        		}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
	}

	@Override
	public void forceLog(Object msg, Throwable ex){
		try{
        	final String logLine = CommonUtil.getDateTimeString(Calendar.getInstance(), true)+":"+Thread.currentThread().getName()+"->"
						+String.valueOf(msg)+lineSeparator;
        	
        	// Console and file output of both the message and its trace happen under one lock.
        	synchronized(this){//一把大锁
        		if(logToConsole){
	    			System.out.print(logLine);
	    			if(ex != null){
	    				ex.printStackTrace(System.out);
	    			}else{
	    				System.out.print("Throwable is null");
	    			}
	    			System.out.println();
	    		}
	    		if(logToFile){
	    			rollFileCheck();
	    			logStream.print(logLine);
	    			if(ex != null){
	    				ex.printStackTrace(logStream);
	    			}else{
	    				logStream.print("Throwable is null");
	    			}
	    			logStream.println();
	    		}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * This shared instance is created when the class initializes, with a DEBUG threshold and
	 * console output only.
	 */
	private static ConsoleOrFileLogger debugInstance = new ConsoleOrFileLogger(LOGLEVEL_DEBUG);
	
	public static ConsoleOrFileLogger getDebugLogger(){
		return debugInstance;
	}
	
	public ConsoleOrFileLogger(){}
	
	public ConsoleOrFileLogger(int logLevel){
		super(logLevel);
	}
	
	public boolean isLogToFile() {
		return logToFile;
	}

	private void openLogFile(){
		if(logToFile == false){
			return ;
		}
		logFile = new File(logFilePath);
		File dir=logFile.getParentFile();
		if(dir!=null&&!dir.exists()){
			dir.mkdirs();
		}
		int tryCnt=0;
		String oldLogFilePath = this.logFilePath;
		// Up to three attempts are made. After each failure the path becomes app.log_retry1, then
		// app.log_retry2, and so on. A successful retry name stays in logFilePath for later rolls
		// and for getLogFilePath.
		while(tryCnt < 3){
			tryCnt++;
			try {
				fos = new FileOutputStream(logFile,true);
				if(lockFile){
					fileLock = fos.getChannel().tryLock();
					// tryLock returns null when another process holds the lock, and this attempt
					// then counts as failed.
					if(fileLock == null){
						System.err.println("lock logFile failed[openLogFile_fos.getChannel().tryLock() return null]!");
						fos.close();
						fos = null;
					}else{
						break;
					}
				}else{
					break;
				}
			} catch (IOException e) {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e1) {
					}
				}
				fos = null;
				System.err.println("open logFile error:"+e.toString());
			}
			logFilePath = new StringBuilder().append(oldLogFilePath).append("_retry").append(tryCnt).toString();
			logFile = new File(logFilePath);
		}
		
		if(fos != null){
			try {
				logStream = new PrintStream(fos, false, charsetName);
			} catch (Exception e) {
				System.err.println("new PrintStream error:"+e.toString());
				try {
					fos.close();
				} catch (IOException e1) {
				}
				fos = null;
				fileLock = null;
				logFile = null;
				logStream = System.out;
			}
		}else{
			logFile = null;
			System.err.println("open logFile failed,log to console!");
			logStream = System.out;
		}
	}
	
	public void setLogToFile(boolean logToFile) {
		synchronized(this){//一把大锁
			// Nothing happens when the value is unchanged, so a repeated setLogToFile(true) does
			// not open a second stream.
			if(this.logToFile != logToFile){
				this.logToFile = logToFile;
				if(this.logToFile){
					openLogFile();
				}else{
					closeFileStream();
				}
			}
		}
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public void setLogFilePath(String logFilePath) {
		synchronized(this){//一把大锁
			// The old stream is closed, but the new path is opened only if file output is on,
			// because openLogFile returns early otherwise.
			if(this.logFilePath.equals(logFilePath) == false){
				closeFileStream();
				this.logFilePath = logFilePath;
				openLogFile();
			}
		}
	}

	
	public int getOneLogFileSize() {
		return oneLogFileSize;
	}

	public void setOneLogFileSize(int oneLogFileSize) {
		synchronized(this){//一把大锁
			this.oneLogFileSize = oneLogFileSize;
		}
	}

	public boolean isLogToConsole() {
		return logToConsole;
	}

	public void setLogToConsole(boolean logToConsole) {
		synchronized(this){//一把大锁
			this.logToConsole = logToConsole;
		}
	}

	public int getLogFileCnt() {
		return logFileCnt;
	}

	public void setLogFileCnt(int logFileCnt) {
		this.logFileCnt = logFileCnt;
	}

	public int getRollType() {
		return rollType;
	}
	
	private void calcNextRollTimeByDay(){
		// Uses the local time zone. For example, a call at 15:30 on the 4th gives 00:00:00.000 on
		// the 5th.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		this.nextRollTime = cal.getTimeInMillis();
	}

	public void setRollType(int rollType) {
		if(this.rollType != rollType){
			// Other values are ignored. Switching to day rolling computes the first midnight.
			if(rollType == ROLL_BY_SIZE || rollType == ROLL_BY_DAY){
				this.rollType = rollType;
				
				if(this.rollType == ROLL_BY_DAY){
					calcNextRollTimeByDay();
				}
			}
		}
	}

	public void closeFileStream(){
		synchronized(this){//一把大锁
			if(this.logFile != null){
				// Closing the PrintStream also closes the FileOutputStream and its channel, which
				// releases any FileLock, so the remaining fields are only cleared.
				logStream.close();
				fos = null;
				logStream = null;
				fileLock = null;
				logFile = null;
				
			}
			// While file output stays on (during a roll or a path change), writes go to System.out
			// instead of a null stream. When file output is turned off, logStream stays null and
			// getOut falls back to System.out.
			if(logToFile){
				logStream = System.out;
			}
		}
	}
	
	@Override
	protected void finalize(){
		closeFileStream();
	}

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}
	
	/**
	 * Anything written to the returned stream bypasses both level filtering and line formatting.
	 */
	public PrintStream getOut(){
		synchronized(this){
			if(logStream != null){
				return logStream;
			}
			return System.out;
		}
	}

	public boolean isLockFile() {
		return lockFile;
	}

	public void setLockFile(boolean lockFile) {
		if(this.lockFile != lockFile){
			if(lockFile){
				// With no file open, only the flag changes and the lock is taken at the next
				// openLogFile. If locking fails, the flag is left unchanged.
				if(logFile != null){
					try {
						fileLock = fos.getChannel().tryLock();
						if(fileLock == null){
							System.err.println("lock logFile failed[setLockFile_fos.getChannel().tryLock() return null]!");
							return;
						}
					} catch (IOException e) {
						System.err.println("lock logFile error[setLockFile_fos.getChannel().tryLock()]:"+e.toString());
						return;
					}
				}
			}else{
				try {
					if(fileLock != null){
						fileLock.release();
					}
				} catch (IOException e) {
					System.err.println("setLockFile_fileLock.release error:"+e.toString());
				}
				fileLock = null;
			}
			this.lockFile = lockFile;
		}
	}
}
