/*
 * Maps Java target classes to converters that each read one column of a JDBC ResultSet row as a
 * boxed value. findValueConverter looks up a static map that is built once when the class loads.
 * Each converter calls the matching ResultSet getter, and the numeric and boolean ones then check
 * wasNull so a SQL NULL comes back as null rather than zero or false. The date and time converters
 * and convertLong catch SQLException with state S1009 and return null or 0 instead of throwing.
 * Converters hold no state, so one instance serves every lookup.
 */
package com.xiaomi.miliao.dbconnection;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

class SimpleValueConverters {

    /**
     * The wasNull check must come right after the getter, since getInt yields 0 for SQL NULL and
     * only wasNull tells the two apart.
     */
    private static ValueConverter INTEGER_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            int number = row.getInt(index);
            return row.wasNull() ? null : number;
        }
    };
    
    /**
     * Reads through convertLong, so a DATE, TIME or TIMESTAMP column comes back as epoch
     * milliseconds rather than through getLong.
     */
    private static ValueConverter LONG_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            long number = convertLong(row, index);
            return row.wasNull() ? null : number;
        }
    };
    
    private static ValueConverter SHORT_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            short number = row.getShort(index);
            return row.wasNull() ? null : number;
        }
    };
    
    private static ValueConverter BYTE_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            byte bt = row.getByte(index);
            return row.wasNull() ? null : bt;
        }
    };
    
    private static ValueConverter BOOL_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            boolean b = row.getBoolean(index);
            return row.wasNull() ? null : b;
        }
    };
    
    private static ValueConverter DOUBLE_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            double db = row.getDouble(index);
            return row.wasNull() ? null : db;
        }
    };
    
    private static ValueConverter FLOAT_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            float f = row.getFloat(index);
            return row.wasNull() ? null : f;
        }
    };
    
    /**
     * No wasNull check is needed here or for strings, because getBytes and getString already
     * return null for SQL NULL.
     */
    private static ValueConverter BYTES_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            return row.getBytes(index);
        }
    };
    
    private static ValueConverter STRING_CONVERTER = new ValueConverter() {
        
        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            return row.getString(index);
        }
    };
    
    /**
     * Date-style converters only supply the getter; the inherited convert handles the S1009 case.
     */
    private static ValueConverter TIMESTAMP_CONVERTER = new DateConverter() {
        
        @Override
        Object convertDate(ResultSet row, int index) throws SQLException {
            return row.getTimestamp(index);
        }
    };
    
    private static ValueConverter TIME_CONVERTER = new DateConverter() {
        
        @Override
        Object convertDate(ResultSet row, int index) throws SQLException {
            return row.getTime(index);
        }
    };
    
    private static ValueConverter DATE_CONVERTER = new DateConverter() {
        
        @Override
        Object convertDate(ResultSet row, int index) throws SQLException {
            return row.getDate(index);
        }
    };
    
    /**
     * Static initializers run in textual order, so this field must stay below the converter
     * fields; placed above them, the map would store null values.
     */
    private static Map<Class<?>, ValueConverter> SIMPLE_CONVERTERS = createSimpleConverters();
    
    /**
     * Primitive and wrapper keys share one converter, so a primitive key still yields null for SQL
     * NULL. The date key is java.sql.Date, not java.util.Date.
     */
    private static Map<Class<?>, ValueConverter> createSimpleConverters() {
        Map<Class<?>, ValueConverter> map = new HashMap<Class<?>, SimpleValueConverters.ValueConverter>();
        map.put(int.class, INTEGER_CONVERTER);
        map.put(Integer.class, INTEGER_CONVERTER);
        map.put(long.class, LONG_CONVERTER);
        map.put(Long.class, LONG_CONVERTER);
        map.put(boolean.class, BOOL_CONVERTER);
        map.put(Boolean.class, BOOL_CONVERTER);
        map.put(byte.class, BYTE_CONVERTER);
        map.put(Byte.class, BYTE_CONVERTER);
        map.put(short.class, SHORT_CONVERTER);
        map.put(Short.class, SHORT_CONVERTER);
        map.put(double.class, DOUBLE_CONVERTER);
        map.put(Double.class, DOUBLE_CONVERTER);
        map.put(float.class, FLOAT_CONVERTER);
        map.put(Float.class, FLOAT_CONVERTER);
        map.put(byte[].class, BYTES_CONVERTER);
        map.put(String.class, STRING_CONVERTER);
        map.put(Timestamp.class, TIMESTAMP_CONVERTER);
        map.put(Time.class, TIME_CONVERTER);
        map.put(Date.class, DATE_CONVERTER);
        return map;
    }
    
    /**
     * 根据指定class选择相应的转换器
     */
    static ValueConverter findValueConverter(Class<?> type) {
        // Lookup matches the exact class only, with no subclass or supertype matching; an unmapped
        // type such as java.util.Date returns null.
        return SIMPLE_CONVERTERS.get(type);
    }
    interface ValueConverter {
        Object convert(ResultSet row, int index) throws SQLException;
    }
    
    /**
     * Subclasses implement only convertDate; convert turns an S1009 failure into null and rethrows
     * every other SQLException unchanged.
     */
    private static abstract class DateConverter implements ValueConverter {

        @Override
        public Object convert(ResultSet row, int index) throws SQLException {
            try {
                return convertDate(row, index);
            } catch (SQLException ex) {
                if (isZeroDateTimeException(ex)) {
                    return null;
                }
                throw ex;
            }
        }

        abstract Object convertDate(ResultSet row, int index) throws SQLException;
    }
    
    /**
     * Chooses the getter from the column's JDBC type in the result metadata. For example, a
     * TIMESTAMP column is read with getTimestamp and turned into milliseconds since the epoch by
     * getLong, while a NULL timestamp gives 0. All other types go to ResultSet.getLong.
     */
    public static long convertLong(ResultSet row, int index) throws SQLException {
        try {
            int columnType =  row.getMetaData().getColumnType(index);
            switch (columnType) {
            case Types.DATE: return getLong(row.getDate(index));
            case Types.TIME: return getLong(row.getTime(index));
            case Types.TIMESTAMP: return getLong(row.getTimestamp(index));
            default: return row.getLong(index);
            }            
        } catch (SQLException e) {
            // S1009 from the metadata call or from any getter is reported as 0, the same value a
            // NULL date produces.
            if (isZeroDateTimeException(e)) {
                return 0;
            }
            throw e;
        }
    }
    
    /**
     * Bounded by java.util.Date so Date, Time and Timestamp share one helper; a null date maps to
     * 0.
     */
    private static <T extends java.util.Date> long getLong(T date) {
        return date == null ? 0 : date.getTime();
    }
    
    /**
     * Compares the SQLState case-insensitively; a null state gives false, because equalsIgnoreCase
     * called on the non-null literal returns false for null.
     */
    private static boolean isZeroDateTimeException(SQLException ex) {
        return "S1009".equalsIgnoreCase(ex.getSQLState());
    }
}
