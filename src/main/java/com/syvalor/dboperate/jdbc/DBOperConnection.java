package com.syvalor.dboperate.jdbc;

import com.syvalor.dboperate.jdbc.client.DBOperClientObj;

/**
 * Client-side handle of a connection opened on the remote jdbc service; remoteId names the
 * server-side connection once DBOperNetWorkClient has connected.
 */
public class DBOperConnection extends DBOperClientObj {
}
