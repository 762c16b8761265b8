/*
 * Configures and launches the JDBC server. It supplies the JDBC select handler, a connection
 * source, an optional user validator, SQL actions and the thread pool that runs request batches.
 * The pool is started before the base server starts and is shut down after the base server stops.
 */
package com.syvalor.dboperate.jdbc.server;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbconnect.DBConnectNoPoolFactory;
import com.syvalor.dboperate.sqlwrapper.ExecSqlAction;
import com.syvalor.dboperate.sqlwrapper.FilterSqlAction;
import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOServer;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjUtil;

import java.util.HashMap;
import java.util.Map;

public class NIOJdbcServer extends NIOServer {
	
	/**
	 * Request buffer size for each channel; the response buffer is twice this size.
	 */
	int bufferSize = 4096;

	protected ThreadPool threadPool;

	protected GetConnection getConn;

	protected ValidateDBUser valDbUser;
	
	protected ExecSqlAction execSqlAction;
	
	protected FilterSqlAction filterSqlAction;

	/**
	 * Passed to every RemoteConnection built by connectDb.
	 */
	protected boolean shareConnection = true;

	public NIOJdbcServer() {
		this(null);
	}

	/**
	 * Defaults are port 1040, the admin console off, and the default thread pool.
	 */
	public NIOJdbcServer(AbstractLogger logger) {
		super(logger);
		listenPort = 1040;
		adminConsoleOpen = false;
		threadPool = ThreadPool.getDefaultInstance();
	}

	@Override
	protected NIOSelectHandler newNIOSelectHandler() {
		return new NIOJdbcHandler(this);
	}

	@Override
	protected void onBeforeStart() {
		threadPool.startup();
		super.onBeforeStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		threadPool.shutdown();
	}

	@Override
	protected String getSupportedProps() {
		return new StringBuilder("listenPort:[integer]\r\n").append(
				"bufferSize:[integer(default:").append(bufferSize).append(
				")]\r\n").append(
				"logLevel:[1|2|3|4(debug..error;default:3)]\r\n").append(
				"logToFile:[true|false(default:true)]\r\n")
				.append("interactive:[true|false(interactive with console;default:")
				.append(interactive).append(")]\r\n")
				.append("selectorCnt:[select thread count,default:cpu cnt+1 && <=11]\r\n")
				.append("adminConsoleOpen:[true|false(default:")
				.append(adminConsoleOpen)
				.append(";launch a simple http admin server)]\r\n")
				.append("adminConsolePort:[integer(default:")
				.append(adminConsolePort).append(")]").toString();
	}

	/**
	 * Builds a server that logs at level 2 and prints its options. It applies the arguments to the
	 * server and, through db::put, to the database settings. Those settings are then registered in
	 * a no-pool connection factory as the default database named main. The server starts on its
	 * own thread, so main returns at once.
	 */
	public static void main(String[] args) {
		AbstractLogger logger = new ConsoleOrFileLogger(2);
		final NIOJdbcServer proxy = new NIOJdbcServer(logger);
		proxy.outputCmdArgs(System.out);
		// the database "main": -DdbDriver/dbUrl/dbUser/dbPassword/dbSchema/dbProduct=..., by default the local MariaDB
		Map<String, String> db = new HashMap<String, String>(Map.of("dbDriver", "org.mariadb.jdbc.Driver", "dbUrl",
				"jdbc:mariadb://127.0.0.1:3306/test", "dbUser", "root", "dbPassword", "", "dbSchema", "test", "dbProduct", "MYSQL"));
		ObjUtil.setObjPropByStringArr(proxy, args, db::put, false, System.out);

		DBConnectNoPoolFactory dbConFact = new DBConnectNoPoolFactory();
		dbConFact.setDftDBID("main");
		dbConFact.putDBConnectSet("main", db.get("dbDriver"), db.get("dbUrl"), db.get("dbUser"), db.get("dbPassword"),
				db.get("dbSchema"), db.get("dbProduct"));
		proxy.getConn = dbConFact;

		System.out.println("--------------------StartServer--------------------");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				proxy.start();
			}
		});
		thread.start();
	}

	@Override
	public ThreadPool getThreadPool() {
		return threadPool;
	}

	public GetConnection getGetConn() {
		return getConn;
	}

	public void setGetConn(GetConnection getConn) {
		this.getConn = getConn;
	}

	public ValidateDBUser getValDbUser() {
		return valDbUser;
	}

	public void setValDbUser(ValidateDBUser valDbUser) {
		this.valDbUser = valDbUser;
	}

	public ExecSqlAction getExecSqlAction() {
		return execSqlAction;
	}

	public void setExecSqlAction(ExecSqlAction execSqlAction) {
		this.execSqlAction = execSqlAction;
	}

	public FilterSqlAction getFilterSqlAction() {
		return filterSqlAction;
	}

	public void setFilterSqlAction(FilterSqlAction filterSqlAction) {
		this.filterSqlAction = filterSqlAction;
	}

	public boolean isShareConnection() {
		return shareConnection;
	}

	public void setShareConnection(boolean shareConnection) {
		this.shareConnection = shareConnection;
	}

}
