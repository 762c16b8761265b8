/*
 * Runs the server's filters in list order, one per doFilter call, and then
 * HttpWorker.doItByServlet. The index is per-instance state, so each request needs a new chain. A
 * filter that doesn't call doFilter on the chain it receives skips the rest.
 */
package com.syvalor.http.service;

import java.util.List;

public class FilterChain {
	private List<AbstractHttpFilter> filterList;
	private int index = 0;
	private HttpWorker finalAction;
	
	public FilterChain(List<AbstractHttpFilter> filterList,HttpWorker finalAction) {
		this.filterList = filterList;
		this.finalAction = finalAction;
	}
	
	public void doFilter(AbstractHttpRequest request,AbstractHttpResponse response) throws Exception{
		if(index<filterList.size())
			filterList.get(index++).doFilter(request, response, this);
		else
			finalAction.doItByServlet(request, response);
	}
}
