/*
 * Finds the WebLogic server's listen address and port by looking up the runtime MBean server
 * through JNDI and reading ServerRuntime attributes. The raw ListenAddress may hold several
 * "/"-separated parts, and getOneIpFromWLSListenAddress reduces it to one address according to
 * IP-version flags. The no-argument form asks for IPv4 only.
 */
package com.syvalor.util;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * WebLogic Server工具类。
 *
 */
public class WLSUtil {
	
	private WLSUtil(){}
	
	/**
	 * 获取本机ip和端口。该方法不适用于集群配置。
	 * @return 返回一个数组，其中第一个元绪为ip; 第二个元绪为port。
	 * @throws Exception
	 */
	public static String[] getServerIpPort() throws Exception{
		return getServerIpPort(1);
	}
	
	/**
	 * 从以"/"分隔的WLS监听地址中取第一个符合ip版本要求的非回环地址。
	 */
	private static String getOneIpFromWLSListenAddress(String wlsListenAddr, int ipVerSet){
		String[] tempAddr = wlsListenAddr.split("/");
		String listenAddr = "";
		for(String addr : tempAddr){
			addr = addr.trim();
			if(addr.length()<=0){continue;}
			if(addr.equals("127.0.0.1")){continue;}
			if(addr.equals("0:0:0:0:0:0:0:1")){continue;}
			if(addr.equals("::1")){continue;}
			
			// A part made only of digits and dots is taken as IPv4. A colon part goes through
			// CommonUtil.getIpv4FromIpv6, and a null result resets listenAddr so later parts are
			// still tried.
			if((ipVerSet&1) == 1){
				if(addr.contains(".")){
					boolean notIp = false;
					for(int k=0; k<addr.length(); k++){
						char ch = addr.charAt(k);
						if((ch<'0' || ch>'9') && ch!='.'){
							notIp = true;
							break;
						}
					}
					if(notIp == true){continue;}
					listenAddr = addr;
					break;
				}else if(addr.contains(":")){
					listenAddr = CommonUtil.getIpv4FromIpv6(addr);
					if(listenAddr != null){
						break;
					}
					listenAddr = "";
				}
			}
			
			// With both bits set (3), a colon part without dots whose IPv4 conversion failed is
			// returned unchanged here.
			if((ipVerSet&2) == 2){
				if(addr.contains(":")){
					listenAddr = addr;
					break;
				}
			}
		}
		return listenAddr;
	}
	
	/**
	 * 获取本机ip和端口。
	 * @param ipVerSet 获取ip版本(为标志位的组合)。1-ipv4; 2-ipv6。
	 * @return 返回一个数组，其中第一个元绪为ip; 第二个元绪为port。
	 * @throws Exception
	 */
	public static String[] getServerIpPort(int ipVerSet) throws Exception{
		// The context is closed in finally even when a lookup or attribute read throws.
		Context myCtx = new InitialContext();
		try {
		MBeanServer mbeanServer = (MBeanServer)myCtx.lookup("java:comp/env/jmx/runtime");

		String runtimeServiceBean = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";        
		ObjectName rs = new ObjectName(runtimeServiceBean);
		// ServerRuntime is an ObjectName held by the RuntimeService bean, and ListenAddress and
		// ListenPort are read from that bean.
		ObjectName serverrt = (ObjectName) mbeanServer.getAttribute(rs, "ServerRuntime");		
		//ip
		String listenAddr = (String)mbeanServer.getAttribute(serverrt, "ListenAddress");
		//1.去除127.0.0.1
		//2.暂取第1个
		listenAddr = getOneIpFromWLSListenAddress(listenAddr, ipVerSet);
		//port
		String listenPort = String.valueOf(mbeanServer.getAttribute(serverrt, "ListenPort"));
		return new String[]{listenAddr, listenPort};
		} finally {
			myCtx.close();
		}
	}
	
	/**
	 * Runs the address filter on a fixed sample, with no server needed.
	 */
	public static void main(String[] args){
		String listenAddr = "app.dev.example/10.23.45.1";
		System.out.println(getOneIpFromWLSListenAddress(listenAddr, 1));
	}
}
