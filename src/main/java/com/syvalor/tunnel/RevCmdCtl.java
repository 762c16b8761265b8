package com.syvalor.tunnel;

import com.syvalor.tunnel.cmd.TunnelCmd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/*
 * 控制通道的指令队列:待发送的指令与已发送、等待结果的指令
 * 代理端由RevMediatorLsnr持有,各控制通道共用;监听与代理可能在不同的selector线程,所以用并发容器
 * */
public class RevCmdCtl {
	private AtomicLong cmdIdSeq = new AtomicLong();
	private ConcurrentLinkedQueue<TunnelCmd> cmdQueue = new ConcurrentLinkedQueue<TunnelCmd>();
	private Map<String, TunnelCmd> doneCmdMap = new ConcurrentHashMap<String, TunnelCmd>();

	/*
	 * 放入发送队列,没有cmdId的指令分配一个序号
	 * */
	public void pushCmd(TunnelCmd cmd) {
		if (cmd.getCmdId() == null) {
			cmd.setCmdId(String.valueOf(cmdIdSeq.incrementAndGet()));
		}
		cmdQueue.offer(cmd);
	}

	/*
	 * 下一条待发送的指令,没有时返回null
	 * */
	public TunnelCmd getCmd() {
		return cmdQueue.poll();
	}

	/*
	 * 已发送的指令,等待对端的结果
	 * */
	public void pushDoneCmd(TunnelCmd cmd) {
		doneCmdMap.put(cmd.getCmdId(), cmd);
		cmd.onPushDoneCmd();
	}

	/*
	 * 取出并移除等待结果的指令
	 * */
	public TunnelCmd getDoneCmd(String cmdId) {
		return doneCmdMap.remove(cmdId);
	}

	/*
	 * 移除全部等待结果的指令并返回它们
	 * */
	public Map<String, TunnelCmd> clearDoneCmd() {
		Map<String, TunnelCmd> map = new HashMap<String, TunnelCmd>();
		Iterator<String> itr = doneCmdMap.keySet().iterator();
		while (itr.hasNext()) {
			String cmdId = itr.next();
			TunnelCmd cmd = doneCmdMap.remove(cmdId);
			if (cmd != null) {
				map.put(cmdId, cmd);
			}
		}
		return map;
	}

	public void toString(StringBuffer sbf, boolean verbose) {
		sbf.append("RevCmdCtl:cmdQueue[").append(cmdQueue.size()).append("];doneCmd[").append(doneCmdMap.size())
				.append("]");
		if (verbose) {
			for (TunnelCmd cmd : cmdQueue) {
				sbf.append("\r\n[cmd]:").append(cmd);
			}
			for (TunnelCmd cmd : doneCmdMap.values()) {
				sbf.append("\r\n[doneCmd]:").append(cmd);
			}
		}
	}
}
