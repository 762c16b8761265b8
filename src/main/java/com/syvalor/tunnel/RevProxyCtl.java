package com.syvalor.tunnel;

import com.syvalor.nio.NIOSelectorMgrArray;
import com.syvalor.tunnel.channel.RevMediatorLsnChnl;
import com.syvalor.tunnel.channel.ReverseProxyCtlChnl;

/*
 * 反向代理的公网端:接收RevMediatorLsnr监听到的控制通道与数据通道
 * */
public interface RevProxyCtl {
	void recvCtlChannel(ReverseProxyCtlChnl ctlChnl);

	void closeCtlChnl(ReverseProxyCtlChnl ctlChnl, String cause);

	void recvProxyedChannel(RevMediatorLsnChnl lsnChnl, String reqCmdId);

	/*
	 * RevMediatorLsnr与代理共用的selector
	 * */
	NIOSelectorMgrArray getSelectorMgrArray();
}
