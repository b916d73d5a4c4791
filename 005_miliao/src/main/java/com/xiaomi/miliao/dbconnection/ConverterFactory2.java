/*
 * Maps a requested Java type to a Converter that builds values from a JDBC ResultSet row. Types
 * known to SimpleValueConverters read only column 1, and every other type gets a
 * DelegatingConverter that picks its strategy on first use. That choice goes into a static map
 * shared by all delegating converters for the class, so later instances skip the trial.
 */
package com.xiaomi.miliao.dbconnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverterFactory2 {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConverterFactory2.class);
    
    /**
     * Keyed by target class, holding the converter that first succeeded for it.
     */
    private static Map<Class<?>, Converter<?>> DELEGATING_CONVERTERS = new ConcurrentHashMap<Class<?>, Converter<?>>();

    public static <T> Converter<T> findConverter(final Class<T> clazz) {
        
        SimpleValueConverters.ValueConverter valueConverter = SimpleValueConverters.findValueConverter(clazz);
        // Null means the type is not a single-column value type, so the row goes to the delegating
        // path.
        if(valueConverter != null)
            return valueConverterToConverter(valueConverter);
        
        return new DelegatingConverter<T>(clazz);
    }

    @SuppressWarnings("unchecked")
    private static <T> Converter<T> valueConverterToConverter(final SimpleValueConverters.ValueConverter valueConverter) {
        return new Converter<T>() {
            @Override
            public T convert(Class<T> clazz, ResultSet row) throws SQLException {
                // Reads column index 1, so the value must be the query's first column.
                return (T) valueConverter.convert(row, 1);
            }
        };
    }
    
    static <T> void setDelegatingConverter(Class<T> clazz, Converter<T> converter){
        // Keeps the first converter registered for a class, and later calls leave it unchanged.
        if(!DELEGATING_CONVERTERS.containsKey(clazz)){
            DELEGATING_CONVERTERS.put(clazz, converter);
        }
    }
    
    @SuppressWarnings("unchecked")
    static <T> Converter<T> getDelegatingConverter(Class<T> clazz){
        return (Converter<T>) DELEGATING_CONVERTERS.get(clazz);
    }
    
    private static class DelegatingConverter<T> implements Converter<T> {
        
        private Converter<T> underlyingConverter;
        private Class<T> targetClass;
        
        DelegatingConverter(Class<T> targetClass){
            this.targetClass = targetClass;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public T convert(Class<T> clazz, ResultSet row) throws SQLException {
            
            // Caches the shared-map lookup in the instance so it stops once a converter is known.
            if(underlyingConverter == null){
                underlyingConverter = getDelegatingConverter(targetClass);
            }
            
            if(underlyingConverter != null)
                return underlyingConverter.convert(targetClass, row);
            else{
                
                // Converter list in the order of priority
                Converter<T>[] candidateConverters = new Converter[]{
                        new ConstructorConverter<T>(targetClass),
                        new PojoConverter<T>(targetClass),
                        new BeanConverter<T>(targetClass)
                };
                
                // A candidate that cannot handle the class throws UnsupportedOperationException,
                // while any other exception, such as SQLException, leaves the loop at once.
                for(int i = 0; i < candidateConverters.length; i++){
                    try {
                        Converter<T> c = candidateConverters[i];
                        T result = c.convert(targetClass, row);
                        // Stored here and globally so the next row for this class goes straight to
                        // this converter.
                        underlyingConverter = c;
                        setDelegatingConverter(targetClass, c);
                        return result;
                    } catch (UnsupportedOperationException e) {
                        // Only the last candidate's failure is rethrown, and earlier ones are only
                        // logged.
                        if(i == candidateConverters.length - 1){
                            LOGGER.error("Tried all converters, still failed.", e);
                            throw e;
                        }
                        LOGGER.warn("Convert ResultSet failed, try next converter.", e);
                    }
                }
            }
            // With three candidates the loop always returns or throws before reaching here.
            return null;
        }
    }
}
