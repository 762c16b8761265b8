/*
 * Runs a TCP proxy that, for each accepted client, opens a non-blocking connection to a target
 * server and pairs the two channels. The target is either one proxyedIp/proxyedPort pair or a
 * named list chosen round-robin. The setters keep the single pair mirrored as a list entry named
 * "default" and refuse to mix it with named entries. Before start, bufferSize is registered with
 * the buffer cache under BUFFER_ID and BUFFER_NAME.
 */
package com.syvalor.nio;

import com.syvalor.nio.channel.SocketProxyChnl;
import com.syvalor.util.ConsoleCmd;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketProxy extends NIOServer implements ConsoleCmd {
	protected String proxyedIp;
	protected int proxyedPort;
	protected List<ProxyedIpPort> proxyedIpPortList;

	public static class ProxyedIpPort {
		String name;
		String ip;
		int port;

		public ProxyedIpPort(String name, String ip, int port) {
			if (name == null || name.length() == 0) {
				throw new IllegalArgumentException("name is blank!");
			}
			if (ip == null || ip.length() == 0) {
				throw new IllegalArgumentException("ip is blank!");
			}

			this.name = name;
			this.ip = ip;
			this.port = port;
		}

	}

	/**
	 * Round-robin counter shared by all connection attempts; getAndIncrement keeps concurrent
	 * picks from getting the same value.
	 */
	protected AtomicInteger socketPxyInt = new AtomicInteger();
	/**
	 * Read once in onBeforeStart, so a change made after start does not reach the buffer cache.
	 */
	protected int bufferSize = 4 * 1024;

	public static int BUFFER_ID = 0;
	/**
	 * Static, so the Socks5Proxy constructor overwriting it changes the name for every instance in
	 * the JVM.
	 */
	protected static String BUFFER_NAME = "SocketProxyBuffer";

	public SocketProxy() {
		this(null);
	}

	public SocketProxy(AbstractLogger logger) {
		super(logger);
		this.proxyedIpPortList = new ArrayList<ProxyedIpPort>();

		this.bufferCache = new NIOBufferCache(this.logger);
	}

	protected NIOSelectHandler newNIOSelectHandler() {
		return new SocketProxyHandler(this);
	}

	@Override
	protected void onBeforeStart() {
		super.onBeforeStart();
		this.bufferCache.putBufferInfo(BUFFER_ID, BUFFER_NAME, this.bufferSize);
	}

	/**
	 * Picks the target, starts a non-blocking connect and returns the new channel paired with
	 * peerChnl, or null on failure. With proxyedIp null the list is used: index 0 for one entry,
	 * otherwise counter mod size, e.g. 3 entries and counter 7 give 7 % 3 = 1. An empty list makes
	 * get(0) throw outside the try.
	 */
	public SocketProxyChnl connProxyedServer(SocketProxyChnl peerChnl) {
		String pxyedIp = this.proxyedIp;
		int pxyedPort = this.proxyedPort;
		if (pxyedIp == null) {
			int pxyedCnt = this.proxyedIpPortList.size();
			int idx = 0;
			if (pxyedCnt > 1) {
				idx = this.socketPxyInt.getAndIncrement();
				// After the counter wraps past Integer.MAX_VALUE it goes negative, which would
				// give a negative index, so it is reset to 0.
				if (idx < 0) {
					this.socketPxyInt.set(0);
					idx = 0;
				}

				idx = idx % pxyedCnt;
			}
			ProxyedIpPort pip = this.proxyedIpPortList.get(idx);
			pxyedIp = pip.ip;
			pxyedPort = pip.port;
		}

		SocketAddress sa = new InetSocketAddress(pxyedIp, pxyedPort);
		SocketChannel sc = null;
		try {
			// 原来peerChannel-op设0; peer连接代理端结束后再打开
			peerChnl.selKey.interestOps(0);

			sc = SocketChannel.open();
			Socket soc = sc.socket();
			soc.setTcpNoDelay(true);
			// In non-blocking mode connect usually returns before the handshake ends; completion
			// is reported through OP_CONNECT on the new channel.
			sc.configureBlocking(false);
			// connect to the proxyed server
			sc.connect(sa);

			// The target channel uses the same selector manager as the client and starts
			// interested only in OP_CONNECT.
			SocketProxyChnl spc = new SocketProxyChnl(sc, this,
					peerChnl.selMgr, SelectionKey.OP_CONNECT,
					true);
			spc.setSinglePeer(peerChnl);

			if (this.logger != null && this.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
				this.logger.info("connectProxyedServer return nonBlockingSkt:"
						+ sc);
			}
			return spc;
		} catch (Exception e) {
			AbstractLogger.errorMsg(this.logger, "create sokect proxyed Channel error", e);
			try {
				if (sc != null) {
					sc.close();
				}
			} catch (IOException e1) {
				AbstractLogger.errorMsg(this.logger, "clientChnl.close error", e1);
			}
			return null;
		}
	}

	/**
	 * @return the proxyedIp
	 */
	public String getProxyedIp() {
		return proxyedIp;
	}

	/**
	 * @param proxyedIp
	 *            the proxyedIp to set
	 */
	public void setProxyedIp(String proxyedIp) {
		// A non-empty list with port 0 means the entries came from setProxyedIpPort, so mixing
		// forms is rejected. Otherwise the "default" entry is updated, or created once a port is
		// known, e.g. setProxyedPort(80) then setProxyedIp("h") yields default h:80.
		if (this.proxyedIpPortList.size() != 0 && this.proxyedPort == 0) {
			throw new RuntimeException(
					"prop[proxyedIp] and [proxyedIpPort] is mutex");
		}

		ProxyedIpPort pxyedSer = this.getProxyedIpPort("default");
		if (pxyedSer == null) {
			if (this.proxyedPort != 0) {
				pxyedSer = new ProxyedIpPort("default", proxyedIp,
						this.proxyedPort);
				proxyedIpPortList.add(pxyedSer);
			}
		} else {
			pxyedSer.ip = proxyedIp;
		}

		this.proxyedIp = proxyedIp;
	}

	/**
	 * @return the proxyedPort
	 */
	public int getProxyedPort() {
		return proxyedPort;
	}

	/**
	 * @param proxyedPort
	 *            the proxyedPort to set
	 */
	public void setProxyedPort(int proxyedPort) {
		// Mirror of setProxyedIp: a list with no proxyedIp set holds named entries, and "default"
		// is created only once a non-empty ip is known.
		if (this.proxyedIpPortList.size() != 0 && this.proxyedIp == null) {
			throw new RuntimeException(
					"prop[proxyedPort] and [proxyedIpPort] is mutex");
		}

		ProxyedIpPort pxyedSer = this.getProxyedIpPort("default");
		if (pxyedSer == null) {
			if (this.proxyedIp != null && !"".equals(this.proxyedIp)) {
				pxyedSer = new ProxyedIpPort("default", this.proxyedIp,
						proxyedPort);
				proxyedIpPortList.add(pxyedSer);
			}
		} else {
			pxyedSer.port = proxyedPort;
		}

		this.proxyedPort = proxyedPort;
	}

	public void setProxyedIpPort(String proxyedIpPort) {
		if (this.proxyedIp == null && this.proxyedPort == 0) {
			int index = proxyedIpPort.indexOf(':');
			if (index == -1) {
				throw new RuntimeException("proxyedIpPort["
						+ proxyedIpPort
						+ "] format is error!must be[name:ip:port]");
			}
			int index2 = proxyedIpPort.indexOf(':', index + 1);
			if (index2 == -1) {
				throw new RuntimeException("proxyedIpPort["
						+ proxyedIpPort
						+ "] format is error!must be[name:ip:port]");
			}

			String name = proxyedIpPort.substring(0, index);
			String ip = proxyedIpPort.substring(index + 1, index2);
			String port = proxyedIpPort.substring(index2 + 1);

			ProxyedIpPort pip = this.getProxyedIpPort(name);
			if (pip != null) {
				throw new RuntimeException("proxyedIpPort[" + name
						+ "] already exists!");
			}

			pip = new ProxyedIpPort(name, ip, Integer.parseInt(port));
			this.proxyedIpPortList.add(pip);
		} else {
			throw new RuntimeException(
					"prop[proxyedIp] and [proxyedIpPort] is mutex");
		}
	}

	/**
	 * Linear scan with exact, case-sensitive name match; returns null when absent.
	 */
	public ProxyedIpPort getProxyedIpPort(String name) {
		for (int i = 0; i < this.proxyedIpPortList.size(); i++) {
			ProxyedIpPort pxyedIpPort = this.proxyedIpPortList.get(i);
			if (pxyedIpPort.name.equals(name)) {
				return pxyedIpPort;
			}
		}

		return null;
	}

	protected String getSupportedProps() {
		return "listenPort:[integer]\r\n" + "proxyedIp:[ip]\r\n"
				+ "proxyedPort:[integer]\r\n" + "bufferSize:[integer(default:"
				+ this.bufferSize + ")]\r\n"
				+ "logLevel:[1|2|3|4(debug..error;default:3)]\r\n"
				+ "logToFile:[true|false(default:true)]\r\n"
				+ "interactive:[true|false(interactive with console;default:"
				+ this.interactive + ")]\r\n"
				+ "selectorCnt:[select thread count,default:cpu cnt+1 && <=11]\r\n"
				+ "adminConsoleOpen:[true|false(default:"
				+ this.adminConsoleOpen
				+ ";launch a simple http admin server)]\r\n"
				+ "adminConsolePort:[integer(default:" + this.adminConsolePort
				+ ")]";
	};

	@Override
	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {
		super.dumpServerInfo(sbf, verbose);
		sbf.append(";proxyedIp:").append(this.proxyedIp).append(";proxyedPort:")
				.append(this.proxyedPort).append(";bufferSize:")
				.append(this.bufferSize);
	}

	public static void main(String[] args) {
		String name = SocketProxy.class.getName();
		launchServer(name, args);
	}

	// setters/getters
	/**
	 * @return the bufferSize
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * @param bufferSize
	 *            the bufferSize to set
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Launches a new server of this object's runtime class; interactive servers get
	 * DOCMD_ASYNC_SHIFT, others DOCMD_ASYNC_GOON.
	 */
	public int newInstanceRun(String[] args) {
		NIOSelectorsServer sp = launchServer(this.getClass().getName(), args);
		if (sp.isInteractive()) {
			return DOCMD_ASYNC_SHIFT;
		} else {
			return DOCMD_ASYNC_GOON;
		}
	}
}
