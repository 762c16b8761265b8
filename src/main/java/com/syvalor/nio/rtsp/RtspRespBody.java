/*
 * Body type for RTSP responses, with all behavior inherited from NetStringBody.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.convert.NetStringBody;

public class RtspRespBody extends NetStringBody {

}
