/*
 * Counts live HTTP sessions by incrementing on each creation event and decrementing on each
 * destruction event, using an AtomicInteger so concurrent events are not lost. Each constructor
 * call overwrites the static instance, so getCurrInstance returns the latest listener, or null
 * before any exists.
 */
package com.syvalor.web;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 系统内置监听器
 */
public class AbstractSysHttpSessionListener implements HttpSessionListener {
	
	protected AtomicInteger sessCnt = new AtomicInteger();
	
	protected static AbstractSysHttpSessionListener instance;
	
	public static AbstractSysHttpSessionListener getCurrInstance(){
		return instance;
	}
	
	
	public AbstractSysHttpSessionListener(){
		instance = this;
	}
	
	public void sessionCreated(HttpSessionEvent event) {
		sessCnt.incrementAndGet();
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		sessCnt.decrementAndGet();
	}
	
	public int getSessionCnt(){
		return sessCnt.intValue();
	}
	
	public String toString(){
		return new StringBuilder("HttpSesseion count:").append(sessCnt.intValue()).toString();
	}

}
