/*
 * Detects requests that repeat too quickly for the same service mapping, keyed by an identity
 * object plus the mapping.
 */
package com.syvalor.web.processor;

import com.syvalor.web.urimap.UriMapConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestRecMapMgr {
	public static class IdReq{
		Object idObj;
		UriMapConfig umc;
		public int hashCode(){
			// Combining with & keeps equal keys on equal hashes, which is all that equals needs.
			return idObj.hashCode() & umc.hashCode();
		}
		public boolean equals(Object obj){
			if(obj instanceof IdReq){
				IdReq idReq = (IdReq)obj;
				if(idReq.umc.equals(umc) && idReq.idObj.equals(idObj)){
					return true;
				}else{
					return false;
				}
			}
			return false;
		}
	}
	private ConcurrentHashMap<IdReq,Long> reqRecMap = new ConcurrentHashMap<IdReq,Long>();
	RequestRecMapMgr(){}
	//返回是否是频率请求
	public boolean isHighFrequencyReq(IdReq idReq,long requestTime,int reqInterval){
		// Records the new time first and keeps the previous one. Expired entries for the same
		// mapping are then purged. With a last time of 1000, now 1300 and an interval of 500, the
		// gap is 300 < 500, so the request counts as high-frequency.
		Long lastReqTime = reqRecMap.put(idReq, requestTime);
		for(Map.Entry<IdReq,Long> e : reqRecMap.entrySet()){
			if(e.getKey().umc.equals(idReq.umc) && requestTime - e.getValue() >= reqInterval){
				reqRecMap.remove(e.getKey(), e.getValue());
			}
		}
		if(lastReqTime==null){
			return false;
		}
		long l = requestTime - lastReqTime;
		if(l>=reqInterval){
			return false;
		}
		return true;
	}
}
