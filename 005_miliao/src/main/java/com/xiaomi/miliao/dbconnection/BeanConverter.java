/*
 * Builds one instance of the target class per result-set row by matching each column label to a
 * JavaBean property and calling its setter with the column value read through
 * SimpleValueConverters. The column-to-property map is kept in a shared field, and
 * getNameToPropertyMap rebuilds it under the instance lock. Any lookup, conversion or setter
 * failure is rethrown as UnsupportedOperationException naming the column.
 */
package com.xiaomi.miliao.dbconnection;

import com.xiaomi.miliao.utils.ReflectUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BeanConverter<T> implements Converter<T> {
    
    /**
     * Column-label-to-property map from the latest rebuild, shared by all calls and replaced as a
     * whole rather than edited in place.
     */
    private Map<String, PropertyDescriptor> columnNameToProperty;
    private Class<T> targetType;
    
    public BeanConverter(Class<T> targetType){
        this.targetType = targetType;
    }
    
    @Override
    public T convert(Class<T> clazz, ResultSet row) throws SQLException {
        
        ResultSetMetaData meta = row.getMetaData();
        Map<String, PropertyDescriptor> result = getNameToPropertyMap(targetType, meta);
        T bean = null;
        try {
            bean = targetType.newInstance();
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
        // JDBC columns start at 1. A label absent from the map gives a null descriptor, and the
        // resulting exception is wrapped with the column name below.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String name = meta.getColumnLabel(i);
            try {
                PropertyDescriptor pd = result.get(name);
                Class<?> propertyType = pd.getPropertyType();
                SimpleValueConverters.ValueConverter converter = SimpleValueConverters.findValueConverter(propertyType);
                Object value = converter.convert(row, i); 
                        
                Method writeMethod = pd.getWriteMethod();
                
                // When the descriptor has no setter, a method named set plus the capitalized
                // property name, taking the property type, is looked up on clazz and stored on the
                // descriptor so later rows skip the lookup. For example, property userName gives
                // setUserName.
                if(writeMethod == null){
                    String writeMethodName = "set" + pd.getName().substring(0, 1).toUpperCase() + pd.getName().substring(1);
                    writeMethod = clazz.getMethod(writeMethodName, propertyType);
                    pd.setWriteMethod(writeMethod);
                }
                
                writeMethod.invoke(bean, value);
            } catch (Exception e) {
                throw new UnsupportedOperationException(String.format("Convert to bean with column %s failed" , name), e);
            } 
        }   
        return bean;
    }

    private synchronized Map<String, PropertyDescriptor> getNameToPropertyMap(Class<T> clazz, ResultSetMetaData meta) throws SQLException {
        
        // The cached map is reused only if it holds every label of this result set. Extra keys do
        // no harm because lookups go by the current labels.
        boolean cached = columnNameToProperty != null;
        for (int i = 1; cached && i <= meta.getColumnCount(); i++) {
            cached = columnNameToProperty.containsKey(meta.getColumnLabel(i));
        }
        if(cached)
            return columnNameToProperty;
        
        PropertyDescriptor[] pds = new ReflectUtil().getPropertyDescriptors(clazz);
        if(pds.length == 0)
            throw new UnsupportedOperationException("There is no properties in class " + clazz);
        Map<String, PropertyDescriptor> nameToPropertyMap = new HashMap<String, PropertyDescriptor>();
        Map<String, PropertyDescriptor> lowerNameToPropertyMap = new HashMap<String, PropertyDescriptor>();
        for(PropertyDescriptor pd : pds){
            nameToPropertyMap.put(pd.getName(), pd);
            // The second key folds case and drops underscores, so a later descriptor with the same
            // folded key overwrites an earlier one.
            lowerNameToPropertyMap.put(StringUtils.remove(pd.getName().toLowerCase(), "_"), pd);
        }
        
        Map<String, PropertyDescriptor> result = new HashMap<String, PropertyDescriptor>();
        
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String name = meta.getColumnLabel(i); //use alias defined in the SQL
            PropertyDescriptor pd = nameToPropertyMap.get(name);
            if(pd != null)
                result.put(name, pd);
            else{
                //trying to match lower case column name without _
                String shortName = StringUtils.remove(name.toLowerCase(), "_");
                pd = lowerNameToPropertyMap.get(shortName);
                if(pd == null)
                    throw new UnsupportedOperationException(String.format("Couldn't find the mapping property for column %s", name));
                result.put(name, pd);
            }   
        }   
        this.columnNameToProperty = result;
        return result;
    }
}
