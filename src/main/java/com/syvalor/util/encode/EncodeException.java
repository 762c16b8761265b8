package com.syvalor.util.encode;

/**
 * 加解密出错
 */
public class EncodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EncodeException(Throwable cause) {
        super(cause);
    }

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
