/*
 * Builds one instance per row by passing every column, in order, as the arguments of a target-type
 * constructor whose parameter count equals the column count. The constructor is cached and
 * replaced under the instance lock when a result set with a different column count arrives.
 * Argument values come from SimpleValueConverters, chosen by each parameter type.
 */
package com.xiaomi.miliao.dbconnection;

import com.xiaomi.miliao.utils.ReflectUtil;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ConstructorConverter<T> implements Converter<T> {
    
    private Class<T> targetType;
    private Constructor<T> constructor;
    
    public ConstructorConverter(Class<T> targetType){
        this.targetType = targetType;
    }
    
    @Override
    public T convert(Class<T> clazz, ResultSet row) throws SQLException {
        Constructor<T> ctor = getConstructor(row);
        Object[] args = getArguments(ctor, row);
        try {
            return ctor.newInstance(args);
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private synchronized Constructor<T> getConstructor(ResultSet row) throws SQLException {
        
        ResultSetMetaData meta = row.getMetaData();
        int columnCount = meta.getColumnCount();
        
        // Only the parameter count is checked, so a cached constructor is reused for any result
        // set with the same number of columns, whatever the column types.
        if(constructor != null && constructor.getParameterCount() == columnCount)
            return constructor;
        
        constructor = new ReflectUtil().getConstructorByArgsCount(targetType, columnCount);
        
        if(constructor == null)
            throw new UnsupportedOperationException(String.format("Cannot find a constructor of %s that matches %s", targetType, meta));
            
        return constructor;
    }

    @SuppressWarnings("rawtypes")
    private Object[] getArguments(Constructor<?> ctor, ResultSet row) {
        Class<?>[] parameterTypes = ctor.getParameterTypes();
        Object[] args = new Object[parameterTypes.length];
        // Parameter i is filled from column i + 1, since JDBC columns start at 1. For example, a
        // (long, String) constructor takes column 1 as the long and column 2 as the String. Error
        // messages report the 0-based parameter index.
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> argType = parameterTypes[i];
            SimpleValueConverters.ValueConverter converter = SimpleValueConverters.findValueConverter(argType);
            if(converter == null)
                throw new UnsupportedOperationException(String.format("Cannot convert column %d to type %s", i, argType));
            try {
                args[i] = converter.convert(row, i + 1);
            } catch (Exception e) {
                throw new UnsupportedOperationException(String.format("Convert to %s failed. index: %d", ctor, i), e);
            }
        }
        return args;
    }
}
