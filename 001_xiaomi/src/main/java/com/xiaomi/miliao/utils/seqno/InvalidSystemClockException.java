/*
 * Unchecked exception type whose four constructors only forward an optional message and cause to
 * RuntimeException, so callers need not declare it.
 */
package com.xiaomi.miliao.utils.seqno;

/**
 * Exception thrown when clock is moved backwards. Refer to
 * {@link com.xiaomi.miliao.utils.seqno.SnowflakeIdWorker#nextId()}
 * 
 */
public class InvalidSystemClockException extends RuntimeException
{

  /**
   * Fixed value that keeps serialized instances compatible.
   */
  private static final long serialVersionUID = 7484001340686229985L;

  public InvalidSystemClockException()
  {
    super();
  }

  public InvalidSystemClockException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public InvalidSystemClockException(String message)
  {
    super(message);
  }

  public InvalidSystemClockException(Throwable cause)
  {
    super(cause);
  }

}
