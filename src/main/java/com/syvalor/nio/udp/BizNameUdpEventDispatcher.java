/*
 * Routes each received codec object to a UdpEvent chosen by the object's business name, and
 * rebuilds that routing from a JSON resource. onRecvCodecObj asks getUdpEvent, which tries the
 * exact-name map before the ordered pattern list. reloadFromJsonResource builds fresh copies of
 * both tables and swaps them in by replacing the volatile references, so a lookup never walks a
 * half-filled table.
 */
package com.syvalor.nio.udp;

import com.syvalor.json.JsonUtil;
import com.syvalor.nio.codec.BizNamePtnAndEvent;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BizNameUdpEventDispatcher implements UdpEvent{
	/**
	 * Pattern-matched handlers in resource order; the reload replaces the whole list rather than
	 * changing it in place.
	 */
	private volatile List<BizNamePtnAndEvent<UdpEvent>> recvPtnEventList=new ArrayList<BizNamePtnAndEvent<UdpEvent>>();
	/**
	 * Handlers for exact business names, looked up before any pattern is tried.
	 */
	private volatile Map<String,UdpEvent> bizNameEvent=new HashMap<String,UdpEvent>();
	
	private UdpEvent getUdpEvent(CodecObject codecObj){
		String bizName=codecObj.getCodecMsgDef().getBizName();
		UdpEvent event=bizNameEvent.get(bizName);
		if(event!=null)return event;
		// Patterns are tried in list order and the first match wins, so an earlier broad pattern
		// hides a later, narrower one.
		for(int i=0;i<recvPtnEventList.size();i++){
			BizNamePtnAndEvent<UdpEvent> ptnEvent=recvPtnEventList.get(i);
			if(ptnEvent.match(bizName)){
				return ptnEvent.getEvent();
			}
		}
		// With no handler, onRecvCodecObj drops the object without any log.
		return null;
	}
	@Override
	public void onRecvCodecObj(NIOUdpChannel.UdpEndPoint udpEndPoint,
			CodecObject codecObj) {
		UdpEvent event=getUdpEvent(codecObj);
		if(event!=null)
			event.onRecvCodecObj(udpEndPoint, codecObj);		
	}
	
	/**
	 * Expects a JSON object whose recvPtnEventList array holds entries with bizNameMatch and
	 * event, the latter a class name instantiated with this class's loader. A missing resource
	 * only logs and leaves the current routing in place, while a stream that cannot be opened
	 * throws RuntimeException.
	 */
	public void reloadFromJsonResource(String resourceName,AbstractLogger logger){
		List<BizNamePtnAndEvent<UdpEvent>> lstTmp=null;
		Map<String,UdpEvent> mapTmp=new HashMap<String,UdpEvent>();
		URL url=StreamUtil.getResource(resourceName);
		if(url!=null){
			AbstractLogger.warnMsg(logger, new StringBuilder("BizNameEventDispatcher found resource[").append(resourceName).append("] from [").append(url).append("]").toString());
			InputStream is=null;
			try{
				is=url.openStream();
			}catch(IOException e1){
				throw new RuntimeException(e1);
			}
			try{
				String jsonStr=StreamUtil.inputStreamToString(is, "UTF-8");
				Map<?,?> dispatcherMap=(Map<?,?>)JsonUtil.parseJson(jsonStr);
				List<?> ptnEvnetDefArray=(List<?>)dispatcherMap.get("recvPtnEventList");
				lstTmp=new ArrayList<BizNamePtnAndEvent<UdpEvent>>();
				for(int i=0;i<ptnEvnetDefArray.size();i++){
					Map<?,?> ptnEventDef=(Map<?,?>)ptnEvnetDefArray.get(i);
					String bizNameMatchStr=(String)ptnEventDef.get("bizNameMatch");
					String eventCls=(String)ptnEventDef.get("event");
					
					UdpEvent udpEvent=(UdpEvent)ObjUtil.newInstanceByClassStr(eventCls, this.getClass().getClassLoader());
					BizNamePtnAndEvent.BizNameMatch bizNameMatch=BizNamePtnAndEvent.newBizNameMatch(bizNameMatchStr);
					if(bizNameMatch instanceof BizNamePtnAndEvent.BizNameEqualMatch){
						// A repeated exact name keeps the handler of the last entry, since the
						// later put overwrites the earlier one.
						mapTmp.put(((BizNamePtnAndEvent.BizNameEqualMatch)bizNameMatch).getBizName(), udpEvent);
					}else{
						BizNamePtnAndEvent<UdpEvent> ptnEvent=new BizNamePtnAndEvent<UdpEvent>(bizNameMatch,udpEvent);
						lstTmp.add(ptnEvent);
					}
				}
				// An empty definition keeps the old routing instead of clearing it.
				if(lstTmp.size()+mapTmp.size()>0){	
					recvPtnEventList=lstTmp;
					bizNameEvent=mapTmp;
					AbstractLogger.warnMsg(logger, new StringBuilder("BizNameUdpEventDispatcher.reloadFromJsonResource found ").append(lstTmp.size()).append(" BizNamePtnAndSessionEvent!").toString());
				}else{
					AbstractLogger.warnMsg(logger, "BizNameUdpEventDispatcher.reloadFromJsonResource but not found any BizNamePtnAndSessionEvent!");
				}			
			}finally{
				try{
					is.close();
				}catch(IOException e){}
			}
		}else{
			AbstractLogger.warnMsg(logger, new StringBuilder("BizNameUdpEventDispatcher not found resource[").append(resourceName).append("]").toString());
		}
	}
}
