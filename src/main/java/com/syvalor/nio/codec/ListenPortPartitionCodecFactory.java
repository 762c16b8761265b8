/*
 * Chooses a codec factory by the local port of the channel a message arrives on. Each entry pairs
 * a port with a factory. Entries come from addItem, or from a JSON array whose elements give a
 * listenPort and a signFactoryJsonRes resource used to configure a SignatureCodecFactory. Lookup
 * scans entries in insertion order and returns the first port match, so with duplicate ports the
 * earlier entry wins.
 */
package com.syvalor.nio.codec;

import com.syvalor.json.JsonUtil;
import com.syvalor.nio.NIOChannel;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.udp.NIOUdpChannel;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 按listenport来进行分区的分区codecFactory
 *
 */
public class ListenPortPartitionCodecFactory extends PartitionCodecFactory {
	
	/**
	 * One port-to-factory entry; both fields are package-visible and set right after construction.
	 */
	static class ListenPortCodecFactory {
		int listenPort;
		CodecFactory factory;

		static ListenPortCodecFactory valueOf(Map<?, ?> propValue,AbstractLogger logger) {
			ListenPortCodecFactory item = new ListenPortCodecFactory();
			// The port is parsed from the value's string form. A missing listenPort key becomes
			// "null" and throws NumberFormatException, which aborts the whole reload.
			item.listenPort = Integer.parseInt(String.valueOf(propValue.get("listenPort")));
			item.factory = new SignatureCodecFactory();
			String signFactoryJsonRes = (String) propValue.get("signFactoryJsonRes");
			((SignatureCodecFactory)item.factory).reloadFromJsonResource(signFactoryJsonRes,logger);
			return item;
		}
	}
	
	private List<ListenPortCodecFactory> itemList = new ArrayList<ListenPortCodecFactory>();
	
	public void addItem(int listenPort, CodecFactory factory) {
		ListenPortCodecFactory item = new ListenPortCodecFactory();
		item.listenPort = listenPort;
		item.factory = factory;
		itemList.add(item);
	}
	
	@SuppressWarnings("unchecked")
	public void reloadFromJson(String jsonStr,AbstractLogger logger) {
		List<ListenPortCodecFactory> itemTmp = new ArrayList<ListenPortCodecFactory>();  // 之所以不直接使用itemList是怕reloadFromJson过程异常,而itemList已经部分改变了
		List<?> itemArray = (List<?>) JsonUtil.parseJson(jsonStr);
		itemTmp = new ArrayList<ListenPortCodecFactory>(itemArray.size());
		for(int i = 0; i < itemArray.size(); i ++) {
			Map<?, ?> propValue = (Map<?, ?>) itemArray.get(i);
			ListenPortCodecFactory item = ListenPortCodecFactory.valueOf(propValue,logger);
			itemTmp.add(item);
		}
		itemList = itemTmp;
	}
	
	public void reloadFromJsonResource(String resourceName,AbstractLogger logger) {
		// If no text comes back, the current entries stay untouched.
		String jsonStr = StreamUtil.getTextFromResource(resourceName, "UTF-8",logger);
		if(jsonStr != null) {
			reloadFromJson(jsonStr,logger);
		}
	}

	@Override
	protected CodecFactory getFactoryByPartition(NIOChannel codecChnl) {
		// A channel that is neither TCP nor UDP keeps port 0, so it matches only an entry
		// configured with port 0.
		int listenPort = 0;
		if(codecChnl instanceof NIOTcpChannel) {
			listenPort = ((NIOTcpChannel)codecChnl).getSocket().getLocalPort();
		} else if(codecChnl instanceof NIOUdpChannel) {
			listenPort = ((NIOUdpChannel)codecChnl).getSocket().getLocalPort();
		}
		
		for(int i = 0; i < itemList.size(); i ++) {
			ListenPortCodecFactory item = itemList.get(i);
			if(item.listenPort == listenPort) {
				return item.factory;
			}
		}
		
		// A null here makes PartitionCodecFactory.parseCodecObject throw a RuntimeException.
		return null;
	}
	
	protected int getCodecFactoryCount(){
		return itemList.size();
	}
	
	protected CodecFactory getCodecFactory(int idx){
		return itemList.get(idx).factory;
	}

}
