/*
 * Routes HTTP requests that reach the socket proxy to configured backend servers, and runs request
 * and response filters around each request. Configuration setters build an ordered list of
 * ProxyedServer entries, each holding ClusterNode targets. The list comes either from
 * "serverName:keepSession:regExp" strings plus "serverName:ip:port" nodes, or from one
 * proxyedIp/proxyedPort pair that becomes a catch-all "_default" entry. onBeforeStart finishes
 * setup around the base start: it may prepend an admin-console entry, checks the nodes, opens the
 * access logs and registers the buffer sizes. At run time getClusterNode picks a node by the first
 * matching entry. onRequest runs filters inline, fire-and-forget on the thread pool, or as a
 * counted group whose completion WaitAsyncFilterCtrlObj hands back to the selector thread.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.SocketProxy;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class HttpProxy extends SocketProxy {

	// 请求客户端与本HttpProxy服务长连接最大-保持时间
	protected int keepAliveTime = 30000;

	// 本HttpProxy与被代理服务 长连接保持时间
	protected int proxyedKeepAlive = 30000;

	// HTTP数据读写超时时间
	protected int httpDataIOTimeout = 120000;

	// HTTP请求到达请求执行模块-如果有异步ReqFilter,最大等待时间
	protected int httpWaitAsyncReqFilter = 10000;

	// HTTP响应等待超时时间
	protected int httpWaitRespTimeout = 300000;

	// 同步请求filter警告时间-超过此时间则打印警告日志
	protected int httpSyncFilterWarn = 100;

	// 本HttpProxy服务 与被代理的服务创建连接重试次数
	protected int retryConnProxyedChnlCnt = 3;

	// 请求数据发送重试次数
	protected int retrySendRequestCnt = 3;

	// 是否记录访问日志
	protected boolean logAccess = true;

	// HTTP请求号序列
	protected AtomicLong httpReqIdSeq;

	// 访问日志 单个文件最大限制
	protected int accessLogFileSize = 1024 * 1024 * 10;

	// 访问日志文件个数
	protected int accessLogFileCnt = 20;

	// 请求打印日志头
	protected String accessLogReqHeads;

	// 响应打印日志头
	protected String accessLogRespHeads;

	// 本HttpProxy服务的请求访问日志打印
	protected ConsoleOrFileLogger pxyAccessLogger;

	// 被代理服务器访问日志
	protected ConsoleOrFileLogger pxyedAccessLogger;

	// 接收被代理 HTTP 请求对象buffersize
	protected int reqBufferSize = 4096;

	// 接收被代理服务器响应对象buffersize
	protected int respBufferSize = reqBufferSize * 2;

	// 被代理连接池核心连接数
	protected int corePoolCnt = 0;

	// 被代理连接池最大连接数
	protected int maxPoolCnt = 2000;

	// bufferCache缓冲中索引为0的HttpRequestHead
	public static int REQ_BUFFER_ID = 0;

	// bufferCache缓冲中索引为1的HttpResponseHead
	public static int RESP_BUFFER_ID = 1;

	/**
	 * Registered with bufferCache under REQ_BUFFER_ID in onBeforeStart, sized by reqBufferSize.
	 */
	protected static String REQ_BUFFER_NAME = "ReqHttpBuffer";

	/**
	 * Registered under RESP_BUFFER_ID in onBeforeStart, sized by respBufferSize.
	 */
	protected static String RESP_BUFFER_NAME = "RespHttpBuffer";

	// 自动代理管理控制台的被代理服务器ServerName
	protected static final String PXYEDSERVNANE_PXYADMIN = "_autoProxyAdmin";

	// 默认被代理服务器ServerName
	protected static final String PXYEDSERVNANE_DEFAULT = "_default";

	/**
	 * 保持会话节点的cookie名
	 */
	public static final String KEEPSESS_COOKIENAME = "MING_KEEP_NODE";

	// 被代理的服务器地址 格式：serverName:keepSession:regExpString
	protected String proxyedServer;

	// 被代理节点
	protected String serverNode;

	// 默认找不到服务的被代理服务器配置索引 -1:默认代理请求报错 ； 其余索引值以列表顺序排列
	protected int dftProxyedServerIdx = -1;

	// 在服务启动后 是否允许动态定义「被代理的服务器信息」
	protected boolean dynAddPxyedSer = false;

	// 是否允许动态添加 http-filter
	protected boolean dynAddFilter = false;

	// 被代理的服务器信息
	protected List<ProxyedServer> proxyedServerList;

	// httpFilter列表
	protected List<HttpProxyFilter> httpFilterList;

	// 本身控制服务被代理服务器
	protected HttpProxyFilter selfCtlService;

	// 初始化和销毁实例类
	protected HttpProxyInitAndDestroy hpInitAndDestroy;

	// 初始化和销毁实例类-ClassStr
	protected String InitAndDestroyCls;

	/**
	 * Changed through setLogHttpBody, not a setter of the same name; only reported by
	 * dumpServerInfo here.
	 */
	private boolean logHttpContent;

	// 代理的当前服务是否自动代理[/${servername}Admin]-管理控制台
	private boolean autoProxyAdminConsole = true;

	public HttpProxy() {
		this(null);
	}

	/**
	 * adminConsolePort starts at 0, so onBeforeStart uses the runtime admin port or the 8888
	 * fallback. Both lists start as plain ArrayLists, which setDynAddPxyedSer and setDynAddFilter
	 * may later swap. The thread pool is switched on because asynchronous filters are submitted to
	 * it.
	 */
	public HttpProxy(AbstractLogger logger) {
		super(logger);
		this.adminConsolePort = 0;
		this.httpReqIdSeq = new AtomicLong();
		this.httpFilterList = new ArrayList<HttpProxyFilter>();
		this.proxyedServerList = new ArrayList<ProxyedServer>();
		this.setUseThreadPool(true);
	}

	// 检测是否需要打印访问日志
	protected void checkAccessLog() {
		// When logAccess is false, both access loggers stay null, and onStop then skips closing
		// them.
		if (this.logAccess) {
			// No separator is inserted, so logDir "logs/" with server name "web" gives files such
			// as "logs/web_Access.log".
			String path = this.logDir + this.getServerName();
			this.instanceAccessLogger(path);
		}
	}

	/**
	 * Builds two file-only loggers with the same rotation limits, accessLogFileSize bytes per file
	 * and accessLogFileCnt files: one for client-side access and one for backend access.
	 */
	protected void instanceAccessLogger(String pathSerLogName) {
		// 构造此服务的访问日志
		this.pxyAccessLogger = new ConsoleOrFileLogger();
		this.pxyAccessLogger.setOneLogFileSize(this.accessLogFileSize);
		this.pxyAccessLogger.setLogFileCnt(this.accessLogFileCnt);
		this.pxyAccessLogger.setLogToConsole(false);
		this.pxyAccessLogger.setLogFilePath(pathSerLogName + "_Access.log");
		this.pxyAccessLogger.setLogToFile(true);
		// The header is written before any access entry, so each log starts with its column
		// layout.
		AccessLog.printHead(this.pxyAccessLogger);

		// 构造 代理的被代理服务访问日志;
		this.pxyedAccessLogger = new ConsoleOrFileLogger();
		this.pxyedAccessLogger.setOneLogFileSize(this.accessLogFileSize);
		this.pxyedAccessLogger.setLogFileCnt(this.accessLogFileCnt);
		this.pxyedAccessLogger.setLogToConsole(false);
		this.pxyedAccessLogger.setLogFilePath(pathSerLogName
				+ "_ProxyedAccess.log");
		this.pxyedAccessLogger.setLogToFile(true);

		AccessLog.printHead(this.pxyedAccessLogger);
	}

	@Override
	protected NIOSelectHandler newNIOSelectHandler() {
		return new HttpProxyHandler(this);
	}

	@Override
	protected void noReqClientNotify() {
	}

	public long getNextHttpReqId() {
		// The counter starts at 0, so the first id is 1; incrementAndGet keeps ids unique across
		// threads.
		return this.httpReqIdSeq.incrementAndGet();
	}

	@Override
	protected void checkLogger() {
		super.checkLogger();
		// Pushes the server logger into every node of every proxied server, so nodes created
		// before the logger was set still log through it.
		for (int i = 0; i < this.proxyedServerList.size(); i++) {
			ProxyedServer pxyedSer = this.proxyedServerList.get(i);
			for (int j = 0; j < pxyedSer.clusterNodeList.size(); j++) {
				pxyedSer.clusterNodeList.get(j).setLogger(this.logger);
			}
		}
	}

	// 设置 代理初始化销毁实例
	public void setProxyInitAndDestroy(String initAndDestroyCls) {
		// Loads the class through the thread's context class loader and needs a public no-argument
		// constructor; any failure is rethrown wrapped in a RuntimeException.
		try {
			Class<?> cls = Thread.currentThread().getContextClassLoader()
					.loadClass(initAndDestroyCls);
			HttpProxyInitAndDestroy hpIad = (HttpProxyInitAndDestroy) cls
					.newInstance();
			this.setHpInitAndDestroy(hpIad);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	protected void onBeforeStart() {
		// 建立代理初始化销毁实例
		if (this.hpInitAndDestroy == null && this.InitAndDestroyCls != null
				&& this.InitAndDestroyCls.length() > 0) {
			// Built from the class name only when no instance was set directly, using this class's
			// own loader rather than the context loader used by setProxyInitAndDestroy.
			this.hpInitAndDestroy = (HttpProxyInitAndDestroy) ObjUtil.newInstanceByClassStr(
					InitAndDestroyCls, this.getClass().getClassLoader());
		}
		if (this.hpInitAndDestroy != null) {
			// onInit runs before the admin entry is added and before the server list is checked
			// for emptiness.
			this.hpInitAndDestroy.onInit(this);
		}

		// 如果管理控制台启用，增加自动代理配置
		if (this.autoProxyAdminConsole && this.adminConsoleOpen) {
			// For server name "web" this gives root "/webAdmin" and pattern "/webAdmin/.*".
			String adminRoot = "/" + this.getServerName() + "Admin";
			String regExp = adminRoot + "/.*";
			ProxyedServer pxyedSer = new ProxyedServer(
					HttpProxy.PXYEDSERVNANE_PXYADMIN, "keepNone", regExp,
					this.dynAddPxyedSer);

			// A port of 0 means the admin port is not yet known, so 8888 is used here and may be
			// corrected after the base start.
			if (this.adminConsolePort > 0) {
				pxyedSer.addClusterNode(this,
						new ClusterNode(this, "127.0.0.1", this.adminConsolePort));
			} else {
				pxyedSer.addClusterNode(this,
						new ClusterNode(this, "127.0.0.1", 8888));
			}
			// Put at index 0 so admin paths match before any user pattern such as ".*";
			// dftProxyedServerIdx then counts against the list after this insertion.
			this.proxyedServerList.add(0, pxyedSer); // 增加到第一个
		}

		// With neither proxyedServer nor proxyedIp/proxyedPort configured, and no admin entry,
		// start is refused.
		if (this.proxyedServerList.size() <= 0) {
			throw new RuntimeException(
					"proxyed server information is incomplete!");
		}

		for (int i = 0; i < this.proxyedServerList.size(); i++) {
			ProxyedServer pxyedSer = this.proxyedServerList.get(i);
			// Each server checks its own node settings before the base start runs.
			pxyedSer.checkNodeInfo();
		}

		super.onBeforeStart();

		if (this.autoProxyAdminConsole && this.adminConsoleOpen) {
			// The base start may bind the admin console to a different port than configured,
			// including the 0 case; if so, only the first node of the admin entry is retargeted.
			int adminPort = this.getRuntimeAdminConsolePort();
			if (adminPort > 0 && adminPort != this.adminConsolePort) {

				ProxyedServer pxyedSer = this.getProxyedServer(
						HttpProxy.PXYEDSERVNANE_PXYADMIN);
				pxyedSer.getClusterNodeByIndex(0).setProxyedPort(adminPort);
			}
		}

		// Access loggers are created after the base start, so the log directory and server name
		// are final by then.
		this.checkAccessLog();

		// 注册 请求 响应 http buffer
		this.bufferCache.putBufferInfo(HttpProxy.REQ_BUFFER_ID,
				HttpProxy.REQ_BUFFER_NAME, this.reqBufferSize);
		// The request buffer uses id 0 and the response buffer id 1, with the sizes current at
		// start time.
		this.bufferCache.putBufferInfo(HttpProxy.RESP_BUFFER_ID,
				HttpProxy.RESP_BUFFER_NAME, this.respBufferSize);

	}

	@Override
	protected void onStop() {
		// Loggers are closed and set to null before the base stop, so a later start creates fresh
		// ones through checkAccessLog.
		if (this.pxyAccessLogger != null) {
			this.pxyAccessLogger.closeFileStream();
			this.pxyAccessLogger = null;
		}
		if (this.pxyedAccessLogger != null) {
			this.pxyedAccessLogger.closeFileStream();
			this.pxyedAccessLogger = null;
		}

		super.onStop();
		// 销毁服务
		if (this.hpInitAndDestroy != null) {
			// The destroy hook runs last, after the base stop has finished.
			this.hpInitAndDestroy.onDestory(this);
		}
	}

	@Override
	protected String getSupportedProps() {
		// Appends this class's properties to the base help text, each showing its current value as
		// the default.
		String msg = super.getSupportedProps();
		msg = msg + "\r\nproxyedServer:[string(fortmat:servername:keepSession:uriRegExp)]"
				+ "\r\nserverNode:[string(fortmat:servername:ip:port)]"
				+ "\r\ndftProxyedServerIdx:[int(" + this.dftProxyedServerIdx + ")]" 
				+ "\r\nkeepAliveTime:[ms(default:" + this.keepAliveTime + ")]"
				+ "\r\nproxyedKeepAlive:[ms(default:" + this.proxyedKeepAlive + ")]"
				+ "\r\nhttpDataIOTimeout:[ms(default:" + this.httpDataIOTimeout + ")]"
				+ "\r\nhttpWaitRespTimeout:[ms(default:" + this.httpWaitRespTimeout + ")]"
				+ "\r\nlogAccess:[true|false(default:" + this.logAccess + ")]"
				+ "\r\nretryConnProxyedChnlCnt:[integer(default:" + this.retryConnProxyedChnlCnt + ")]"
				+ "\r\nretrySendRequestCnt:[integer(default:" + this.retrySendRequestCnt + ")]"
				+ "\r\ncorePoolCnt:[integer(default:" + this.getCorePoolCnt() + ")]"
				+ "\r\nmaxPoolCnt:[integer(default:" + this.getMaxPoolCnt() + ")]" + "\r\nworkQueueMaxLen:[integer(default:"
				+ this.getWorkQueueMaxLen() + ")]" + "\r\nworkThreadMaxCnt:[integer(default:" + this.getWorkThreadMaxCnt() + ")]";
		return msg;
	}

	public static void main(String[] args) {
		String name = HttpProxy.class.getName();
		launchServer(name, args);
	}

	// 返回错误信息或配置类
	public static Object main2(String[] args) {
		// Returns the started HttpProxy on success, or an error string; a failure without a
		// message gives its simple class name, such as "NullPointerException".
		String name = HttpProxy.class.getName();
		try {
			return (HttpProxy) launchServer(name, args);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null) {
				msg = e.getClass().getSimpleName();
			}
			return msg;
		}
	}

	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {
		// Appends the keep-alive and content-logging settings, then one separated block per
		// proxied server, in list order.
		super.dumpServerInfo(sbf, verbose);

		sbf.append(";keepAliveTime:").append(this.keepAliveTime)
				.append(";proxyedKeepAlive:").append(this.proxyedKeepAlive).append(";logHttpContent:")
				.append(this.logHttpContent);
		for (int i = 0; i < this.proxyedServerList.size(); i++) {
			sbf.append("\r\n---------------------------------------------------------\r\n");
			ProxyedServer pxyedSer = this.proxyedServerList.get(i);
			pxyedSer.dumpInfo(sbf, verbose);
		}
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public int getProxyedKeepAlive() {
		return proxyedKeepAlive;
	}

	public void setProxyedKeepAlive(int proxyedKeepAlive) {
		this.proxyedKeepAlive = proxyedKeepAlive;
	}

	public ConsoleOrFileLogger getPxyAccessLogger() {
		return pxyAccessLogger;
	}

	public ConsoleOrFileLogger getPxyedAccessLogger() {
		return pxyedAccessLogger;
	}


	public int getReqBufferSize() {
		return reqBufferSize;
	}

	public void setReqBufferSize(int reqBufferSize) {
		// Also sets the inherited bufferSize, so base-class buffers follow the request buffer
		// size.
		this.reqBufferSize = reqBufferSize;
		this.bufferSize = reqBufferSize;
	}

	public int getRespBufferSize() {
		return respBufferSize;
	}

	public void setRespBufferSize(int respBufferSize) {
		this.respBufferSize = respBufferSize;
	}

	/**
	 * For 4096 this gives a 4096-byte request buffer and an 8192-byte response buffer; a later
	 * setReqBufferSize changes only the request side.
	 */
	public void setBufferSize(int bufferSize) {
		this.setReqBufferSize(bufferSize);
		this.setRespBufferSize(bufferSize * 2);
	}
	

	public int getHttpDataIOTimeout() {
		return httpDataIOTimeout;
	}

	public void setHttpDataIOTimeout(int httpDataIOTimeout) {
		this.httpDataIOTimeout = httpDataIOTimeout;
	}

	public int getHttpWaitRespTimeout() {
		return httpWaitRespTimeout;
	}

	public void setHttpWaitRespTimeout(int httpWaitRespTimeout) {
		this.httpWaitRespTimeout = httpWaitRespTimeout;
	}

	public int getRetryConnProxyedChnlCnt() {
		return retryConnProxyedChnlCnt;
	}

	public void setRetryConnProxyedChnlCnt(int retryConnProxyedChnlCnt) {
		this.retryConnProxyedChnlCnt = retryConnProxyedChnlCnt;
	}

	public int getRetrySendRequestCnt() {
		return retrySendRequestCnt;
	}

	public void setRetrySendRequestCnt(int retrySendRequestCnt) {
		this.retrySendRequestCnt = retrySendRequestCnt;
	}

	public int getCorePoolCnt() {
		return corePoolCnt;
	}

	public void setCorePoolCnt(int corePoolCnt) {
		// Applies only when the runtime class name is exactly ReverseHttpProxy, so its subclasses
		// are also refused; otherwise a warning is logged and corePoolCnt stays unchanged.
		if (this.getClass().getName().equals("com.syvalor.tunnel.http.ReverseHttpProxy")) {
			for (int i = 0; i < this.proxyedServerList.size(); i++) {
				ProxyedServer pxyedSer = this.proxyedServerList.get(i);
				for (int j = 0; j < pxyedSer.clusterNodeList.size(); j++) {
					ClusterNode node = pxyedSer.clusterNodeList.get(j);
					// Only nodes that exist at this moment get the new core count.
					node.proxyedChnlPool.setCorePoolCnt(corePoolCnt);
				}
			}
			this.corePoolCnt = corePoolCnt;
		} else {
			if (logger!=null) {
				logger.warn("setCorePoolCnt only invoke by ReverseHttpProxy!");
			}			
		}
	}

	public int getMaxPoolCnt() {
		return maxPoolCnt;
	}

	public void setMaxPoolCnt(int maxPoolCnt) {
		// Unlike the core count, this applies to any proxy class: every existing node's pool gets
		// the new maximum before the field is stored.
		for (int i = 0; i < this.proxyedServerList.size(); i++) {
			ProxyedServer pxyedSer = this.proxyedServerList.get(i);
			for (int j = 0; j < pxyedSer.clusterNodeList.size(); j++) {
				ClusterNode node = pxyedSer.clusterNodeList.get(j);
				node.proxyedChnlPool.setMaxPoolCnt(maxPoolCnt);
			}
		}
		this.maxPoolCnt = maxPoolCnt;
	}

	/**
	 * Picks the backend node for a request: the first server whose matcher accepts the request
	 * head wins, in list order. Otherwise the entry at dftProxyedServerIdx is used, and with index
	 * -1 and no match an exception carrying the URI is thrown.
	 */
	public ClusterNode getClusterNode(HttpProxyChannel hpc) {
		ClusterNode retNode = null;
		int serverCnt = this.proxyedServerList.size();
		// 只有一个服务且为默认服务时直接使用
		if (serverCnt == 1 && this.dftProxyedServerIdx == 0) {
			// Shortcut: with exactly one server and default index 0, matching is skipped entirely.
			retNode = this.proxyedServerList.get(0).getClusterNode(this, hpc);
		} else {
			boolean bfoundServer = false;
			for (int i = 0; i < this.proxyedServerList.size(); i++) {
				ProxyedServer pxyedSer = this.proxyedServerList.get(i);
				if (pxyedSer.matcher(hpc.getReqHead())) {
					bfoundServer = true;
					retNode = pxyedSer.getClusterNode(this, hpc);
					break;
				}
			}

			// Reached only when no pattern matched; dftProxyedServerIdx must be below the list
			// size, or List.get throws.
			if (!bfoundServer && this.dftProxyedServerIdx != -1) {
				ProxyedServer pxyedSer = this.proxyedServerList
						.get(this.dftProxyedServerIdx);
				retNode = pxyedSer.getClusterNode(this, hpc);
			}
			// 没匹配到URI 与 默认代理服务器为 -1： 不代理
		}
		// A server that matched but returned no node also ends in the exception below.
		if (retNode != null) {
			return retNode;
		} else {
			throw new RuntimeException("can't find node for uri:"
					+ hpc.getReqHead().getReqUri());
		}

	}

	public ProxyedServer getProxyedServer(String serverName) {
		// Linear search by exact name; returns null when absent. setProxyedServer refuses
		// duplicate names, so at most one entry matches.
		for (int i = 0; i < this.proxyedServerList.size(); i++) {
			ProxyedServer pxyedSer = this.proxyedServerList.get(i);
			if (pxyedSer.getServerName().equals(serverName)) {
				return pxyedSer;
			}
		}
		return null;
	}

	// 创建新被代理服务
	protected ProxyedServer newProxyedServer(String serverName,
			String keepSessMode, String regExp, boolean dynAddNode) {
		// Subclasses can override this to supply their own ProxyedServer type; setProxyedIp,
		// setProxyedPort and setProxyedServer all create entries through it.
		return new ProxyedServer(serverName, keepSessMode, regExp,
				this.dynAddPxyedSer);
	}

	// 创建默认集群node
	protected ClusterNode newDefaultClusterNode(String proxyedIp,
			int proxyedPort) {
		// Used for the "_default" entry built from proxyedIp and proxyedPort.
		return new ClusterNode(this, proxyedIp, proxyedPort);
	}

	// 被代理服务端(serverNode、proxyedServer)
	private void chkDynAddPxyedServer() {
		// Changes are allowed while the server is stopped, or at any time once dynAddPxyedSer is
		// true; otherwise a running server throws.
		if ((!this.stop) && (!this.dynAddPxyedSer)) {
			throw new RuntimeException(
					"dynamic add proxyed server&node is not allowed!");
		}
	}

	@Override
	public void setProxyedIp(String proxyedIp) {
		this.chkDynAddPxyedServer();

		// A non-empty list with no port set means the servers came from setProxyedServer, so
		// mixing the two styles is refused.
		if (this.proxyedServerList.size() != 0 && this.proxyedPort == 0) {
			throw new RuntimeException(
					"prop[proxyedIp] and [proxyedServer] is mutex");
		}
		ProxyedServer pxyedSer = this
				.getProxyedServer(HttpProxy.PXYEDSERVNANE_DEFAULT);
		if (pxyedSer == null) {
			// ReverseHttpProxy gets the default entry even while the port is still 0.
			if (this.proxyedPort != 0
					|| this.getClass().getName()
							.equals("com.syvalor.tunnel.http.ReverseHttpProxy")) {
				pxyedSer = this
						.newProxyedServer(HttpProxy.PXYEDSERVNANE_DEFAULT,
								"keepNone", ".*", this.dynAddPxyedSer);

				pxyedSer.addClusterNode(
						this,
						this.newDefaultClusterNode(proxyedIp,
								this.proxyedPort));
				this.proxyedServerList.add(pxyedSer);
			}
		} else { // 直接修改节点ip
			// With the entry already present, only its first node's address changes; other nodes
			// are left as they are.
			pxyedSer.clusterNodeList.get(0).setProxyedIp(proxyedIp);
		}

		this.proxyedIp = proxyedIp;

	}

	@Override
	public void setProxyedPort(int proxyedPort) {
		this.chkDynAddPxyedServer();

		// Mirror of setProxyedIp: a non-empty list with no ip means setProxyedServer was used.
		if (this.proxyedServerList.size() != 0 && this.proxyedIp == null) {
			throw new RuntimeException(
					"prop[proxyedPort] and [proxyedServer] is mutex");
		}
		ProxyedServer pxyedSer = this
				.getProxyedServer(HttpProxy.PXYEDSERVNANE_DEFAULT);
		if (pxyedSer == null) {
			// An empty ip string counts as unset, so no entry is created yet.
			if (this.proxyedIp != null && !"".equals(this.proxyedIp)) {
				pxyedSer = this
						.newProxyedServer(HttpProxy.PXYEDSERVNANE_DEFAULT,
								"keepNone", ".*", this.dynAddPxyedSer);
				pxyedSer.addClusterNode(
						this,
						this.newDefaultClusterNode(this.proxyedIp, proxyedPort));
				this.proxyedServerList.add(pxyedSer);
			}
		} else {
			pxyedSer.clusterNodeList.get(0).setProxyedPort(proxyedPort);
		}

		this.proxyedPort = proxyedPort;

	}

	// 删除被代理服务
	public void removeProxyedServer(String serverName) {
		// An unknown name is ignored silently; a found entry leaves the list before it is
		// detached, so routing stops reaching it first.
		this.chkDynAddPxyedServer();

		ProxyedServer pxyedSer = this.getProxyedServer(serverName);
		if (pxyedSer != null) {
			this.proxyedServerList.remove(pxyedSer);
			pxyedSer.removeSelfFromProxy();
			AbstractLogger.warnMsg(this.logger, "remove proxyed server["
					+ serverName + "]");
		}

	}

	// 删除所有被代理服务
	public void removeAllProxyedServer() {
		this.chkDynAddPxyedServer();

		// Walks backwards so that removing by index never skips the next entry.
		for (int i = this.proxyedServerList.size() - 1; i >= 0; i--) {
			ProxyedServer pxyedSer = this.proxyedServerList.get(i);
			this.proxyedServerList.remove(i);
			pxyedSer.removeSelfFromProxy();
		}
		AbstractLogger.warnMsg(this.logger, "remove all proxyed server");
	}

	// 设置被代理服务
	public void setProxyedServer(String proxyedServer) {
		// Parses "serverName:keepSession:regExp" by the first two colons only, so the pattern may
		// contain colons. For example, "api:keepNone:/api/.*" gives name "api", mode "keepNone"
		// and pattern "/api/.*".
		this.chkDynAddPxyedServer();

		// Refused once proxyedIp or proxyedPort has been set, since the two ways of configuring
		// exclude each other.
		if (this.proxyedIp != null || this.proxyedPort != 0) {
			throw new RuntimeException(
					"prop[proxyedIp] and [proxyedServer] is mutex");
		}

		int index = proxyedServer.indexOf(':');

		if (index == -1) {
			throw new RuntimeException("proxyedServer["
					+ proxyedServer
					+ "] format is error!must be[serverName:keepSession:regExpString]");
		}

		int index2 = proxyedServer.indexOf(':', index + 1);
		if (index2 == -1) {
			throw new RuntimeException("proxyedServer["
					+ proxyedServer
					+ "] format is error!must be[serverName:keepSession:regExpString]");
		}

		String serverName = proxyedServer.substring(0, index);
		String keepSession = proxyedServer.substring(index + 1, index2);
		String regExp = proxyedServer.substring(index2 + 1);
		ProxyedServer pxyedSer = this.getProxyedServer(serverName);
		// Names must be unique, because getProxyedServer and the node setters look entries up by
		// name.
		if (pxyedSer != null) {
			throw new RuntimeException("proxyedServer[" + serverName
					+ "] already exists!");
		}

		pxyedSer = this.newProxyedServer(serverName, keepSession, regExp,
				this.dynAddPxyedSer);
		AbstractLogger.warnMsg(this.logger, "add proxyed server["
				+ proxyedServer + "]");
		// Appended last, so a server added later is matched after all earlier ones; the field
		// keeps only the most recent string.
		this.proxyedServerList.add(pxyedSer);
		this.proxyedServer = proxyedServer;
	}

	// 删除被代理服务的集群node
	public void removeServerNode(String serverNode) {
		this.chkDynAddPxyedServer();
		// Expects "serverName:ip:port"; the port is passed on as text.
		int index = serverNode.indexOf(':');
		if (index == -1) {
			throw new RuntimeException("serverNode[" + serverNode
					+ "] format is error!must be[serverName:ip:port]");
		}

		String serverName = serverNode.substring(0, index);
		// 去掉ssl标记
		if (serverName.endsWith("[ssl]")) {
			serverName = serverName.substring(0, serverName.length() - 5);
		}
		String ipPort = serverNode.substring(index + 1);
		index = ipPort.indexOf(':');
		if (index == -1) {
			throw new RuntimeException("serverNode[" + serverNode
					+ "] format is error!must be[serverName:ip:port]");
		}
		String ip = ipPort.substring(0, index);
		String port = ipPort.substring(index + 1);

		ProxyedServer pxyedSer = this.getProxyedServer(serverName);
		if (pxyedSer == null) {
			throw new RuntimeException("proxyedServer[" + serverNode
					+ "] is not exists!");
		}

		// Node matching is done by the server entry; the warning is logged even if no node
		// matched.
		pxyedSer.removeServerNode(ip, port);

		AbstractLogger.warnMsg(this.logger, "remove proxyed server node ["
				+ serverNode + "]");
	}

	// 增加被代理服务的集群node data=serverName:ip:port
	public void setServerNode(String serverNode) {
		this.chkDynAddPxyedServer();

		// A "[ssl]" suffix on the name marks an HTTPS node. Text after the first '_' following the
		// first colon is certificate info and is cut off before ip and port are parsed. For
		// example, "web[ssl]:h:443_c" gives name "web", ip "h", port "443" and cert info "c".
		int index = serverNode.indexOf(':');
		if (index == -1) {
			throw new RuntimeException("serverNode[" + serverNode
					+ "] format is error!must be[serverName:ip:port]");
		}

		String serverName = serverNode.substring(0, index);

		// 默认非ssl
		boolean https = false;

		String sslCertInfo = null;
		if (serverName.endsWith("[ssl]")) {
			https = true;
			serverName = serverName.substring(0, serverName.length() - 5);
			int index2 = serverNode.indexOf('_', index + 1);
			if (index2 != -1) {
				sslCertInfo = serverNode.substring(index2 + 1);
				serverNode = serverNode.substring(0, index2);
			}
		}
		String ipPort = serverNode.substring(index + 1);
		index = ipPort.indexOf(':');

		if (index == -1) {
			throw new RuntimeException("serverNode[" + serverNode
					+ "] format is error!must be[serverName:ip:port]");
		}
		String ip = ipPort.substring(0, index);
		String port = ipPort.substring(index + 1);

		// The server must already exist through setProxyedServer, so entries must be set before
		// their nodes.
		ProxyedServer pxyedSer = this.getProxyedServer(serverName);
		if (pxyedSer == null) {
			throw new RuntimeException("proxyedServer[" + serverName
					+ "] is not exists!");
		}

		ClusterNode node = null;
		if (https) {
			if (sslCertInfo == null) {
				node = new ClusterSslNode(this, ip, Integer.parseInt(port));
			} else {
				node = new ClusterSslNode(this, ip, Integer.parseInt(port),
						sslCertInfo);
			}
		} else {
			// Integer.parseInt throws NumberFormatException for a non-numeric port before anything
			// is added.
			node = new ClusterNode(this, ip, Integer.parseInt(port));
		}
		pxyedSer.addClusterNode(this, node);

		// Holds the last node string, with the certificate part already cut off for SSL nodes.
		this.serverNode = serverNode;
	}

	// 动态添加HttpProxyFilter-检测 添加动态权限
	private void chkDynAddFilter() {
		// Same rule as for servers: allowed while stopped, or at any time when dynAddFilter is
		// true.
		if ((!this.stop) && (!this.dynAddFilter)) {
			throw new RuntimeException(
					"dynamic add http proxy filter is not allowed!");
		}
	}

	// 删除http-filter
	public void removeHttpFilter(String filterName) {
		// Only the first filter with this name is removed; an unknown name is ignored.
		this.chkDynAddFilter();
		if (filterName == null || "".equals(filterName)) {
			throw new IllegalArgumentException("filterName is null");
		}
		for (int i = 0; i < this.httpFilterList.size(); i++) {
			if (filterName.equals(this.httpFilterList.get(i).getFilterName())) {
				this.httpFilterList.remove(i);
				break;
			}
		}

	}

	// 删除所有httpfilter
	public void removeAllHttpFilter() {
		this.chkDynAddFilter();
		this.httpFilterList.clear();
	}

	// 返回HttpProxyFilter列表
	public List<HttpProxyFilter> getHttpProxyFilterList() {
		// Returns the live list itself, so callers' changes affect filtering directly and bypass
		// chkDynAddFilter.
		return this.httpFilterList;
	}

	// 获取HttpProxyFilter列表索引
	public int indexOfHttpProxyFilter(String filterName) {
		for (int i = 0; i < this.httpFilterList.size(); i++) {
			if (filterName.equals(this.httpFilterList.get(i).getFilterName())) {
				return i;
			}
		}

		return -1;
	}

	// 返回第Index个HttpProxyFilter
	public HttpProxyFilter getHttpProxyFilter(int index) {
		// An index outside 0..size-1 throws from List.get.
		return this.httpFilterList.get(index);
	}

	// 返回HttpProxyFilter
	public HttpProxyFilter getHttpProxyFilter(String filterName) {
		for (int i = 0; i < this.httpFilterList.size(); i++) {
			if (filterName.equals(this.httpFilterList.get(i).getFilterName())) {
				return this.httpFilterList.get(i);
			}
		}
		return null;
	}

	// 增加httpFilter到httpFilterList至指定位置
	void addHttpFilter(int index, HttpProxyFilter filter) {
		this.chkDynAddFilter();

		String filterName = filter.getFilterName();
		if (filterName == null || "".equals(filterName)) {
			throw new IllegalArgumentException("filterName is null");
		}

		for (int i = 0; i < this.httpFilterList.size(); i++) {
			if (filterName.equals(this.httpFilterList.get(i).getFilterName())) {
				throw new IllegalArgumentException("filterName[" + filterName
						+ "] is already exists!");
			}
		}
		this.httpFilterList.add(index, filter);
	}

	// 增加httpFilter到httpFilterList
	public void addHttpFilter(HttpProxyFilter filter) {
		this.chkDynAddFilter();

		String filterName = filter.getFilterName();
		if (filterName == null || "".equals(filterName)) {
			throw new IllegalArgumentException("filterName is null");
		}

		for (int i = 0; i < this.httpFilterList.size(); i++) {
			if (filterName.equals(this.httpFilterList.get(i).getFilterName())) {
				throw new IllegalArgumentException("filterName[" + filterName
						+ "] is already exists!");
			}
		}
		this.httpFilterList.add(filter);
	}

	// 修改指定位置
	public void setHttpFilter(int index, HttpProxyFilter filter) {
		// The slot being replaced is skipped in the duplicate check, so a filter can be replaced
		// by one of the same name.
		this.chkDynAddFilter();

		String filterName = filter.getFilterName();
		if (filterName == null || "".equals(filterName)) {
			throw new IllegalArgumentException("filterName is null");
		}

		for (int i = 0; i < this.httpFilterList.size(); i++) {
			if ((i != index)
					&& filterName.equals(this.httpFilterList.get(i)
							.getFilterName())) {
				throw new IllegalArgumentException("filterName[" + filterName
						+ "] is already exists!");
			}
		}
		this.httpFilterList.set(index, filter);
	}

	// 按类名创建并增加httpFilter
	public void addHttpFilter(String filterClass) {
		// Loads through the context class loader and needs a public no-argument constructor; a
		// duplicate name or load failure comes back wrapped in a RuntimeException.
		this.chkDynAddFilter();

		try {
			Class<?> cls = Thread.currentThread().getContextClassLoader()
					.loadClass(filterClass);
			HttpProxyFilter hpf = (HttpProxyFilter) cls.newInstance();
			this.addHttpFilter(hpf);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 请求前 执行过滤器
	// 同步filter直接执行；异步filter提交线程池；需等待的异步filter结果由WaitAsyncFilterCtrlObj收集
	public ReqFilterInterrupt onRequest(HttpRequestHead hrh) {
		// Returns null to let the request continue, or a ReqFilterInterrupt to stop it; with no
		// filters nothing else is done.
		if (this.httpFilterList.size() <= 0) {
			return null;
		}
		HttpReqInfo reqInfo = hrh.getReqInfo();

		List<HttpProxyFilter> waitList = null;

		final HttpReqInfo reqInfoParam = reqInfo;

		for (int i = 0; i < this.httpFilterList.size(); i++) {
			final HttpProxyFilter httpFilter = this.httpFilterList.get(i);
			// Filters that decline this request, or whose head mode is response-only, are skipped.
			if (!httpFilter.needFilter(this, reqInfo)) {
				continue;
			}

			HttpPxyFilterDoMode headMode = httpFilter.doHeadMode();
			if (headMode == HttpPxyFilterDoMode.MODE_HEAD_REQ
					|| headMode == HttpPxyFilterDoMode.MODE_HEAD_REQ_RESP) {
				HttpPxyFilterInvokeMode mode = httpFilter.invokeMode();
				// Synchronous filters run on the calling thread in list order, so a header edit is
				// applied before the next filter sees the request.
				if (mode == HttpPxyFilterInvokeMode.MODE_SYNC) {
					ReqFilterResult reqResult = null;
					try {
						long startTime = System.currentTimeMillis();
						reqResult = httpFilter.onRequest(this, reqInfo);
						long cost = System.currentTimeMillis() - startTime;
						// Runs longer than httpSyncFilterWarn milliseconds (default 100) are only
						// logged as warnings; the result is still used.
						if (cost > this.httpSyncFilterWarn && this.logger != null) {
							this.logger.warn("httpFilter[" + httpFilter.getFilterName() + "].onRequest cost[" + cost + "] is too long");
						}
						if (reqResult == null) {
							continue;
						}
						if (reqResult instanceof ReqFilterEditHead) {
							hrh.doEditHead((ReqFilterEditHead) reqResult);
							continue;
						} else if (reqResult instanceof ReqFilterInterrupt) {
							// The first interrupt ends the loop, so later filters never run;
							// asynchronous filters already submitted still run.
							return (ReqFilterInterrupt) reqResult;
						}
					} catch (Exception e) {
						if (this.logger != null) {
							this.logger.error("onRequestFilter error:", e);
						}
						ReqFilterInterrupt reqInterrupt = new ReqFilterInterrupt();
						reqInterrupt.setResponseMsg("onRequestFilter error:"
								+ e.toString());
						return reqInterrupt;
					}
				} else if (mode == HttpPxyFilterInvokeMode.MODE_ASYNC) {
					// Fire-and-forget: the result of this filter is discarded and the request does
					// not wait for it.
					this.threadPool.run(new Runnable() {
						@Override
						public void run() {
							httpFilter.onRequest(HttpProxy.this, reqInfoParam);
						}

					});
				} else {
					// Any other invoke mode is collected so the request waits for all of them
					// together after the loop.
					if (waitList == null) {
						waitList = new ArrayList<HttpProxyFilter>();
					}
					waitList.add(httpFilter);
				}
			}

		}

		// Returns null in both branches; waiting is shown only by the control object attached to
		// hrh, which is set before any task is submitted, so a fast task always finds it.
		int waitCnt = (waitList != null) ? waitList.size() : 0;
		// 如果等待线程处理
		if (waitCnt > 0) {
			// 填写 等待异步输出
			WaitAsyncFilterCtrlObj ctrlObj = new WaitAsyncFilterCtrlObj(hrh,
					waitCnt);
			hrh.setAsyncCtrlObj(ctrlObj);
			// 执行
			WaitAsyncFilterRun[] filterRuns = new WaitAsyncFilterRun[waitCnt];
			// Each run gets its position in waitList, which is also its result slot in the control
			// object.
			for (int i = 0; i < waitCnt; i++) {
				filterRuns[i] = new WaitAsyncFilterRun(i, waitList.get(i),
						ctrlObj);
			}
			for (WaitAsyncFilterRun filterRun : filterRuns) {
				this.threadPool.run(filterRun);
			}
			return null;
		} else {
			return null;
		}

	}

	/**
	 * Coordinates one request's group of waited filters: collects their results, and on the last
	 * result or the first interrupt or exception, resumes the request exactly once on the selector
	 * thread.
	 */
	public class WaitAsyncFilterCtrlObj {
		/** 当前http请求 请求头对象 */
		private HttpRequestHead hrh;
		/** 异步过滤器总数量 */
		private int filterCnt;
		// 异步过滤被打断情况
		private AtomicBoolean interrupted = new AtomicBoolean();
		/** 返回过滤器结果数 */
		private int resultCnt;
		/** 等待异步收集ReqFilterResult过滤结果 */
		private List<Object> reqAsyncFilterResult;

		// 延时转向原生请求buffer
		volatile ByteBuffer bbReq;

		/**
		 * The result list is pre-filled with nulls so set(idx) works whatever order the filters
		 * finish in.
		 */
		WaitAsyncFilterCtrlObj(HttpRequestHead hrh, int filterCnt) {
			this.hrh = hrh;
			this.filterCnt = filterCnt;

			this.reqAsyncFilterResult = new ArrayList<Object>(filterCnt);
			for (int i = 0; i < filterCnt; i++) {
				this.reqAsyncFilterResult.add(null);
			}
		}

		/**
		 * Claims the same one-shot flag as skipOutAsyncFilter; true only for the first caller.
		 * Once claimed, no later result resumes the request.
		 */
		public boolean interrupt() {
			return this.interrupted.compareAndSet(false, true);
		}

		// 异步过滤器收集结果-结果对象有异常终止filter、修改头信息、转向请求
		private void setResult(int idx, Object reqResult) {
			// 已中断，丢弃
			if (this.interrupted.get()) {
				// Results arriving after an interrupt or after completion are dropped.
				return;
			}
			// 接收到： interrupt对象或异常--中断
			if (reqResult instanceof ReqFilterInterrupt
					|| reqResult instanceof Exception) {
				// 中断异步filter处理-触发请求
				this.skipOutAsyncFilter(reqResult);
			} else { // 正常结果：记录并计数
				// Count and store happen under this object's lock so concurrent filters never lose
				// an increment; with 3 filters, the third store sees afterCnt 3 and resumes the
				// request.
				int afterCnt = 0;
				synchronized (this) {
					afterCnt = (++this.resultCnt);
					this.reqAsyncFilterResult.set(idx, reqResult);
				}
				// 本次等待Filter输出结果完毕-触发请求
				if (afterCnt >= this.filterCnt) {
					this.skipOutAsyncFilter(null);
				}
			}
		}

		// 异步过滤器正常、异常中断
		private void skipOutAsyncFilterImpl(Object cause) {
			// An interrupt or exception sets requestInterruptMsg and skips all header edits;
			// otherwise edits are applied in filter index order, not completion order.
			boolean handled = false; // 记录是否已中断

			// 过滤器内部异常 interruptMsg 正常过滤器转向 interruptMsg
			if (cause instanceof ReqFilterInterrupt) {
				this.hrh.requestInterruptMsg = (ReqFilterInterrupt) cause;
				handled = true;
			} else if (cause instanceof Exception) {
				Exception e = (Exception) cause;
				if (HttpProxy.this.logger != null) {
					HttpProxy.this.logger.error("onRequestFilter error:", e);
				}
				ReqFilterInterrupt reqInterrupt = new ReqFilterInterrupt();
				reqInterrupt.setResponseMsg("onRequestFilter error:" + cause);
				this.hrh.requestInterruptMsg = reqInterrupt;
				handled = true;
			}

			if (!handled) { // 修改头信息：删除头、增加或修改新头
				for (int i = 0; i < this.reqAsyncFilterResult.size(); i++) {
					Object obj = this.reqAsyncFilterResult.get(i);
					if (obj instanceof ReqFilterEditHead) {
						this.hrh.doEditHead((ReqFilterEditHead) obj);
					}
				}
			}

			// Head parsing is finished with the buffered request bytes only after the edits, so
			// parsing sees the final headers.
			this.hrh.afterParseHeadImpl(this.bbReq, HttpProxy.this.logger);

			// The control object is detached before the channel continues, so the request is no
			// longer treated as waiting.
			this.hrh.setAsyncCtrlObj(null);
			// 继续处理已解析的请求头
			this.hrh.hpc.doAfterParsedHead(this.bbReq);

		}

		// 选定处理实现对象，线程转换
		public void skipOutAsyncFilter(Object cause) {
			// The compare-and-set lets only one caller resume the request, even if completion and
			// an interrupt race.
			if (this.interrupted.compareAndSet(false, true)) {
				NIOSelectorMgr selMgr = this.hrh.hpc.getSelMgr();
				// Resumption must run on the selector thread: from another thread the work is
				// queued and the selector is woken so it runs promptly; on the selector thread it
				// runs inline.
				if (selMgr.getThread() != Thread.currentThread()) {
					selMgr.addWork(new Runnable() {

						@Override
						public void run() {
							WaitAsyncFilterCtrlObj.this
									.skipOutAsyncFilterImpl(cause);
						}

					});
					selMgr.wakeup();
				} else {
					this.skipOutAsyncFilterImpl(cause);
				}
			}
		}

		/**
		 * bbReq is volatile because one thread writes it and the thread that finally resumes the
		 * request reads it.
		 */
		public ByteBuffer getBbReq() {
			return bbReq;
		}

		public void setBbReq(ByteBuffer bbReq) {
			this.bbReq = bbReq;
		}

	}

	/**
	 * 等待异步filter执行
	 */
	class WaitAsyncFilterRun implements Runnable {
		private int idx;
		private HttpProxyFilter filter;
		WaitAsyncFilterCtrlObj ctrlObj;
		HttpReqInfo reqInfo;

		WaitAsyncFilterRun(int idx, HttpProxyFilter filter,
				WaitAsyncFilterCtrlObj ctrlObj) {
			this.idx = idx;
			this.filter = filter;
			this.ctrlObj = ctrlObj;
			// Request info is taken from the head when the run is built, before any filter runs.
			this.reqInfo = ctrlObj.hrh.reqInfo;

		}

		@Override
		public void run() {
			try {
				// A normal result, null included, counts toward completion; an exception is
				// reported as the result and interrupts the whole group.
				ReqFilterResult reqResult = filter.onRequest(
						HttpProxy.this, this.reqInfo);
				this.ctrlObj.setResult(this.idx, reqResult);
			} catch (Exception e) { // 异步filter发现错误 --> 立即中断
				this.ctrlObj.setResult(this.idx, e);
			}

		}

	}

	public void onResponse(final HttpReqInfo reqInfo, final HttpRespInfo respInfo) {
		// Every filter whose head mode covers responses runs on the thread pool; the call returns
		// at once, and filters have no set order relative to each other.
		for (int i = 0; i < this.httpFilterList.size(); i++) {
			final HttpProxyFilter httpFilter = this.httpFilterList.get(i);
			if (!httpFilter.needFilter(this, reqInfo)) {
				continue;
			}
			HttpPxyFilterDoMode headMode = httpFilter.doHeadMode();
			if (headMode == HttpPxyFilterDoMode.MODE_HEAD_RESP
					|| headMode == HttpPxyFilterDoMode.MODE_HEAD_REQ_RESP) {
				this.threadPool.run(new Runnable() {
					@Override
					public void run() {
						httpFilter.onResponse(HttpProxy.this, reqInfo,
								respInfo);

					}
				});
			}

		}
	}

	public boolean isDynAddPxyedSer() {
		return this.dynAddPxyedSer;
	}

	public void setDynAddPxyedSer(boolean dynAddPxyedSer) {
		// Only allowed while stopped. Each server's node flag is reset, and the list becomes a
		// CopyOnWriteArrayList when dynamic, so request threads can iterate while setters change
		// it.
		if (this.stop) { // 停止状态可调用此方法
			for (int i = 0; i < this.proxyedServerList.size(); i++) {
				this.proxyedServerList.get(i).resetDynAddNode(dynAddPxyedSer);
			}
			if (dynAddPxyedSer) {
				this.proxyedServerList = new CopyOnWriteArrayList<ProxyedServer>(
						this.proxyedServerList);
			} else {
				this.proxyedServerList = new ArrayList<ProxyedServer>(
						this.proxyedServerList);
			}

			this.dynAddPxyedSer = dynAddPxyedSer;
		} else {
			throw new RuntimeException(
					"setDynAddPxyedSer only invoked when server is stop!");
		}

	}

	public boolean isDynAddFilter() {
		return this.dynAddFilter;
	}

	public void setDynAddFilter(boolean dynAddFilter) {
		// Only allowed while stopped; the dynamic setting swaps in a CopyOnWriteArrayList so
		// onRequest and onResponse can iterate while filters are added or removed.
		if (this.stop) { // 停止状态可调用此方法
			if (dynAddFilter) {
				this.httpFilterList = new CopyOnWriteArrayList<HttpProxyFilter>(
						this.httpFilterList);
			} else {
				this.httpFilterList = new ArrayList<HttpProxyFilter>(
						this.httpFilterList);
			}

			this.dynAddFilter = dynAddFilter;
		} else {
			throw new RuntimeException(
					"setDynAddFilter only invoked when server is stop!");
		}

	}

	public HttpProxyInitAndDestroy getHpInitAndDestroy() {
		return hpInitAndDestroy;
	}

	public void setHpInitAndDestroy(HttpProxyInitAndDestroy hpInitAndDestroy) {
		this.hpInitAndDestroy = hpInitAndDestroy;
	}

	public HttpProxyFilter getSelfCtlService() {
		return selfCtlService;
	}

	public void setSelfCtlService(HttpProxyFilter selfCtlService) {
		this.selfCtlService = selfCtlService;
	}

	/**
	 * Package-private access to the live list, not a copy.
	 */
	List<ProxyedServer> getProxyedServerList() {
		return proxyedServerList;
	}

	public boolean isLogHttpContent() {
		return this.logHttpContent;
	}

	/**
	 * Despite its name, this sets logHttpContent, which isLogHttpContent reads.
	 */
	public void setLogHttpBody(boolean logHttpContent) {
		this.logHttpContent = logHttpContent;
	}

	public int getHttpWaitAsyncReqFilter() {
		return httpWaitAsyncReqFilter;
	}

	public void setHttpWaitAsyncReqFilter(int httpWaitAsyncReqFilter) {
		this.httpWaitAsyncReqFilter = httpWaitAsyncReqFilter;
	}

	public int getHttpSyncFilterWarn() {
		return httpSyncFilterWarn;
	}

	public void setHttpSyncFilterWarn(int httpSyncFilterWarn) {
		this.httpSyncFilterWarn = httpSyncFilterWarn;
	}

	public String getInitAndDestroyCls() {
		return InitAndDestroyCls;
	}

	/**
	 * Read by onBeforeStart only when no HttpProxyInitAndDestroy instance has been set directly.
	 */
	public void setInitAndDestroyCls(String initAndDestroyCls) {
		InitAndDestroyCls = initAndDestroyCls;
	}

	public boolean isAutoProxyAdminConsole() {
		return autoProxyAdminConsole;
	}

	/**
	 * onBeforeStart adds the admin route only when both this flag and adminConsoleOpen are true.
	 */
	public void setAutoProxyAdminConsole(boolean autoProxyAdminConsole) {
		this.autoProxyAdminConsole = autoProxyAdminConsole;
	}

	public String getAccessLogReqHeads() {
		return accessLogReqHeads;
	}

	public void setAccessLogReqHeads(String accessLogReqHeads) {
		this.accessLogReqHeads = accessLogReqHeads;
	}

	public String getAccessLogRespHeads() {
		return accessLogRespHeads;
	}

	public void setAccessLogRespHeads(String accessLogRespHeads) {
		this.accessLogRespHeads = accessLogRespHeads;
	}

}
