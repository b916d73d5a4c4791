package com.xiaomi.miliao.dal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of at most dbConnNum JDBC connections to one database, in one {@link DbRole}.
 */
public class DbConnectionPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbConnectionPool.class);

    /** How long {@link #acquire()} waits for a free connection. */
    static final int ACQUIRE_TIMEOUT_SECONDS = 30;

    private final String name;
    private final String url;
    private final String user;
    private final String password;
    private final DbRole role;
    private final Semaphore permits;
    private final BlockingQueue<Connection> idle = new LinkedBlockingQueue<Connection>();

    /**
     * @param name
     *            The name of the connection in the partition config.
     * @param url
     *            The JDBC URL.
     * @param user
     *            The user.
     * @param password
     *            The password.
     * @param role
     *            The role of the database.
     * @param dbConnNum
     *            At most this many connections are open at once.
     */
    public DbConnectionPool(String name, String url, String user, String password, DbRole role, int dbConnNum) {
        Validate.notEmpty(url, "url");
        Validate.notNull(role, "role");
        Validate.isTrue(dbConnNum > 0, "dbConnNum should > 0");
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.role = role;
        this.permits = new Semaphore(dbConnNum, true);
    }

    public DbRole getRole() {
        return role;
    }

    /**
     * Takes a connection: an idle one, or a new one while fewer than dbConnNum are out.
     *
     * @return The connection; give it back with {@link #release(Connection, boolean)}.
     * @throws SQLException
     *             when none is free in time or the database cannot be reached.
     */
    public Connection acquire() throws SQLException {
        try {
            if (!permits.tryAcquire(ACQUIRE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new SQLException("No free connection in " + this);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for a connection of " + this, e);
        }
        try {
            Connection connection = idle.poll();
            return connection != null ? connection : DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            permits.release();
            throw e;
        }
    }

    /**
     * Gives a connection back.
     *
     * @param connection
     *            The connection.
     * @param resetConn
     *            true to close it rather than reuse it, after a connection failure.
     */
    public void release(Connection connection, boolean resetConn) {
        if (connection == null) {
            return;
        }
        if (resetConn) {
            closeQuietly(connection);
        } else {
            idle.offer(connection);
        }
        permits.release();
    }

    /**
     * Closes the idle connections.
     */
    public void close() {
        for (Connection connection = idle.poll(); connection != null; connection = idle.poll()) {
            closeQuietly(connection);
        }
    }

    private void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            LOGGER.warn("Close connection of {} failed.", this, e);
        }
    }

    @Override
    public String toString() {
        return String.format("DbConnectionPool[%s, %s, %s]", name, role, url);
    }
}
