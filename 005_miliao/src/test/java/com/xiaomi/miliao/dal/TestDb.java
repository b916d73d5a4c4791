package com.xiaomi.miliao.dal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The tables of the sample partition config on the local MariaDB, made anew for each test.
 */
public final class TestDb {
    /**
     * Each call below opens its own connection to this server, outside DbAccessor's routing.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";

    private TestDb() {
    }

    /**
     * Loads the sample config into DbAccessor once, and empties the tables.
     */
    public static void reset() throws SQLException {
        // Serializes the config load when tests run resets at once.
        synchronized (TestDb.class) {
            DbAccessor.createInstance(DbAccessor.class.getResourceAsStream("/dbpartition-sample.conf"), 4);
        }
        // Partitioned tables exist as _0 and _1; the unpartitioned app_setting has only _0.
        // Creation only happens when a table is missing, and truncating then empties every table,
        // which also restarts AUTO_INCREMENT.
        for (int i = 0; i < 2; i++) {
            update("CREATE TABLE IF NOT EXISTS user_info_" + i
                    + " (id BIGINT PRIMARY KEY, name VARCHAR(64), age INT, created_at DATETIME)");
            update("CREATE TABLE IF NOT EXISTS user_name_" + i + " (name VARCHAR(64) PRIMARY KEY, score INT)");
            update("TRUNCATE TABLE user_info_" + i);
            update("TRUNCATE TABLE user_name_" + i);
        }
        update("CREATE TABLE IF NOT EXISTS app_setting_0 (id INT AUTO_INCREMENT PRIMARY KEY, k VARCHAR(64), v VARCHAR(64))");
        update("TRUNCATE TABLE app_setting_0");
    }

    public static int update(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            return s.executeUpdate(sql);
        }
    }

    /**
     * @return The first column of each row, read straight from the physical tables.
     */
    public static List<String> column(String sql) throws SQLException {
        List<String> values = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(URL, "root", "");
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
