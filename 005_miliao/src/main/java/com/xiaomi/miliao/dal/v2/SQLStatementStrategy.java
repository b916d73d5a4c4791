package com.xiaomi.miliao.dal.v2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * How a {@link SQLDescription} creates and runs its statement.
 */
public interface SQLStatementStrategy {

    Statement createStatement(Connection connection) throws SQLException;

    ResultSet executeQuery(Statement statement) throws SQLException;

    /**
     * @return The updated rows, or the generated key where the description asks for it.
     */
    long executeUpdate(Statement statement) throws SQLException;
}
