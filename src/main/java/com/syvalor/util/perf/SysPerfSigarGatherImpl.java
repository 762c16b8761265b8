/*
 * Collects host and process performance data through the Sigar library and writes it as text to
 * one registered PrintStream. canStartMonitor must succeed first: it creates the Sigar Shell,
 * takes its Sigar handle and records the current process id, which the per-process queries reuse.
 * registerShellOut then points both the field printStream and the shell's own out and err streams
 * at the same stream, so output from Sigar commands such as Df or Ps lands next to this class's
 * own lines. Each public gather method prints a time and thread header, catches every Throwable
 * and prints it instead of throwing. close drops the handles and resets status so the next
 * canStartMonitor probes again.
 */
package com.syvalor.util.perf;

import com.syvalor.util.CommonUtil;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcStat;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarNotImplementedException;
import org.hyperic.sigar.Swap;
import org.hyperic.sigar.cmd.Df;
import org.hyperic.sigar.cmd.Ifconfig;
import org.hyperic.sigar.cmd.Iostat;
import org.hyperic.sigar.cmd.NetInfo;
import org.hyperic.sigar.cmd.Netstat;
import org.hyperic.sigar.cmd.Ps;
import org.hyperic.sigar.cmd.Shell;
import org.hyperic.sigar.cmd.SysInfo;
import org.hyperic.sigar.cmd.Who;
import org.hyperic.sigar.shell.ShellBase;

public class SysPerfSigarGatherImpl implements SysPerfGather{
	/**
	 * Command shell from Sigar; every command object built in the gather methods is given it and
	 * writes through its out stream, which registerShellOut replaces.
	 */
	private Shell shell;
	private Sigar sigar;
	/**
	 * Process id of this JVM as Sigar reports it, set in canStartMonitor; 0 before that and again
	 * after close.
	 */
	private long currPid = 0;
	/**
	 * Target of all output; null until registerShellOut runs and again after close.
	 */
	private volatile PrintStream printStream;
	/**
	 * One of STATUS_UNCHECK, STATUS_UNABLE or STATUS_ABLE; the probe in canStartMonitor runs only
	 * while it is STATUS_UNCHECK, so one failed load is remembered until close.
	 */
	private int status = STATUS_UNCHECK;
	/**
	 * 收集CPU信息
	 */
	public void gatherCpu(){
		try{
			this.printTimeAndThreadSign();
			CpuPerc cpuPerc = sigar.getCpuPerc();
			printStream.println(cpuPerc);
		}catch(Throwable e){
			printStream.println("gatherCpu error:"+e.toString());
		}
	}
	/**
	 * 收集内存信息
	 */
	public void gatherMemory(){
		try{
			// The inner catch confines a SigarException to the host memory and swap lines, so the
			// Java heap figures below are still printed.
			try{
				this.printTimeAndThreadSign();
				Mem mem = sigar.getMem();
		        DecimalFormat df = new DecimalFormat("0.##");
		        // Sigar sizes are bytes shown as whole KB by integer division, e.g. 2147483648
		        // bytes prints as 2097152K; the free percent keeps at most two decimals.
		        String memStr = "Mem: "+(mem.getTotal()/1024)
		        +"K av, "+(mem.getUsed()/1024)
		        +"K used, "+(mem.getFree()/1024)
		        +"K free, "+df.format(mem.getFreePercent())+"% free";
		        printStream.println(memStr);
		        Swap swap = sigar.getSwap();
		        printStream.println(swap);
			}catch(SigarException e){
				printStream.println("gatherMemory&Swap:"+e.toString());
			}
	        Runtime rt = Runtime.getRuntime();
	        String javaMem = "JavaHeap:total:"+CommonUtil.getFileSizeDesc(rt.totalMemory())
	        +";max:"+CommonUtil.getFileSizeDesc(rt.maxMemory())
	        +";free:"+CommonUtil.getFileSizeDesc(rt.freeMemory());
	        printStream.println(javaMem);
		}
		catch(Throwable e){
			printStream.println("gatherMemory error:"+e.toString());
		}
	}
	/**
	 * 收集进程状态信息
	 */
	public void gatherProcStat(){
		try{
			// Each query has its own try so one SigarException does not stop the rest; the outer
			// catch takes any other Throwable.
			try{
				this.printTimeAndThreadSign();
				ProcStat procStat = sigar.getProcStat();
				printStream.println("ProcStat: "+procStat);
			}catch(SigarException e){
				printStream.println("ProcStat: "+e.toString());
			}
			try{
				// The per-process queries use currPid, so canStartMonitor must have run first.
				ProcState procState = sigar.getProcState(this.currPid);
				printStream.println("CurrProcState: "+procState);
			}catch(SigarException e){
				printStream.println("CurrProcState: "+e.toString());
			}
			try{
				ProcMem procMem = sigar.getProcMem(this.currPid);
				printStream.println("CurrProcMem: "+procMem);
			}catch(SigarException e){
				printStream.println("CurrProcMem: "+e.toString());
			}
			try{
				ProcCpu procCpu = sigar.getProcCpu(this.currPid);
				printStream.println("CurrProcCpu: "+procCpu);
			}catch(SigarException e){
				printStream.println("CurrProcCpu: "+e.toString());
			}
			try{
				// Only SigarNotImplementedException is caught here; any other failure of getProcFd
				// goes to the outer catch and ends the method.
				ProcFd procFd = sigar.getProcFd(this.currPid);
				printStream.println("CurrProc open file descriptors="+procFd.getTotal());
			}catch(SigarNotImplementedException e){
				printStream.println("CurrProc open file descriptors not impl");
			}
		}catch(Throwable e){
			printStream.println("gatherProcStat error:"+e.toString());
		}
	}
	/**
	 * 收集文件系统信息
	 */
	public void gatherFileSys(){
		try{
			this.printTimeAndThreadSign();
			printStream.println("FileSystem:");
			// Df and Iostat run with no arguments and print through the shell's out stream, which
			// registerShellOut set to printStream.
			Df dfCmd = new Df(shell);
			dfCmd.processCommand(new String[0]);
			printStream.println("IoStat:");
			Iostat iostatCmd = new Iostat(shell);
			iostatCmd.processCommand(new String[0]);
		}catch(Throwable e){
			printStream.println("gatherFileSys error:"+e.toString());
		}
	}
	/**
	 * 收集网络信息
	 */
	public void gatherNetstat(){
		try{
			this.printTimeAndThreadSign();
			printStream.println("Netstat:");
			Netstat netstatCmd = new Netstat(shell);
			netstatCmd.processCommand(new String[]{"-s"});
		}catch(Throwable e){
			printStream.println("gatherNet error:"+e.toString());
		}
	}
	/**
	 * 收集网络信息
	 */
	public void gatherNet(){
		try{
			this.printTimeAndThreadSign();
			printStream.println("NetWork:");
			Ifconfig ifCfgCmd = new Ifconfig(shell);
			ifCfgCmd.processCommand(new String[0]);
		}catch(Throwable e){
			printStream.println("gatherNet error:"+e.toString());
		}
	}
	/**
	 * 注册打印输出流
	 * @param ps
	 * @throws Exception
	 */
	public void registerShellOut(PrintStream ps)throws Exception{
		// Needs shell, so canStartMonitor must have succeeded first; setting the field on a null
		// shell throws NullPointerException. Registering the same stream again skips the
		// reflection. Both out and err of ShellBase are replaced so command output and errors go
		// to ps, and printStream changes only after both sets succeed.
		if(this.printStream != ps){
			Field outFld = ShellBase.class.getDeclaredField("out");
			CommonUtil.chkAndSetFieldAccess(outFld);
			outFld.set(shell, ps);
			outFld = ShellBase.class.getDeclaredField("err");
			CommonUtil.chkAndSetFieldAccess(outFld);
			outFld.set(shell, ps);
			this.printStream = ps;
		}
	}
	/**
	 * 是否可以监测系统性能
	 * @return
	 */
	public boolean canStartMonitor(){
		// The probe loads the Sigar class through this class's loader and then creates the Shell;
		// any Throwable from either step marks the gatherer unable.
		if(this.status == STATUS_UNCHECK){
			String sigarClsName = "org.hyperic.sigar.Sigar";
			ClassLoader clsLoader = SysPerfSigarGatherImpl.class.getClassLoader();
			try{
				clsLoader.loadClass(sigarClsName);
				shell = new Shell();
				this.sigar = shell.getSigar();
				this.currPid = sigar.getPid();
				this.status = STATUS_ABLE;
			}catch(Throwable e){
				System.err.println("load "+sigarClsName+" error:"+e.toString());
				this.status = STATUS_UNABLE;
			}
		}
		if(this.status == STATUS_UNABLE){
			return false;
		}
		return true;
	}
	/**
	 * Header written before each section: date and time from CommonUtil, then the calling thread's
	 * name.
	 */
	private void printTimeAndThreadSign(){
		String tmp = CommonUtil.getDateTimeString( Calendar.getInstance(),true)+":"+Thread.currentThread().getName()+":";
		printStream.println(tmp);
	}
	/**
	 * 收集进程标准信息
	 */
	private void gatherProcessConstInfo(){
		try{
			String procMsg = "pid:"+this.currPid;
			// Cred and cred name are optional: their SigarException is swallowed and the field
			// left out, while a failure in any later step goes to the outer catch and skips the
			// remaining output.
			try {
				procMsg += ";cred=" + sigar.getProcCred(currPid);
			} catch (SigarException e) {
			}
			try {
				procMsg += ";credname=" + sigar.getProcCredName(currPid);
			} catch (SigarException e) {
			}
			ProcExe exe = sigar.getProcExe(currPid);
			String name = exe.getName();
			if (name.length() == 0) {
				name = "unknown";
			}
			procMsg += "\r\nname=" + name;
			procMsg += ";cwd=" + exe.getCwd();
			printStream.println(procMsg);
			String[] args = sigar.getProcArgs(currPid);
			printStream.println("procArgs:" + Arrays.toString(args));
			// Environment entries print one per line as key=value; modules below print with their
			// list index, e.g. 0=<first module>.
			Map envMap = sigar.getProcEnv(currPid);
			Iterator it = envMap.entrySet().iterator();
			StringBuilder sb = new StringBuilder(1024);
			sb.append("procEnv:");
	        while(it.hasNext()){
	        	Map.Entry ent = (Map.Entry)it.next();
	        	sb.append("\r\n").append(ent.getKey()).append("=").append(ent.getValue());
	        }
	        printStream.println(sb.toString());
	        sb.setLength(0);
	        sb.append("procModules:");
	        List modList = sigar.getProcModules(currPid);
	        for(int i=0; i<modList.size(); i++){
	        	sb.append("\r\n").append(i).append("=").append(modList.get(i));
	        }
	        printStream.println(sb.toString());
		}catch(Throwable e){
			printStream.println("gatherProcessConstInfo error:"+e.toString());
		}
	}
	/**
	 * 收集系统信息
	 */
	public void gatherSysInfo(){
		try{
			this.printTimeAndThreadSign();
			printStream.println("-------------------------------------------");
			printStream.println("SysPerformanceGather Start:");
			printStream.println("-------------------------------------------");
			printStream.println("System Info Start:");
			// Prints a banner, the SysInfo and NetInfo command output through the shell, then the
			// static details of this process.
			SysInfo sysInfoCmd = new SysInfo(shell);
			sysInfoCmd.processCommand(new String[0]);
			printStream.println("Net Info:");
			NetInfo netInfoCmd = new NetInfo(shell);
			netInfoCmd.processCommand(new String[0]);
			gatherProcessConstInfo();
			
			printStream.println("System Info End!");
		}catch(Throwable e){
			printStream.println("gatherSysInfo error:"+e.toString());
		}
	}
	/**
	 * 收集进程列表
	 */
	public void gatherProcessList(){
		try{
			this.printTimeAndThreadSign();
			printStream.println("ProcessList:");
			Ps psCmd = new Ps(shell);
			psCmd.processCommand(new String[0]);
		}catch(Throwable e){
			printStream.println("gatherProcessList error:"+e.toString());
		}
	}
	/**
	 * 收集登陆用户列表
	 */
	public void gatherWhoList(){
		try{
			this.printTimeAndThreadSign();
			printStream.println("WhoList:");
			Who whoCmd = new Who(shell);
			whoCmd.processCommand(new String[0]);
		}catch(Throwable e){
			printStream.println("gatherProcessList error:"+e.toString());
		}
	}
	/**
	 * 最后关闭
	 */
	public void close(){
		// Resetting status lets a later canStartMonitor build a new Shell; printStream stays null
		// until registerShellOut runs again.
		this.currPid = 0;
		this.printStream = null;
		this.status = STATUS_UNCHECK;
		this.sigar = null;
		if(this.shell != null){
			shell.shutdown();
			shell = null;
		}
	}
	public long getCurrProcessId(){
		return this.currPid;
	}
	public void finalize(){
		String msg = "SysPerfSigarGatherImpl is garbage collected";
		System.out.println(msg);
	}
}
