package com.xiaomi.infra.galaxy.fds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls {@link #doCall()} again when it fails, a few times, and then gives up.
 *
 * @param <T>
 *            The type of what the call returns.
 */
public abstract class RetryableCaller<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryableCaller.class);

    /** How many times the call is tried. */
    static final int MAX_TRIES = 3;

    /** The pause before the next try grows by this many milliseconds each time. */
    static final long RETRY_INTERVAL_MS = 100;

    /**
     * The call to try.
     *
     * @return What the call gives.
     * @throws Exception
     *             when the call fails; it is tried again.
     */
    protected abstract T doCall() throws Exception;

    /**
     * Tries the call up to {@link #MAX_TRIES} times.
     *
     * @param message
     *            The message of the exception thrown when every try failed.
     * @return What the first successful try gave.
     * @throws RuntimeException
     *             with the message and the last failure as its cause, when every try failed.
     */
    public T call(String message) {
        Exception last = null;
        for (int i = 1; i <= MAX_TRIES; i++) {
            try {
                return doCall();
            } catch (Exception e) {
                last = e;
                LOGGER.warn("Try {} of {} failed: {}", new Object[] { i, MAX_TRIES, message, e });
            }
            if (i < MAX_TRIES) {
                try {
                    Thread.sleep(RETRY_INTERVAL_MS * i);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new RuntimeException(message, last);
    }
}
