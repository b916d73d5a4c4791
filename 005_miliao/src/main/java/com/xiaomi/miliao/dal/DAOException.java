package com.xiaomi.miliao.dal;

/**
 * A failure of a DAO call or of its cache.
 */
public class DAOException extends Exception {
    private static final long serialVersionUID = 1L;

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
