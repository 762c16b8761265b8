/*
 * Pool of selector managers that hands them out round-robin. initSelector builds selectorCnt
 * managers. In accept mode index 0 is an accept manager and the others handle read/write, and
 * index 0's thread is always non-daemon. getNextSelectorMgr skips index 0 in accept mode. cloneIt
 * makes an external view sharing the array and the counter, and the external instance ignores
 * initSelector, startSelector, stopSelector and setSelectorCnt, leaving the lifecycle with the
 * original.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一个NIOSelectorMgr代表一个SelectorThread
 * 
 */
public class NIOSelectorMgrArray {
	private boolean hasAccept;
	/**
	 * selector数量
	 */
	private int selectorCnt;
	/**
	 * selector
	 */
	private NIOSelectorMgr[] selectorArr;
	/**
	 * 日志
	 */
	private AbstractLogger logger;
	/**
	 * 轮询选择selector用的idx
	 */
	private AtomicInteger selectorIdx;
	
	private boolean external;
	
	public NIOSelectorMgrArray(AbstractLogger logger){
		this.logger = logger;
		selectorIdx = new AtomicInteger();
	}
	/**
	 * @return the selectorIdx
	 */
	public int getSelectorIdx() {
		return selectorIdx.intValue();
	}
	
	protected String getName(){
		return "Public";
	}
	/**
	 * setSelectorCnt must come first, and accept mode needs at least 2. Names are
	 * NIOSel_<name>_Accept for index 0 and NIOSel_<name>_<i> for the rest. Calling it again while
	 * the array exists builds nothing: it checks that the accept mode matches and logs a warning.
	 */
	public final void initSelector(String name,boolean hasAcceptSel) {
		if(external){
			return;
		}
		if(this.selectorArr == null){
			if(hasAcceptSel && this.selectorCnt < 2){
				throw new IllegalArgumentException("selectorCnt must be >=2!");
			}
			this.hasAccept = hasAcceptSel;
			this.selectorArr = new NIOSelectorMgr[this.selectorCnt];
			String selName = null;
			if(name == null || "".equals(name)){
				name = this.getName();
			}
			for(int i = 0;i<selectorCnt;i++){
				if(hasAcceptSel){
				selName = new StringBuilder("NIOSel_").append(name)
						.append(i==0?"_Accept":new StringBuilder("_").append(i).toString() ).toString();
				if(i > 0){
					this.selectorArr[i] = new NIOSelectorRWMgr(selName,this.logger);
				}else{
					this.selectorArr[i] = new NIOSelectorAcceptMgr(selName,this.logger);
				}
				
				}else{
					selName = new StringBuilder("NIOSel_").append(name)
							.append("_").append(i).toString();
					this.selectorArr[i] = new NIOSelectorRWMgr(selName,this.logger);
				}	
			}
			this.selectorArr[0].setDaemon(false);//第一个选择器线程为非daemon类型
		}else{
			if(hasAcceptSel){
				if(!(this.selectorArr[0] instanceof NIOSelectorAcceptMgr)){
					throw new RuntimeException("selectorArr has value but not have accept selector when initSelector(true) ");
				}
			}else{
				if(this.selectorArr[0] instanceof NIOSelectorAcceptMgr){
					throw new RuntimeException("selectorArr has value but have accept selector when initSelector(false) ");
				}
			}
			AbstractLogger.warnMsg(logger, new StringBuilder("selectorArr has value when initSelector(").append(hasAcceptSel).append(")").toString());
		}
		
	}
	
	
	public final NIOSelectorMgr getNextSelectorMgr(){
		int seq = selectorIdx.getAndIncrement();
		// The counter goes negative once getAndIncrement passes the int maximum; the sequence then
		// restarts at 0.
		if(seq < 0){
			seq = 0;
			selectorIdx.getAndSet(seq);
		}
		if(this.hasAccept){
			this.selectorCnt = selectorArr.length;
			if(selectorCnt > 2){
				//0表示accept;1:被选中的offset
				int selectorIndex = seq % (selectorCnt - 1) + 1;
				return selectorArr[selectorIndex];
			}else if(selectorCnt == 2){
				return selectorArr[1];
			}else{
				throw new RuntimeException("selectorCnt must be >=2! when hasAcceptSel");
			}			
			
		}else{
			int selectorIndex = seq % selectorArr.length;
			return selectorArr[selectorIndex];
		}
		
	}
	
	public final NIOSelectorMgr getNIOSelectorMgr(int idx){
		return selectorArr[idx];
	}
	
	public void startSelector() {
		if(external){
			return;
		}
		for(int i = 0;i<selectorArr.length;i++){
			selectorArr[i].start();
		}
	}

	public void stopSelector() {
		if(external){
			return;
		}
		for(int i = 0;i<selectorArr.length;i++){
			selectorArr[i].stop();
		}
		// Cleared so that a later initSelector builds a new array.
		this.selectorArr = null;
	}
	public AbstractLogger getLogger() {
		return logger;
	}
	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}
	public NIOSelectorMgr[] getSelectorArr() {
		return selectorArr;
	}
	
	public final NIOSelectorMgrArray cloneIt(){
		NIOSelectorMgrArray retValue = new NIOSelectorMgrArray(this.logger);
		
		if(this.selectorArr == null){
			throw new RuntimeException("can't clone when selectorArr is null!");
		}
		retValue.external = true;
		retValue.hasAccept = this.hasAccept;
		retValue.selectorArr = this.selectorArr;
		retValue.selectorCnt = this.selectorCnt;
		// Sharing the AtomicInteger means the original and all its clones take turns from one
		// round-robin sequence.
		retValue.selectorIdx = this.selectorIdx;
		
		return retValue;
	}
	
	public boolean isExternal(){
		return this.external;
	}
	
	public int getSelectorCnt(){
		// The array length once built, otherwise the configured count.
		return this.selectorArr != null?this.selectorArr.length:this.selectorCnt;
	}
	
	public void setSelectorCnt(int selectorCnt){
		if(this.external){
			return;
		}
		this.selectorCnt = selectorCnt;
	}
}
