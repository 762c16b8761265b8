/*
 * Lists the RTSP request method names a client request can carry.
 */
package com.syvalor.nio.rtsp;

public enum RtspMethod {
	OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, ANNOUNCE, GET_PARAMETER, SET_PARAMETER, REDIRECT, RECORD,
}
