/*
 * Builds one instance per row by writing each column value straight into the public field whose
 * name equals the column name exactly. convert gets a column-name-to-field map from
 * getColumnToFieldMap, which is cached in a field and rebuilt under the instance lock when any
 * column name of the current result set is missing from it. It then creates the object with its
 * no-argument constructor and sets the fields column by column.
 */
package com.xiaomi.miliao.dbconnection;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PojoConverter<T> implements Converter<T> {

    private Map<String, Field> columnNameToField;
    private Class<T> targetType;
    
    public PojoConverter(Class<T> targetType){
        this.targetType = targetType;
    }
    
    @Override
    public T convert(Class<T> clazz, ResultSet row) throws SQLException {
        
        ResultSetMetaData meta = row.getMetaData();
        Map<String, Field> fieldsMap = getColumnToFieldMap(targetType, meta);
        T pojo = null;
        try {
            pojo = targetType.newInstance();
        } catch (Exception e) {
            throw new UnsupportedOperationException("Create instance failed.", e);
        }
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Uses getColumnName rather than the label, so an alias in the SQL does not change
            // which field is chosen. The map was built from these same names, so field is non-null
            // here.
            String name = meta.getColumnName(i);
            Field field = fieldsMap.get(name);
            Class<?> propertyType = field.getType();
            SimpleValueConverters.ValueConverter converter = SimpleValueConverters.findValueConverter(propertyType);
            
            if(converter == null)
                throw new UnsupportedOperationException(String.format("Cannot find a converter for column %s to %s", name, propertyType));
            
            Object value = converter.convert(row, i); 
            try {
                field.set(pojo, value);
            } catch (Exception e) {
                throw new UnsupportedOperationException(String.format("Set the field value with column %s failed" , name), e);
            }
        }   
        return pojo;
    }

    private synchronized Map<String, Field> getColumnToFieldMap(Class<T> clazz, ResultSetMetaData meta) throws SQLException {
        
        boolean cached = columnNameToField != null;
        for (int i = 1; cached && i <= meta.getColumnCount(); i++) {
            cached = columnNameToField.containsKey(meta.getColumnName(i));
        }
        if(cached)
            return columnNameToField;
        
        // getFields returns only public fields, including inherited ones, so a non-public field
        // can never be matched.
        Field[] fields = clazz.getFields();
        
        Map<String, Field> nameToFieldMap = new HashMap<String, Field>();
        for(Field field : fields){
            nameToFieldMap.put(field.getName(), field);
        }
        
        Map<String, Field> result = new HashMap<String, Field>();
        
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String name = meta.getColumnName(i);
            // Matching is exact and case-sensitive: column user_id maps only to a field named
            // user_id, not to userId.
            Field field = nameToFieldMap.get(name);
            if(field != null)
                result.put(name, field);
            else
                throw new UnsupportedOperationException(String.format("Couldn't find mapping field for column %s. The field name must equals to column name exactly.", name));
        }   
        this.columnNameToField = result;
        return result;
    }
}
