/*
 * Gathers JVM diagnostics through the platform management beans. Version and VM checks read system
 * properties, and the reporting methods append text about the OS, class loading, memory, garbage
 * collectors and threads to a Writer the caller supplies. A thread dump starts in
 * getDumpAllThreads, which fetches a ThreadInfo for each live thread id, and each one is formatted
 * by getThreadInfoString. On JDK 6 and later, lock and monitor details are reached by reflection,
 * gated by isJdk6AndAbove, which relies on the cached result of getJdkVersion. Heap dumps and the
 * dump-on-OOM option go through the HotSpot diagnostic MBean and throw on other VMs.
 */
package com.syvalor.util;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 提供JVM相关工具方法。
 *
 */
public class VMUtil {
	/**
	 * 缓存的JDK主要版本号。
	 */
	private static Integer jdkVersion = null;
	
	private VMUtil(){}

	/**
	 * 获取主要版本号(major version number)。
	 * 
	 * <p/>
	 * 如本地jvm的版本号为1.5.0_07，则返回5；
	 * 本地jvm的版本号为1.6.0_07，则返回6。
	 * @return 主要版本号。
	 */
	public static int getJdkVersion() {
		// After the first call the parsed version is kept in jdkVersion, so later calls skip
		// reading and parsing the property.
		if (jdkVersion != null) {
			return jdkVersion;
		}
		String version = System.getProperty("java.version");
		// Splits on literal dots: "1.6.0_07" gives ["1","6","0_07"] and "11.0.2" gives
		// ["11","0","2"], while a value with no dot such as "17" yields a single element.
		String[] versionArr = version.split("\\.");
		int minorVer = Integer.parseInt(versionArr[0]);
		// 旧格式为1.x.y，新格式(9及以上)首段即为主要版本号
		if(minorVer <= 1 && versionArr.length > 1){
			// In the old format the second segment is the major version: "1.6.0_07" starts with 1,
			// so 6 is taken. For "11.0.2" the first segment is already above 1 and stays 11.
			minorVer = Integer.parseInt(versionArr[1]);
		}
		if(minorVer >= 5){
			jdkVersion = new Integer(minorVer);
		}
		else{
			jdkVersion = new Integer(minorVer);
		}
		return jdkVersion;
	}
	
	/**
	 * 是否JDK5及以上版本。
	 * @return true -- JDK5及以上；false -- JDK5以下版本。
	 */
	public static boolean isJdk5AndAbove(){
		// Compares the major version from getJdkVersion with 5: "1.5.0_07" gives true and "1.4.2"
		// gives false.
		if(getJdkVersion() >= 5){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 是否JDK6及以上版本。
	 * @return true -- JDK6及以上；false -- JDK6以下版本。
	 */
	public static boolean isJdk6AndAbove(){
		// The thread-dump methods use this check to decide whether the JDK 6 lock APIs are reached
		// by reflection.
		if(getJdkVersion() >= 6){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 是否Hotspot Jvm。
	 * @return true -- Hotspot jvm; false 非hotspot jvm。
	 */
	public static boolean isHotSpotJvm(){
		String jvmName = System.getProperty("java.vm.name");
		// Matches "HotSpot" anywhere in java.vm.name, and a missing property gives false. heapDump
		// and setHeapDumpOnOOM check this before using the HotSpot diagnostic MBean.
		if(jvmName != null && jvmName.contains("HotSpot")){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否Windows OS。
	 * @return true -- windows os; false 非windows操作系统。
	 */
	public static boolean isWindowsOS(){
		String os = System.getProperty("os.name");
		// Only the leading "Win" or "win" is checked, so any os.name starting that way counts as
		// Windows.
		if(os.startsWith("Win") || os.startsWith("win")){
			return true;
		}
		return false;
	}
	
	/**
	 * 获取操作系统基础信息。
	 * @param writer 信息存放目标。
	 * @throws IOException
	 */
	public static void getOperateSysInfo(Writer writer) throws IOException{
		OperatingSystemMXBean osMxb = ManagementFactory.getOperatingSystemMXBean();
		// Writes two CRLF-separated lines, architecture and processor count first, then OS name
		// and version. Nothing is flushed or closed, which is left to the caller.
		writer.append("Arch:").append(osMxb.getArch())
		.append(";AvailableProccessors:").append(String.valueOf(osMxb.getAvailableProcessors()))
		.append("\r\nName:").append(osMxb.getName())
		.append(";Version:").append(osMxb.getVersion());
	}
	
	/**
	 * 获取JVM Class Loader基础信息。
	 * @param writer 信息存放目标。
	 * @throws IOException
	 */
	public static void getClassLoadingInfo(Writer writer) throws IOException{
		ClassLoadingMXBean cldMxb = ManagementFactory.getClassLoadingMXBean();
		// Writes one line with the current, total-ever and unloaded class counts plus the verbose
		// flag.
		writer.append("ClassLoader:LoadedClassCount:").append(String.valueOf(cldMxb.getLoadedClassCount()))
		.append(";TotalLoadedClassCount:").append(String.valueOf(cldMxb.getTotalLoadedClassCount()))
		.append(";UnLoadedClassCount:").append(String.valueOf(cldMxb.getUnloadedClassCount()))
		.append(";Verbose:").append(String.valueOf(cldMxb.isVerbose()));
	}
	
	/**
	 * 获取JVM 内存使用情况。
	 * @param writer 信息存放目标。
	 * @throws IOException
	 */
	public static void getMemoryUsage(Writer writer) throws IOException{
		MemoryMXBean mMxb = ManagementFactory.getMemoryMXBean();
		// MemoryUsage.toString reports init, used, committed and max. The first line has no
		// leading newline, so the caller supplies any separator before it.
		writer.append("HeapMemoryUsage:").append(mMxb.getHeapMemoryUsage().toString());
		writer.append("\r\nNonHeapMemoryUsage:").append(mMxb.getNonHeapMemoryUsage().toString());
		writer.append("\r\nObjectPendingFinalizationCount:").append(String.valueOf(mMxb.getObjectPendingFinalizationCount()))
		.append(";Verbose:").append(String.valueOf(mMxb.isVerbose()));
	}
	
	/**
	 * 获取JVM GC情况。
	 * @param writer 信息存放目标。
	 * @throws IOException
	 */
	public static void getGCInfo(Writer writer) throws IOException{
		List<GarbageCollectorMXBean> gcMxbs = ManagementFactory.getGarbageCollectorMXBeans();
		writer.append("GarbageCollectors:");
		// Writes one CRLF-started block per collector. CollectionCount and CollectionTime can be
		// -1 when a collector does not report them.
		for(GarbageCollectorMXBean gcMxb : gcMxbs){
			writer.append("\r\nName:").append(gcMxb.getName())
			.append(";Valid:").append(String.valueOf(gcMxb.isValid()))
			.append(";MemoryPoolNames:").append(Arrays.toString(gcMxb.getMemoryPoolNames()));
			writer.append("\r\nCollectionCount:").append(String.valueOf(gcMxb.getCollectionCount()))
			.append(";CollectionTime(ms):").append(String.valueOf(gcMxb.getCollectionTime()));
		}
	}
	
	/**
	 * 获取线程简要信息。
	 * @param writer 信息存放目标。
	 * @throws IOException
	 */
	public static void getThreadBriefInfo(Writer writer) throws IOException{
		ThreadMXBean threadMxb = ManagementFactory.getThreadMXBean();
		writer.append("there are "+threadMxb.getThreadCount()+" threads");
	}
	
	/**
	 * dump所有生存线程详细信息。
	 * @param writer 信息存放目标。
	 * @throws IOException
	 */
	public static void getDumpAllThreads(Writer writer) throws IOException{
		ThreadMXBean threadMxb = ManagementFactory.getThreadMXBean();
		// The ids are taken once, so a thread that ends before getThreadInfo runs yields a null
		// entry, which the loop below skips.
		long[] threadIds = threadMxb.getAllThreadIds();
		writer.append("there are "+threadIds.length+" threads\r\n");
		writer.append("---------------------------------------------------\r\n");
		ThreadInfo[] threadInfos = null;
		// On JDK 6 and later, getThreadInfo(long[], boolean, boolean) is invoked by reflection
		// with both flags true, so each ThreadInfo carries its locked monitors and synchronizers,
		// and any reflective failure is rethrown unchecked. The one-argument form used otherwise
		// returns infos without stack frames, so getThreadInfoString falls back to the Thread's
		// own stack.
		if(isJdk6AndAbove()){
			try{
				Method method = ThreadMXBean.class.getMethod("getThreadInfo", threadIds.getClass(), boolean.class, boolean.class);
				threadInfos = (ThreadInfo[])method.invoke(threadMxb, threadIds, true, true);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}else{
			threadInfos = threadMxb.getThreadInfo(threadIds);
		}
		
		Thread[] threadArr = null;
		// With ids [1, 5, 9] where thread 5 has exited, entries 0 and 2 are written and entry 1 is
		// skipped.
		for(int i=0; i<threadInfos.length; i++){
			if(threadInfos[i] == null){
				continue;
			}
			// The separator is keyed on the array index, not on what has already been written.
			if(i > 0){
				writer.append("\r\n");
			}
			Thread relThd = null;
			// The array from CommonUtil.getAllThreads is fetched on the first non-null entry and
			// reused for every later match.
			if(threadArr == null){
				threadArr = CommonUtil.getAllThreads();
			}
			// Matches by id without breaking, so the last match wins. No match leaves relThd null,
			// and getThreadInfoString accepts that.
			for(Thread thread : threadArr){
				if(thread.getId() == threadInfos[i].getThreadId()){
					relThd = thread;
				}
			}
			writer.append(getThreadInfoString(threadInfos[i], relThd));
		}
	}
	
	/**
	 * 获取线程详细信息。
	 * @param ti 线程信息对象。
	 * @param thread 对应的线程对象，可为null。
	 * @return 线程详细信息。
	 */
	public static String getThreadInfoString(ThreadInfo ti, Thread thread) {
		// Builds a jstack-style header: quoted name, id and state, then the lock, lock-owner,
		// suspended and native markers when present, then the blocked and waited counts.
		StringBuilder sb = new StringBuilder("\"" + ti.getThreadName() + "\"" +
				" Id=" + ti.getThreadId() + " " +
				ti.getThreadState());
		if (ti.getLockName() != null) {
			sb.append(" on " + ti.getLockName());
		}
		if (ti.getLockOwnerName() != null) {
			sb.append(" owned by \"" + ti.getLockOwnerName() +
					"\" Id=" + ti.getLockOwnerId());
		}
		if (ti.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (ti.isInNative()) {
			sb.append(" (in native)");
		}
		sb.append(" \tblockedCnt:"+ti.getBlockedCount()+";waitedCnt:"+ti.getWaitedCount()).append("\n");
		Object lockInfo = null;
		Object[] lockedMonitors = null;
		// LockInfo and MonitorInfo are read by reflection on JDK 6 and later. On older VMs both
		// stay null, which skips all lock output below.
		if(isJdk6AndAbove()){
			try{
				Method lockInfoMethod = ti.getClass().getMethod("getLockInfo");
				lockInfo = lockInfoMethod.invoke(ti);
				lockInfoMethod = ti.getClass().getMethod("getLockedMonitors");
				lockedMonitors = (Object[])lockInfoMethod.invoke(ti);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}
		int i = 0;
		StackTraceElement[] stackTrace = ti.getStackTrace();
		// A non-empty ThreadInfo stack is walked frame by frame. When it is empty, the matched
		// Thread's stack is printed instead, without lock annotations.
		if(stackTrace.length > 0){
			for (; i < stackTrace.length; i++) {
				StackTraceElement ste = stackTrace[i];
				sb.append("\tat " + ste.toString());
				sb.append('\n');
				if(isJdk6AndAbove()){
					// The lock being waited on is printed right after the top frame, labelled by
					// state. Other states print nothing.
					if (i == 0 && lockInfo != null) {
						Thread.State ts = ti.getThreadState();
						switch (ts) {
						case BLOCKED:
							sb.append("\t-  blocked on " + lockInfo);
							sb.append('\n');
							break;
						case WAITING:
							sb.append("\t-  waiting on " + lockInfo);
							sb.append('\n');
							break;
						case TIMED_WAITING:
							sb.append("\t-  waiting on " + lockInfo);
							sb.append('\n');
							break;
						default:
						}
					}

					// Each locked monitor is printed under the frame whose index equals its locked
					// stack depth, so depth 2 appears after the third "at" line.
					// getLockedStackDepth is looked up once on the first element's class and
					// reused for all monitors.
					if (lockedMonitors != null && lockedMonitors.length > 0) {
						try{
							Method depthMethod = lockedMonitors[0].getClass().getMethod("getLockedStackDepth");
							for (Object monitor: lockedMonitors) {
								Integer depth = (Integer)depthMethod.invoke(monitor);
								if (depth == i) {
									sb.append("\t-  locked " + monitor);
									sb.append('\n');
								}
							}
						}catch(Exception e){
							throw new RuntimeException(e);
						}
					}
				}
			}
		}else{
			if(thread != null){
				StackTraceElement[] stArr = thread.getStackTrace();
				for(int j=0; j<stArr.length; j++){
					sb.append("\tat ").append(String.valueOf(stArr[j])).append('\n');
				}
			}
		}
		// Locked ownable synchronizers are listed after the stack with their count, and an empty
		// array writes nothing.
		if(isJdk6AndAbove()){
			Object[] locks = null;
			try{
				locks = (Object[])ti.getClass().getMethod("getLockedSynchronizers").invoke(ti);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
			
			if (locks != null && locks.length > 0) {
				sb.append("\n\tNumber of locked synchronizers = " + locks.length);
				sb.append('\n');
				for (Object synchronizer: locks) {
					sb.append("\t- " + synchronizer);
					sb.append('\n');
				}
			}
		}
		sb.append('\n');
		// When a Thread was matched, its toString and both class loaders are appended. A null
		// thread omits these lines.
		if(thread != null){
			sb.append("Thread.toString:[").append(thread).append("]\n");
			sb.append("Thread.getContextClassLoader:[").append(thread.getContextClassLoader()).append("]\n");
			sb.append("Thread.getClass.getClassLoader:[").append(thread.getClass().getClassLoader()).append("]\n");
		}
		return sb.toString();
	}
	
	/**
	 * dump 堆文件。
	 * @throws Exception
	 */
	public static void heapDump() throws Exception{
		if(isHotSpotJvm()){
			// The relative name embeds the current time in milliseconds, so the file lands in the
			// JVM's working directory. The true argument limits the dump to live objects.
			String fileName = "heapdump-"+System.currentTimeMillis()+".hprof";
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName on = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
			Object[] params = new Object[]{fileName, Boolean.TRUE};
			String[] signatures = new String[]{"java.lang.String", "boolean"};
			// The signature array must match dumpHeap(String, boolean), with the primitive name
			// "boolean", for the MBean server to find the operation.
			server.invoke(on, "dumpHeap", params, signatures);
		}else{
			throw new UnsupportedOperationException("heapDump not implemented on jvm["+System.getProperty("java.vm.name")+"]");
		}
	}
	
	/**
	 * 设置内存溢出(OOM)时自动dump堆文件。
	 * @throws Exception
	 */
	public static void setHeapDumpOnOOM() throws Exception{
		if(isHotSpotJvm()){
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName on = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
			// setVMOption takes its value as a string, so "true" is passed rather than
			// Boolean.TRUE. The option affects later OutOfMemoryErrors in this JVM.
			Object[] params = new Object[]{"HeapDumpOnOutOfMemoryError", "true"};
			String[] signatures = new String[]{"java.lang.String", "java.lang.String"};
			server.invoke(on, "setVMOption", params, signatures);
		}else{
			throw new UnsupportedOperationException("setHeapDumpOnOOM not implemented on jvm["+System.getProperty("java.vm.name")+"]");
		}
	}
}
