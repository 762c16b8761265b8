package com.syvalor.nio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test backend on loopback: answers each line with "name:line"; the line "bye" closes the
 * connection from the backend side.
 */
public class EchoBackend implements Runnable, AutoCloseable
{
	private final ServerSocket ss;
	private final String name;

	public EchoBackend(String name) throws IOException
	{
		this.name = name;
		this.ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return this.ss.getLocalPort();
	}

	public void run()
	{
		while (!this.ss.isClosed())
		{
			try
			{
				final Socket s = this.ss.accept();
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						serve(s);
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket skt = s)
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(skt.getInputStream(), StandardCharsets.UTF_8));
			OutputStream os = skt.getOutputStream();
			String line;
			while ((line = br.readLine()) != null && !line.equals("bye"))
			{
				os.write((this.name + ":" + line + "\n").getBytes(StandardCharsets.UTF_8));
				os.flush();
			}
		} catch (IOException e)
		{
		}
	}

	public void close() throws IOException
	{
		this.ss.close();
	}
}
