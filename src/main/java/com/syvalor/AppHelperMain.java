/*
 * Runs an interactive console that prints a menu of commands and then reads command lines from
 * standard input until "quit", end of input, or a command's return value stops it. Each line is
 * split into a command name and arguments. The name is looked up in the class list by simple or
 * fully qualified name. A matching class that implements ConsoleCmd is created through its no-arg
 * constructor: "help <name>" prints its arguments, and any other name runs it. The class list and
 * the description list are paired by index, so they must stay the same length and order.
 */
package com.syvalor;

import com.syvalor.exp.Parser;
import com.syvalor.http.service.DbHttpServer;
import com.syvalor.http.service.NIOHttpServer;
import com.syvalor.nio.SocketProxy;
import com.syvalor.nio.Socks5Proxy;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.tunnel.ReverseSocketMediator;
import com.syvalor.tunnel.ReverseSocketProxy;
import com.syvalor.tunnel.http.ReverseHttpMediator;
import com.syvalor.tunnel.http.ReverseHttpProxy;
import com.syvalor.util.ConsoleCmd;
import com.syvalor.util.perf.SysPerformanceGatherer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppHelperMain
{
	/**
	 * Menu order and lookup order both follow this array; entry i is described by cmdArrDesc[i].
	 */
	private static Class<?>[] cmdArrCls  = { 
											SocketProxy.class,
			                                Socks5Proxy.class, 
			                                HttpProxy.class,
			                                ReverseSocketProxy.class, 
			                                ReverseSocketMediator.class,
			                                ReverseHttpProxy.class,
			                                ReverseHttpMediator.class,
			                                SysPerformanceGatherer.class,
			                                DbHttpServer.class,
			                                NIOHttpServer.class,
			                                Parser.class};

	/**
	 * Must have at least as many entries as cmdArrCls, or getSupportedCmdStr throws
	 * ArrayIndexOutOfBoundsException when building the menu.
	 */
	private static String[] cmdArrDesc   = { 
											"A simple Socket Proxy",
											"A simple Socks5 Proxy", 
											"A simple Http Proxy",
											"A simple ReverseSocket Proxy,must use it with ReverseSocketMediator!",
											"A simple ReverseSocket Mediator,must use it with ReverseSocketProxy!",
											"A simple ReverseHttp Proxy,must use it with ReverseHttpMediator!",
											"A simple ReverseHttp Mediator,must use it with ReverseHttpProxy!",
											"A simple System Performance Gatherer", 
											"A simple block io http server",
											"A simple nonblock io http server",
											"A simple script parser" 
											};

	private static String getSupportedCmdStr()
	{
		// The capacity is only a size hint of 128 chars per command; the builder grows if the text
		// is longer.
		StringBuilder sb = new StringBuilder(128 * cmdArrCls.length);
		for (int i = 0; i < cmdArrCls.length; i++)
		{
			// The separator goes only between entries, so the text has no trailing CRLF, e.g.
			// "SocketProxy:A simple Socket Proxy\r\nSocks5Proxy:A simple Socks5 Proxy".
			if (i > 0)
			{
				sb.append("\r\n");
			}
			Class<?> cmdCls = cmdArrCls[i];
			sb.append(cmdCls.getSimpleName()).append(":").append(cmdArrDesc[i]);
		}
		return sb.toString();
	}

	/**
	 * Reads one line straight from System.in, without reading ahead, so that a command reading
	 * standard input itself (Parser, an interactive server) gets the lines that follow it.
	 * Returns null at end of input.
	 */
	private static String readLine() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int ch;
		// Stops at '\n' but keeps a preceding '\r'; the caller's trim() removes it. Bytes are
		// decoded with the platform default charset.
		while ((ch = System.in.read()) != -1 && ch != '\n')
		{
			baos.write(ch);
		}
		// A last line with no newline is still returned; only an end of input with nothing read
		// gives null, e.g. "abc" then EOF returns "abc", and the next call returns null.
		return (ch == -1 && baos.size() == 0) ? null : baos.toString();
	}

	private static void doWithStdInput()
	{
		while (true)
		{
			try
			{
				String cmdLine = null;
				if ((cmdLine = readLine()) != null)
				{
					cmdLine = cmdLine.trim();
					if (cmdLine.equals("quit"))
					{
						break;
					}
					else
					{
						// A blank line trims to "", and splitting "" yields one empty element, so
						// cmd is "" with no args; "help SocketProxy" gives cmd "help" and args
						// ["SocketProxy"].
						String[] cmdArr = cmdLine.split("\\s+");
						String cmd = cmdArr[0];
						int argLen = cmdArr.length - 1;
						String[] args = new String[argLen];
						if (argLen > 0)
						{
							System.arraycopy(cmdArr, 1, args, 0, argLen);
						}
						if (cmd.equals("help"))
						{
							if (argLen == 0)
							{
								outputTopMenu();
							}
							else
							{
								// Only the first argument is used; any extra words after the
								// command name are ignored.
								outputCmdHelp(args[0]);
							}
						}
						else
						{
							// Blank lines are skipped without printing "unsupported cmd".
							if (!cmd.equals(""))
							{
								int cmdMode = doWithCmd(cmd, args);
								// mode 3 means the command asked the whole programme to exit
								if (cmdMode == ConsoleCmd.DOCMD_ASYNC_SHIFT)
								{
									return;
								}
							}
						}
					}
				}
				else
				{
					// End of standard input ends the loop just like "quit".
					break;
				}
			}
			catch (Exception e)
			{
				// Any exception from one line is printed and followed by a one-second pause, and
				// then the loop reads the next line instead of exiting.
				e.printStackTrace();
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	private static void outputCmdHelp(String cmd)
	{
		for (int i = 0; i < cmdArrCls.length; i++)
		{
			Class<?> cmdCls = cmdArrCls[i];
			// Accepts "Parser" or "com.syvalor.exp.Parser"; the first matching entry wins.
			if (cmdCls.getSimpleName().equals(cmd) || cmdCls.getName().equals(cmd))
			{

				if (ConsoleCmd.class.isAssignableFrom(cmdCls))
				{
					try
					{
						// Needs an accessible no-arg constructor; any failure is printed, not
						// rethrown.
						ConsoleCmd consoleCmd = (ConsoleCmd) cmdCls.newInstance();
						consoleCmd.outputCmdArgs(System.out);
					}
					catch (Exception e)
					{
						System.out.println(new StringBuilder("outputCmdHelp error:").append(e.toString()));
					}
				}
				else
				{
					System.out.println(new StringBuilder("unsupported cmd:").append(cmd));
				}
				// Returning on the first match means the message after the loop is printed only
				// for names not in the list.
				return;
			}
		}
		System.out.println(new StringBuilder("unsupported cmd:").append(cmd));
	}

	private static int doWithCmd(String cmd, String[] args)
	{
		for (int i = 0; i < cmdArrCls.length; i++)
		{
			Class<?> cmdCls = cmdArrCls[i];
			if (cmdCls.getSimpleName().equals(cmd) || cmdCls.getName().equals(cmd))
			{
				if (ConsoleCmd.class.isAssignableFrom(cmdCls))
				{
					try
					{
						ConsoleCmd consoleCmd = (ConsoleCmd) cmdCls.newInstance();
						// The command's own return value goes back to doWithStdInput, which
						// decides from it whether to keep reading input.
						return consoleCmd.newInstanceRun(args);
					}
					catch (Exception e)
					{
						System.out.println(new StringBuilder("doWithCmd error:").append(e.toString()));
					}
				}
				else
				{
					System.out.println(new StringBuilder("unsupported cmd:").append(cmd));
				}
				// Reached after a reflection failure or for a class that is not a ConsoleCmd; 1
				// keeps the console loop running.
				return 1;
			}
		}
		System.out.println(new StringBuilder("unsupported cmd:").append(cmd));
		return 1;
	}

	private static void outputTopMenu()
	{
		String topMenu = new StringBuilder("dboper application manager,supported cmd:\r\n").append(getSupportedCmdStr())
				.append("\r\n-------------------------------------------\r\nenter 'help [cmd]' to get information for start this cmd!\r\nenter 'quit' to exit this programme!")
				.toString();
		System.out.println(topMenu);
	}

	public static void main(String[] args)
	{
		// The menu is printed once at start-up; after that it appears only on a bare "help".
		outputTopMenu();
		doWithStdInput();
	}
}
