package com.syvalor.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import com.syvalor.util.ConsoleCmd;

/**
 * Test support: runs a server command the way the console starts it (newInstanceRun with -D
 * arguments, interactive), types console commands to it on its stdin and quits it.
 */
public class ConsoleServerRun
{
	private final LinkedBlockingQueue<Integer> stdin = new LinkedBlockingQueue<Integer>();
	private final Thread thread;
	private volatile int result = -1;
	private final InputStream oldIn = System.in;

	public ConsoleServerRun(final ConsoleCmd cmd, int listenPort, String... args) throws Exception
	{
		final List<String> argList = new ArrayList<String>(Arrays.asList(args));
		argList.add("-DlistenPort=" + listenPort);
		argList.add("-Dinteractive=true");
		System.setIn(new InputStream()
		{
			public int read() throws IOException
			{
				try
				{
					return stdin.take();
				} catch (InterruptedException e)
				{
					return -1;
				}
			}
		});
		this.thread = new Thread(new Runnable()
		{
			public void run()
			{
				result = cmd.newInstanceRun(argList.toArray(new String[0]));
			}
		});
		this.thread.setDaemon(true);
		this.thread.start();
		long end = System.currentTimeMillis() + 10000;
		while (!isBound(listenPort))
		{
			if (System.currentTimeMillis() > end || !this.thread.isAlive())
				fail("server did not listen on " + listenPort);
			Thread.sleep(20);
		}
	}

	static boolean isBound(int port)
	{
		try (ServerSocket ss = new ServerSocket())
		{
			ss.bind(new InetSocketAddress("127.0.0.1", port));
			return false;
		} catch (IOException e)
		{
			return true;
		}
	}

	/** Types one console line (e.g. exeScript:...) to the running server. */
	public void command(String line)
	{
		for (byte b : (line + "\n").getBytes(StandardCharsets.UTF_8))
			this.stdin.add(b & 0xFF);
	}

	/** Types quit and waits until the server has stopped and the command returned. */
	public void quit() throws Exception
	{
		command("quit");
		this.thread.join(10000);
		System.setIn(this.oldIn);
		assertEquals("newInstanceRun of an interactive server", ConsoleCmd.DOCMD_ASYNC_SHIFT, this.result);
	}
}
