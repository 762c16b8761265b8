/*
 * Gives server-side remote objects a lazily assigned id from a counter shared by all instances,
 * and a link to a parent remote object.
 */
package com.syvalor.dboperate.jdbc.server;

import com.syvalor.dboperate.jdbc.transfer.RemoteObject;

import java.util.concurrent.atomic.AtomicLong;

public class JdbcRemoteObj {

	protected static transient AtomicLong idGenerator = new AtomicLong();

	protected transient String serviceId;

	protected transient RemoteObject parentRemote;

	/**
	 * The first call fixes the id and later prefixes are ignored, so counter 5 with prefix p gives
	 * p5.
	 */
	public String getServiceId(String prefix) {
		if (serviceId == null) {
			if (prefix != null) {
				serviceId = prefix + String.valueOf(idGenerator.getAndIncrement());
			} else {
				serviceId = String.valueOf(idGenerator.getAndIncrement());
			}
		}
		return serviceId;
	}

	public RemoteObject getParentRemote() {
		return parentRemote;
	}

	public void setParentRemote(RemoteObject parentRemote) {
		this.parentRemote = parentRemote;
	}
}
