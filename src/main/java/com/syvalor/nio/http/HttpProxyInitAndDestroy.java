package com.syvalor.nio.http;

/**
 * Init and destroy's HttpProxyFilter
 */
public interface HttpProxyInitAndDestroy {
	/**
	 * 当server init后, 初始化HttpProxyFilter
	 */
	public void onInit(HttpProxy server);

	/**
	 * 当server destroy前回调, 销毁HttpProxyFilter
	 */
	public void onDestory(HttpProxy server);
}
