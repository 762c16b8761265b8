/*
 * Body type for RTSP requests, with all behavior inherited from NetStringBody.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.convert.NetStringBody;

public class RtspReqBody extends NetStringBody {

}
