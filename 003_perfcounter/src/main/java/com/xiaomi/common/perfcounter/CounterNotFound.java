package com.xiaomi.common.perfcounter;

/**
 * PerfCounter not found exceptions are thrown when no counter data found in
 * history.
 * 
 */
public class CounterNotFound extends Exception {
	private static final long serialVersionUID = 40465170478108532L;

	/**
	 * Constructs an <code>CounterNotFound</code> with <code>null</code>
	 * as its error detail message.
	 */
	public CounterNotFound() {
		super();
	}

	/**
	 * Constructs an <code>CounterNotFound</code> with the specified detail
	 * message. detail message string
	 */
	public CounterNotFound(String message) {
		super(message);
	}

	/**
	 * Constructs an <code>CounterNotFound</code> with the specified cause
	 * and a detail message of <tt>(cause==null ? null : cause.toString())</tt>
	 * (which typically contains the class and detail message of cause).
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public CounterNotFound(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an <code>CounterNotFound</code> with the specified detail
	 * message and cause.
	 * <p>
	 * Note that the detail message associated with <code>cause</code> is
	 * <i>not</i> automatically incorporated into this exception's detail
	 * message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link #getMessage()} method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public CounterNotFound(String message, Throwable cause) {
		super(message, cause);
	}
}
