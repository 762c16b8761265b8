/*
 * Routes each received codec object to a handler chosen by the bizName in its message definition.
 * Connection creation, client validation, open and close events go straight to a separately
 * configured socket-IO handler. reloadFromJson, or reloadFromJsonResource, which reads a resource
 * and passes it on, builds two routing structures: an exact-name map and an ordered list of
 * pattern entries. getCodecSessionEvent checks the map first and then walks the list. A reload
 * fills fresh collections and then assigns them to the volatile fields, so the live ones are never
 * edited in place.
 */
package com.syvalor.nio.codec;

import com.syvalor.json.JsonUtil;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SessionEvent;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据codecObj中的bizName调度所关联的Event，Event只能是CodecSessionEvent的派生类。
 * 名称相等匹配的Event优先，其余按配置顺序匹配第一个Event。
 * 连接的创建、校验、打开和关闭事件交给socketIOEvent处理。
 * @see CodecSessionEvent
 */
public class BizNameEventDispatcher implements CodecSessionEvent
{
	// socketIO层使用，本类层不实现
	private volatile SessionEvent socketIOEvent;
	/**
	 * Non-exact matchers in configuration order; consulted only when the exact-name map has no
	 * entry for the bizName.
	 */
	private volatile List<BizNamePtnAndEvent<CodecSessionEvent>> recvPtnEventList = new ArrayList<BizNamePtnAndEvent<CodecSessionEvent>>();
	/**
	 * Exact bizName to handler, built from equal: entries; a later entry for the same name
	 * overwrites an earlier one.
	 */
	private volatile Map<String, CodecSessionEvent> bizNameEvent = new HashMap<String, CodecSessionEvent>();
	
	public BizNameEventDispatcher()
	{
		
	}
	
	@Override
	public void onCreated(InetSocketAddress sktAddr)
	{
		socketIOEvent.onCreated(sktAddr);
	}

	@Override
	public boolean validateClient(InetSocketAddress sktAddr)
	{
		return socketIOEvent.validateClient(sktAddr);
	}

	@Override
	public void onOpened(NIOTcpChannel channel)
	{
		socketIOEvent.onOpened(channel);
	}

	@Override
	public void onClosed(InetSocketAddress sktAddr)
	{
		socketIOEvent.onClosed(sktAddr);
	}
	
	/**
	 * Exact names win over patterns regardless of order. For example, with startsWith:de listed
	 * before equal:demo, bizName demo goes to the equal handler and demx goes to the prefix
	 * handler.
	 */
	private CodecSessionEvent getCodecSessionEvent(CodecObject codecObj)
	{
		String bizName = codecObj.getCodecMsgDef().getBizName();
		
		CodecSessionEvent event = bizNameEvent.get(bizName);
		if(event!=null)
		{
			return event;
		}
		// Reads the volatile field once, so a reload that swaps the list mid-loop cannot change
		// the list being iterated.
		List<BizNamePtnAndEvent<CodecSessionEvent>> ptnEventList = recvPtnEventList;
		for(int i=0;i<ptnEventList.size();i++)
		{
			BizNamePtnAndEvent<CodecSessionEvent> ptnEvent = ptnEventList.get(i);
			if(ptnEvent.match(bizName))
			{
				return ptnEvent.getEvent();
			}
		}
		// Null means no route; both receive methods then drop the object without logging.
		return null;
	}
	
	@Override
	public void onRecvCodecObjAsync(InetSocketAddress sktAddr, CodecObject codecObj, CodecChannel channel)
	{
		CodecSessionEvent event = getCodecSessionEvent(codecObj);
		if(event!=null)
		{
			event.onRecvCodecObjAsync(sktAddr, codecObj, channel);	
		}
	}
	
	@Override
	public void onRecvCodecObjSync(InetSocketAddress sktAddr, CodecObject codecObj, CodecChannel channel)
	{
		CodecSessionEvent event = getCodecSessionEvent(codecObj);
		if(event!=null)
		{
			event.onRecvCodecObjSync(sktAddr, codecObj, channel);	
		}
	}
	
	/**
	 * Expects keys socketIOEvent (a class name) and recvPtnEventList. Each list entry has a
	 * bizNameMatch spec and an event class name, and every class is instantiated through this
	 * class's class loader.
	 */
	@SuppressWarnings("unchecked")
	public void reloadFromJson(String jsonStr, AbstractLogger logger)
	{
		List<BizNamePtnAndEvent<CodecSessionEvent>> lstTmp = null;
		Map<String, CodecSessionEvent> mapTmp = new HashMap<String, CodecSessionEvent>(); 
		Map<?,?> dispatcherMap = (Map<?,?>)JsonUtil.parseJson(jsonStr);
		String socketIOEventCls = (String)dispatcherMap.get("socketIOEvent");
		// The socket-IO handler is replaced at once, before any route is parsed, and stays
		// replaced even if route parsing later throws or finds nothing.
		socketIOEvent = (SessionEvent)ObjUtil.newInstanceByClassStr(socketIOEventCls, getClass().getClassLoader());
		List<?> ptnEvnetDefArray = (List<?>)dispatcherMap.get("recvPtnEventList");
		lstTmp = new ArrayList<BizNamePtnAndEvent<CodecSessionEvent>>();
		
		for(int i=0;i<ptnEvnetDefArray.size();i++)
		{
			Map<?,?> ptnEventDef = (Map<?,?>)ptnEvnetDefArray.get(i);
			String bizNameMatchStr = (String)ptnEventDef.get("bizNameMatch");
			String eventCls = (String)ptnEventDef.get("event");
			// A bad class name or a bad match spec throws out of the loop, leaving the previous
			// routes in place because the swap below is never reached.
			CodecSessionEvent cse = (CodecSessionEvent)ObjUtil.newInstanceByClassStr(eventCls, getClass().getClassLoader());
			
			BizNamePtnAndEvent.BizNameMatch bizNameMatch = BizNamePtnAndEvent.newBizNameMatch(bizNameMatchStr); 
			if(bizNameMatch instanceof BizNamePtnAndEvent.BizNameEqualMatch)
			{
				mapTmp.put(((BizNamePtnAndEvent.BizNameEqualMatch)bizNameMatch).getBizName(), cse);
			}
			else
			{
				BizNamePtnAndEvent<CodecSessionEvent> ptnEvent = new BizNamePtnAndEvent<CodecSessionEvent>(bizNameMatch, cse);
				lstTmp.add(ptnEvent);
			}
		}
		// Routes are swapped only when at least one entry was parsed; an empty list keeps the
		// previous routing.
		if(lstTmp.size() + mapTmp.size() > 0)
		{
			recvPtnEventList = lstTmp;
			bizNameEvent = mapTmp;
			AbstractLogger.warnMsg(logger, new StringBuilder("BizNameEventDispatcher.reloadFromJsonResource found ").append(lstTmp.size()).append(" BizNamePtnAndSessionEvent!").toString());
		}
		else
		{
			AbstractLogger.warnMsg(logger, "BizNameEventDispatcher.reloadFromJsonResource but not found any BizNamePtnAndSessionEvent!");
		}
	}
	
	/**
	 * A missing resource only logs a warning and returns. A failure to open the stream is rethrown
	 * unchecked, and the content is decoded as UTF-8.
	 */
	public void reloadFromJsonResource(String resourceName, AbstractLogger logger)
	{
		URL url = StreamUtil.getResource(resourceName);
		if(url!=null)
		{
			AbstractLogger.warnMsg(logger, new StringBuilder("BizNameEventDispatcher found resource[").append(resourceName).append("] from [").append(url).append("]").toString());
			InputStream is;
			try
			{
				is = url.openStream();
			}
			catch (IOException e1)
			{
				throw new RuntimeException(e1);
			}
			try
			{
				String jsonStr = StreamUtil.inputStreamToString(is, "UTF-8");
				reloadFromJson(jsonStr, logger);
			}
			finally
			{
				// Close errors are ignored, so an exception from reading or reloading is the one
				// that propagates.
				try
				{
					is.close();
				}
				catch (IOException e)
				{}
			}
		}
		else
		{
			AbstractLogger.warnMsg(logger, new StringBuilder("BizNameEventDispatcher not found resource[").append(resourceName).append("]").toString());
		}
	}
	
	public SessionEvent getSocketIOEvent()
	{
		return socketIOEvent;
	}

	public void setSocketIOEvent(SessionEvent socketIOEvent)
	{
		this.socketIOEvent = socketIOEvent;
	}
	
}
