package com.syvalor.util.encode;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64编解码(commons-codec)
 */
public class Base64Encode extends Base64 {
}
