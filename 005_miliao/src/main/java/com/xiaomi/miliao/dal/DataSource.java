package com.xiaomi.miliao.dal;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A data source represent a physical table. Disclose to the caller a logical
 * data source, and hide the physical table name, and the database and
 * connection
 */
public class DataSource {

    private String tableName = null;
    private Connection conn = null;
    private DbConnectionPool connectionPool = null;

    public DataSource(String tablename, DbConnectionPool dbConnPool) {
        this.tableName = tablename;
        this.connectionPool = dbConnPool;
    }

    public String getTablename() {
        return tableName;
    }

    public DbConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * get a connection from pool, and holded it.
     * 
     * @return the held connection
     * @throws SQLException
     *             if the pool fails to provide a connection
     */
    public Connection acquireConnection() throws SQLException {
        if (conn == null) {
            conn = connectionPool.acquire();
        }
        return conn;
    }

    /**
     * release the held connection
     * 
     * @param resetConn
     *            passed to the pool when releasing the connection
     */
    public void releaseConnection(final boolean resetConn) {
        if (conn != null) {
            connectionPool.release(conn, resetConn);
            conn = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj instanceof DataSource == false) {
            return false;
        }

        DataSource rDs = (DataSource) obj;
        return connectionPool.equals(rDs.connectionPool) && tableName.equals(rDs.tableName);
    }

    @Override
    public int hashCode() {
        return tableName.hashCode() & connectionPool.hashCode();

    }

    @Override
    public String toString() {
        return "Table: " + tableName + ", " + connectionPool.toString();
    }

}
