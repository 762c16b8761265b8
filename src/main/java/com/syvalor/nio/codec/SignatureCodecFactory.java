/*
 * Holds an ordered list of codec object prototypes and recognises incoming messages by testing
 * each prototype's signatures against the buffer. Prototypes come from JSON, plus linked JSON
 * resources, or are added and removed one at a time. Each change builds a new list and replaces
 * the volatile reference, so a reader holding one reference sees a stable list. parseCodecObject
 * returns a fresh instance of the first match. It returns null when a TCP stream needs more bytes,
 * and otherwise falls back to the mismatch strategy or NoMatchingCodecObjectException.
 */
package com.syvalor.nio.codec;

import com.syvalor.json.JsonUtil;
import com.syvalor.nio.NIOChannel;
import com.syvalor.nio.codec.sign.Signature;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.stream.StreamUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignatureCodecFactory implements CodecFactory {

	/**
	 * Replaced whole on every change and never modified in place. parseCodecObject and
	 * getCodecObject each read it once into a local.
	 */
	private volatile List<CodecObject> codecObjectList = new ArrayList<CodecObject>();
	
	/**
	 * Filled only by reloadFromJson; addCodecObject adds no response names.
	 */
	private volatile Set<String> respNameSet = new HashSet<String>();
	
	private volatile MismatchStrategy mismatchStrategy;

	public SignatureCodecFactory() {
	}
	
	public SignatureCodecFactory(String jsonResName,AbstractLogger logger) {
		reloadFromJsonResource(jsonResName,logger);
	}
	
	public int indexOf(String codecObjBizName) {
		return indexOf(codecObjBizName, codecObjectList);
	}
	
	@Override
	public boolean containsResp(String respMsgBizName){
		return respNameSet.contains(respMsgBizName);
	}
	
	private int indexOf(String codecObjBizName, List<CodecObject> listTmp) {
		if(listTmp == null) return -1;
		
		for(int i = 0; i < listTmp.size(); i ++) {
			CodecObject codecObj = listTmp.get(i);
			if(codecObj.getCodecMsgDef().getBizName().equals(codecObjBizName)) {
				return i;
			}
		}
		return -1;
	}

	public void removeCodecObject(String codecObjBizName) {
		// The first check on the live list skips copying when the name is absent. The index is
		// looked up again on the copy because that copy, not the earlier list, is what gets
		// edited.
		if(indexOf(codecObjBizName) != -1) {
			List<CodecObject> listTmp = new ArrayList<CodecObject>(codecObjectList);
			int i = indexOf(codecObjBizName, listTmp);
			if(i != -1) {
				listTmp.remove(i);
				codecObjectList = listTmp;
			}
		}
	}
	
	public void addCodecObject(CodecObject codecObject) {
		CodecMsgDef msgDef = codecObject.getCodecMsgDef();
		// Rejecting duplicate business names keeps each name mapped to one prototype, so indexOf
		// and getCodecObject are unambiguous.
		if(indexOf(msgDef.getBizName()) == -1) {
			List<CodecObject> listTmp = codecObjectList != null ? (new ArrayList<CodecObject>(codecObjectList)) : (new ArrayList<CodecObject>());
			listTmp.add(codecObject);
			codecObjectList = listTmp;
		} else {
			throw new RuntimeException("codecObject["+msgDef.getBizName()+"] is already exists!");
		}
	}
	
	public void addCodecObject(String codecObjectClsStr) {
		CodecObject obj = (CodecObject)ObjUtil.newInstanceByClassStr(codecObjectClsStr, getClass().getClassLoader());
		addCodecObject(obj);
	}
	
	@SuppressWarnings("unchecked")
	public void reloadFromJson(String jsonStr,AbstractLogger logger) {
		List<CodecObject> listTmp = new ArrayList<CodecObject>();  // 之所以不直接使用codecObjectList是怕reloadFromJson过程异常,而codecObjectList已经部分改变了
		Set<String> respNameSetTmp = new HashSet<String>();
		// Expected shape: an object with codecObjectList (an array of message definitions), an
		// optional link array of resource names whose own codecObjectList entries are appended,
		// and an optional mismatchStrategy class name.
		Map<?, ?> codecFactoryMap = (Map<?, ?>) JsonUtil.parseJson(jsonStr);
		List<Object> msgDefArray = (List<Object>) codecFactoryMap.get("codecObjectList");
		List<?> links = (List<?>) codecFactoryMap.get("link");
		if(links != null && links.size() > 0) {
			for(int i = 0; i < links.size(); i ++) {
				String resName = String.valueOf(links.get(i));
				String linkJson = StreamUtil.getTextFromResource(resName,"UTF-8",logger);
				if(linkJson != null) {
					Map<?, ?> linkMap = (Map<?, ?>) JsonUtil.parseJson(linkJson);
					List<?> linkDefArray = (List<?>) linkMap.get("codecObjectList");
					for(int j = 0; j < linkDefArray.size(); j ++) {
						// Linked definitions go after the local ones, so parsing tests them later.
						// A link resource that yields no text is skipped.
						msgDefArray.add(linkDefArray.get(j));
					}
				}
			}
		}
		
		CodecMsgDef[] defs = new CodecMsgDef[msgDefArray.size()];
		for(int i = 0; i < defs.length; i ++){
			Map<?, ?> msgDefMap = (Map<?, ?>) msgDefArray.get(i);
			defs[i] = CodecMsgDef.valueOf(msgDefMap);
		}

		// An empty or missing class name gives a plain GerneralCodecObject; otherwise the named
		// subclass is built with the definition.
		for(CodecMsgDef def : defs) {
			String className = def.getClassName();
			GerneralCodecObject codecObj = null;
			if(className == null || "".equals(className) ){
				codecObj = new GerneralCodecObject(def);
			}else{
				codecObj = (GerneralCodecObject) ObjUtil.newInstanceByClassStr(className, getClass().getClassLoader(), 
								new Object[]{def});	}
			
			// A duplicate name, within one file or across linked files, throws before the list,
			// response names or strategy are replaced, so the previous configuration stays in
			// effect.
			if(indexOf(codecObj.getCodecMsgDef().getBizName(), listTmp) != -1) {
				throw new RuntimeException("codecObject["+def.getBizName()+"] is already exists!");
			} else {
				listTmp.add(codecObj);
				
				String respName = codecObj.getCodecMsgDef().getRespBizName();
				if(respName != null && respName.length() > 0){
					respNameSetTmp.add(respName);
				}
			}
		}
		
		String mismatchStrategyCls = (String) codecFactoryMap.get("mismatchStrategy");
		if(mismatchStrategyCls != null && mismatchStrategyCls.length() > 0){
			mismatchStrategy = (MismatchStrategy)ObjUtil.newInstanceByClassStr(mismatchStrategyCls, getClass().getClassLoader());
		}else{
			mismatchStrategy = null;
		}

		codecObjectList = listTmp;
		respNameSet = respNameSetTmp;
		if(listTmp.size() > 0){
			AbstractLogger.warnMsg(logger,"SignatureCodecFactory.reloadFromJson found "+listTmp.size()+" codecObjects!");
		}else{
			AbstractLogger.warnMsg(logger,"SignatureCodecFactory.reloadFromJson but not found any codecObject!");
		}
	}
	
	public void reloadFromJsonResource(String resourceName,AbstractLogger logger) {
		String jsonStr = StreamUtil.getTextFromResource(resourceName, "UTF-8",logger);
		if(jsonStr != null) {
			reloadFromJson(jsonStr,logger);
		}
	}
	
	@Override
	public CodecObject parseCodecObject(ByteBuffer bb, NIOChannel codecChnl, InetSocketAddress client) throws NoMatchingCodecObjectException {
		boolean needMoreData = false;
		List<CodecObject> listTmp = codecObjectList; //必须使用引用的副本的
		if(listTmp == null) throw new RuntimeException("SignatureCodecFactory not init!");
		for(int i = 0; i < listTmp.size(); i++){
			CodecObject codecObject = listTmp.get(i);
			Signature[] signs = codecObject.getCodecMsgDef().getSignatures();
			if(signs == null || signs.length == 0) continue;
			boolean matcher = true;
			// Every prototype's signatures are tried from the same start position. The finally
			// restores that position, so the next prototype and the returned object see the buffer
			// unmoved.
			int oldPos = bb.position();
			try{
				for(Signature sign : signs){
					Boolean b = sign.matches(bb);
					// Null means too few bytes to decide. This prototype is skipped, but the flag
					// records that more data might still produce a match.
					if(b == null) {
						matcher = false;
						needMoreData = true;
						break;
					} else if(b) {
					} else {
						matcher = false;
						break;
					}
				}
			}finally{
				bb.position(oldPos);
			}
			if(matcher){
				// Prototypes are tried in list order and the first whose signatures all return
				// true wins. A prototype with no signatures is never matched.
				return codecObject.newInstance();
			}
		}
		
		boolean isTcp = codecChnl.isTcpMode();

		// Cases: no signature asked for more data gives a mismatch; UDP gives a mismatch even if
		// more data was wanted; TCP with needMoreData set returns null so the caller waits for
		// more bytes.
		if(!needMoreData || (needMoreData && !isTcp)) { //不需要更多数据,或者udp
			String msg = "can't parse msg in "+codecChnl.getClass().getSimpleName()+(codecChnl.isTcpMode() ? ("["+codecChnl.getSocketString()+"]") : ("["+client+"]")) +",no matching codecObject was found by "+getClass().getSimpleName()+"!";
			CodecUtil.printByteBuffer(bb, bb.position(), bb.limit(), msg, codecChnl.getServer().getLogger(),AbstractLogger.LOGLEVEL_ERROR);
			// Only TCP consults the mismatch strategy; UDP always throws.
			if(isTcp && mismatchStrategy != null){
				return mismatchStrategy.onMismatch(bb, codecChnl);
			}else{
				throw new NoMatchingCodecObjectException(msg);
			}
		} else { //tcp,等待更多数据
			return null;
		}
		
		
	}

	@Override
	public CodecObject getCodecObject(String bizName){
		List<CodecObject> listTmp = codecObjectList;
		int idx = indexOf(bizName, listTmp);
		if(idx != -1){
			// Returns newInstance() of the stored prototype rather than the prototype itself.
			return listTmp.get(idx).newInstance();
		}
		return null;
	}

	public MismatchStrategy getMismatchStrategy() {
		return mismatchStrategy;
	}

	public void setMismatchStrategy(MismatchStrategy mismatchStrategy) {
		this.mismatchStrategy = mismatchStrategy;
	}
	
	

}
