package com.syvalor.nio.codec;

/**
 * 当CodecFactory不能匹配报文时进行特殊处理的codecObject
 *
 */
public interface MismatchHandlerCodecObj extends CodecObject {

}
