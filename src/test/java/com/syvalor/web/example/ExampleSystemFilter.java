package com.syvalor.web.example;

import com.syvalor.web.AbstractSystemFilter;
import com.syvalor.web.processor.UriDispatcher;

/**
 * The example web application's filter (web.xml: filter on /*): a UriDispatcher serves the
 * CtrlBean controllers of the packages listed in ctrl.pkgs under /ex.
 */
public class ExampleSystemFilter extends AbstractSystemFilter {
	@Override
	protected void initProcessorList() {
		super.initProcessorList();
		UriDispatcher dispatcher = new UriDispatcher();
		dispatcher.setUriPrefix("/ex");
		dispatcher.setActionScanPkgCfgRes("com/syvalor/web/example/ctrl.pkgs");
		addProcessor(dispatcher);
	}
}
