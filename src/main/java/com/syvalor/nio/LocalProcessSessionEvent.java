package com.syvalor.nio;

import com.syvalor.util.loader.FromDllClassLoader;

import java.net.InetSocketAddress;

public class LocalProcessSessionEvent implements SessionEvent{
	boolean checkInProcess=true;
		
	public void onCreated(InetSocketAddress sktAddr){
		
	}
	
	public boolean validateClient(InetSocketAddress sktAddr){
		String ip=sktAddr.getAddress().getHostAddress();
		//逻辑调用来自localhost
		if(ip.equals("127.0.0.1")&&checkInProcess){
			
			ClassLoader cld=getClass().getClassLoader();
			if(cld instanceof FromDllClassLoader){
				FromDllClassLoader fdCld=(FromDllClassLoader)cld;
				int port=sktAddr.getPort();
				
				String result=fdCld.invoke("checkPort", new String[]{String.valueOf(port)});
				// Boolean.valueOf gives true only for "true" in any letter case, so null or any
				// other answer rejects the client.
				return Boolean.valueOf(result);
			}else{
				//不是FromDllClassLoader类加载器的情况
				System.out.println("ClassLoader is:"+cld.getClass());
			}
		}
		return false;
	}
	
	public void onOpened(NIOTcpChannel channel){
		
	}
	
	public void onClosed(InetSocketAddress sktAddr){
	
	}
	
}
