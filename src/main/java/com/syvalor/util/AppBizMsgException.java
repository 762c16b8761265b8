package com.syvalor.util;

/**
 * Runtime exception whose business message is its detail message. It can be thrown unchecked and
 * still carry a user-facing text.
 */
public class AppBizMsgException extends RuntimeException implements BizMessage
{
	private static final long serialVersionUID = 1L;
	/**
	 * Constructs a new runtime exception with {@code null} as its
	 * detail message.  The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link #initCause}.
	 */
	public AppBizMsgException()
	{
		super();
	}

	/**
	 * Constructs a new runtime exception with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 *
	 * @param   message   the detail message. The detail message is saved for
	 *          later retrieval by the {@link #getMessage()} method.
	 */
	public AppBizMsgException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a new runtime exception with the specified detail message and
	 * cause.  <p>Note that the detail message associated with
	 * {@code cause} is <i>not</i> automatically incorporated in
	 * this runtime exception's detail message.
	 *
	 * @param  message the detail message (which is saved for later retrieval
	 *         by the {@link #getMessage()} method).
	 * @param  cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public AppBizMsgException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructs a new runtime exception with the specified cause and a
	 * detail message of <tt>(cause==null ? null : cause.toString())</tt>
	 * (which typically contains the class and detail message of <tt>cause</tt>).
	 * This constructor is useful for runtime exceptions that are little more
	 * than wrappers for other throwables.
	 *
	 * @param  cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is
	 *         permitted, and indicates that the cause is nonexistent or
	 *         unknown.)
	 */
	public AppBizMsgException(Throwable cause)
	{
		super(cause);
	}
	@Override
	public String getBizMessage()
	{
		// Null for the no-argument constructor. For the cause-only constructor it is
		// cause.toString(), or null when cause is null.
		return this.getMessage();
	}
}
