package com.syvalor.tunnel;

import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.tunnel.channel.RevMediatorChnl;
import com.syvalor.tunnel.channel.RevMediatorCtlChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/*
 * 反向代理的内网端:连接代理端,保持控制通道,按指令建立数据通道
 * */
public interface RevMediatorCtl {
	ReverseCtlChnl getCtlChannel();

	void onCtlChnlClose(RevMediatorCtlChnl ctlChnl);

	SocketChannel connectProxyServer() throws IOException;

	/*
	 * 数据通道的头信息发送完成后,转为代理通道
	 * */
	NIOTcpChannel mediator2ProxyChannel(RevMediatorChnl chnl);
}
