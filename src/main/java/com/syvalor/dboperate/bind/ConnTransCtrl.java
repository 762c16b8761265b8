/*
 * Keeps one ConnTransInfo per thread in a ThreadLocal. getConnTransInfo creates it on first use,
 * getCurrConnTransInfo only reads it and returns null when absent, and reset clears it, which
 * GetConnImplBindThd treats as leaving control.
 */
package com.syvalor.dboperate.bind;

import com.syvalor.util.log.AbstractLogger;

public class ConnTransCtrl {
	private static AbstractLogger logger;

	public static void setLogger(AbstractLogger logger) {
		ConnTransCtrl.logger = logger;
	}

	private static ThreadLocal tl = new ThreadLocal();

	public static ConnTransInfo getConnTransInfo() {
		ConnTransInfo ct = (ConnTransInfo) tl.get();
		if (ct == null) {
			if (logger != null)
				logger.info("Create one ConnTransInfo...");
			ct = new ConnTransInfo();
			tl.set(ct);
		}
		return ct;
	}

	public static ConnTransInfo getCurrConnTransInfo() {
		return (ConnTransInfo) tl.get();
	}

	public static void reset() {
		tl.set(null);
		if (logger != null)
			logger.info("ConnTransCtrl reset...");
	}
}
