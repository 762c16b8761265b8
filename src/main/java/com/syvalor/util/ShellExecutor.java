/*
 * Starts external processes and passes their output, line by line, to a ShellInfoCallBack. Each
 * execute method calls begin and starts the process. processOutAutoFlush then starts one reader
 * thread for stdout and one for stderr, which call write or writeError for each line. The stderr
 * reader ends with stdErrorOver. The stdout reader calls stdInOver, waits for the stderr reader,
 * then calls complete. The callback keeps the process and both threads, so forceStop and isRunning
 * can use them.
 */
package com.syvalor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 主要两个方法
 *  {@link ShellExecutor#executeShell(String, ShellInfoCallBack, String)}
 *  只需要在shellStr传递shell即可，
 *  程序可以自动识别当前系统来选择什么shell命令。
 *  {@link ShellExecutor#executeCmdAsDos(String, ShellInfoCallBack, String)}
 *  可以直接执行命令，如dir,copy等等，只能在windows里哟。
 */
public class ShellExecutor
{
	public static abstract class ShellInfoCallBack
	{
		/**
		 * These three fields stay null until processOutAutoFlush fills them.
		 */
		Thread thread;
		Thread errThread;
		Process process;
		public Thread getThread()
		{
			return thread;
		}
		public Thread getErrThread()
		{
			return errThread;
		}
		public Process getProcess()
		{
			return process;
		}
		public  void begin()
		{
			//默认实现
		}
		public  void write(String text)
		{
			//默认实现
		}
		public  void writeError(String text)
		{
			//默认实现
		}
		public  void stdInOver()
		{
			//默认实现
		}
		public  void stdErrorOver()
		{
			//默认实现
		}
		public  void complete()
		{
			//默认实现
		}
		public boolean isWaitProcess()
		{
			//默认实现
			return false;
		}
		public void forceStop()
		{
			if(process!=null)
			{
				try
				{
					// exitValue throws IllegalThreadStateException while the process is still
					// running, so destroy is called only on a live process.
					this.process.exitValue();
				}
				catch(IllegalThreadStateException e)
				{
					process.destroy();
				}
			}
		}
		public boolean isRunning()
		{
			// Looks at the reader threads rather than the process; they end when the streams reach
			// end of file.
			if(thread!=null&&thread.isAlive()) return true;
			if(errThread!=null&&errThread.isAlive()) return true;
			return false;
		}
	}
	static class PrintResultThd implements Runnable
	{
		Process process;
		ShellInfoCallBack wsi;
		BufferedReader input;
		/**
		 * true reads the process's stdout (getInputStream); false reads stderr.
		 */
		boolean stdIn;
		PrintResultThd(Process process,ShellInfoCallBack wsi,boolean stdIn)
		{
			this.process=process;
			this.wsi=wsi;
			this.stdIn=stdIn;
			if(stdIn) this.input=new BufferedReader(new InputStreamReader(process.getInputStream()));
			else this.input=new BufferedReader(new InputStreamReader(process.getErrorStream()));
		}
		public void run()
		{
			try
			{
				String line;
				while ((line = input.readLine()) != null)
				{
					if(wsi!=null)
					{
						// Locking on the callback stops write and writeError from running at the
						// same time across the two reader threads.
						synchronized(wsi)
						{
							if(stdIn) wsi.write(line);
							else wsi.writeError(line);
						}
					}
				}
				input.close();
				
				if(wsi!=null&&!stdIn)
				{
					wsi.stdErrorOver();
				}
				// complete is called only by the stdout reader, after stdInOver and after the
				// stderr reader finishes.
				if(wsi!=null&&stdIn)
				{
					wsi.stdInOver();
					try
					{
						Thread errThd=wsi.getErrThread();
						if(errThd!=null) errThd.join();
					}
					catch(InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					wsi.complete();
				}
			}
			catch(IOException e)
			{
				// An IOException ends the reader thread and skips the end callbacks.
				throw new RuntimeException(e);
			}
		}
	}
	public static void executeCmdAsDos(String cmdStr,ShellInfoCallBack wsi,String dir)
	{
		if(VMUtil.isWindowsOS())
		{
			if(wsi!=null) wsi.begin();
			Process p=getProcessByCmd("cmd.exe /c "+cmdStr,null,dir);
			processOutAutoFlush(p,wsi);
		}
		else
		{
			// On other systems this throws before begin is called.
			throw new RuntimeException("only support windows!!");
		}
	}
	public static void executeShell(String shellStr,ShellInfoCallBack wsi,String dir)
	{
		if(wsi!=null) wsi.begin();
		// The array form passes shellStr as a single argument instead of splitting it on spaces:
		// "ls -l | wc" becomes {"sh","-c","ls -l | wc"}.
		String[] cmdArr=new String[3];
		if(VMUtil.isWindowsOS())
		{
			cmdArr[0]="cmd";
			cmdArr[1]="/C";
		}
		else
		{
			cmdArr[0]="sh";
			cmdArr[1]="-c";
		}
		cmdArr[2]=shellStr;
		Process p=getProcessByCmd(cmdArr,null,dir);
		processOutAutoFlush(p,wsi);
	}
	public static void processOutAutoFlush(Process p,ShellInfoCallBack wsi)
	{
		// With a null callback the process's output is read and discarded.
		if(wsi!=null)
		{
			Thread thd=new Thread(new PrintResultThd(p,wsi,true));
			Thread thdError=new Thread(new PrintResultThd(p,wsi,false));
			if(wsi!=null)
			{
				wsi.process=p;
				wsi.thread=thd;
				wsi.errThread=thdError;
			}
			// The stderr reader starts first: the stdout reader joins it before complete, and a join
			// on a thread not yet started returns at once.
			thdError.start();
			thd.start();
			
			// When isWaitProcess is true the caller blocks until both readers finish; complete has
			// run by then, since the stdout reader calls it before ending.
			if(wsi.isWaitProcess())
			{
				try
				{
					thd.join();
					thdError.join();
				}
				catch(InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		else
		{
			new Thread(new PrintResultThd(p,null,true)).start();
			new Thread(new PrintResultThd(p,null,false)).start();
		}
	}
	public static void executeCmdAsDB2Cmd(String cmdStr,ShellInfoCallBack wsi,String dir)
	{
		if(wsi!=null) wsi.begin();
		// Runtime.exec(String, ...) splits this string on whitespace into the program and its
		// arguments.
		Process p=getProcessByCmd("db2cmd "+cmdStr,null,dir);
		processOutAutoFlush(p,wsi);
	}
	public static Process getProcessByCmd(String cmd,String[] envp,String dir)
	{
		try
		{
			String[] envpArg=new String[0];
			// Looks up Runtime.exec(String, String[], File) by reflection; envpArg only supplies
			// the String[] class. A null envp makes the child inherit this process's environment.
			Method method=Runtime.class.getMethod("exec",String.class,envpArg.getClass(),File.class);
			return (Process)method.invoke(Runtime.getRuntime(), cmd,envp,CommonUtil.instanceFile(dir));
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch(SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			// Unwraps the reflection wrapper so that exec's own exception, such as an IOException,
			// becomes the cause.
			throw new RuntimeException(e.getCause());
		}
	}
	public static Process getProcessByCmd(String[] cmd,String[] envp,String dir)
	{
		try
		{
			String[] envpArg=new String[0];
			// Same as the String version but calls exec(String[], String[], File), so each array
			// element is passed as one argument.
			Method method=Runtime.class.getMethod("exec",cmd.getClass(),envpArg.getClass(),File.class);
			return (Process)method.invoke(Runtime.getRuntime(), cmd,envp,CommonUtil.instanceFile(dir));
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch(SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e.getCause());
		}
	}
}
