package com.xiaomi.miliao.dbconnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts a ResultSet to a full bean.
 */
public interface Converter<T>{
    public T convert(Class<T> clazz, java.sql.ResultSet row) throws SQLException; 
}
