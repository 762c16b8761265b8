/*
 * Base for factories that split traffic by channel. Parsing is delegated to the one sub-factory
 * chosen for the channel. Name lookups have no channel, so they search every sub-factory in index
 * order through the count and index accessors.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOChannel;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * 
 * 按NIOChannel进行分区的codecFactory
 * 
 * 
 */
public abstract class PartitionCodecFactory implements CodecFactory {
	
	protected abstract CodecFactory getFactoryByPartition(NIOChannel codecChnl);
	
	protected abstract int getCodecFactoryCount();
	
	protected abstract CodecFactory getCodecFactory(int idx);

	@Override
	public CodecObject parseCodecObject(ByteBuffer bb, NIOChannel codecChnl, InetSocketAddress client) throws NoMatchingCodecObjectException {
		CodecFactory codecFactory = getFactoryByPartition(codecChnl);
		if(codecFactory != null) {
			return codecFactory.parseCodecObject(bb, codecChnl, client);
		} else {
			// A channel with no chosen factory raises an unchecked error, not
			// NoMatchingCodecObjectException.
			throw new RuntimeException("unsupported channel["+codecChnl+"],not found CodecFactory for it!");
		}
	}	
	
	/**
	 * 获得codecObject
	 */
	@Override
	public CodecObject getCodecObject(String bizName){
		int cnt = getCodecFactoryCount();
		for(int i = 0; i < cnt; i++) {
			CodecFactory factry = getCodecFactory(i);
			// The first non-null answer wins, so a name defined in several partitions resolves to
			// the lowest index.
			CodecObject def = factry.getCodecObject(bizName);
			if(def != null) {
				return def;
			}
		}
		return null;
	}
	
	@Override
	public boolean containsResp(String respMsgBizName){
		int cnt = getCodecFactoryCount();
		for(int i = 0; i < cnt; i++) {
			CodecFactory factry = getCodecFactory(i);
			// Returns true as soon as any sub-factory knows the response name.
			boolean b = factry.containsResp(respMsgBizName);
			if(b) {
				return b;
			}
		}
		return false;
	}

}
