/*
 * Converts a numeric value to the requested numeric type, and supplies a default value for a given
 * return type: empty collections for collection types, zero or false for primitives, null
 * otherwise. The two methods are independent and keep no state.
 */
package com.xiaomi.miliao.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class TypeUtil
{
    public Object tryConvertNumber(Object value, Class<?> returnType)
    {
        Validate.notNull(value, "value is null");

        // Conversion happens only when the value is a Number whose exact class differs from the
        // requested one. Non-numbers and exact matches are returned as they are. An Integer
        // requested as int.class still enters, because Integer.class is not int.class.
        if (value instanceof Number && !value.getClass().equals(returnType))
        {
            Number number = (Number) value;

            if (            returnType == int.class
                    ||      returnType == Integer.class)
            {
                // Narrowing truncates rather than failing. A Long 5000000000 becomes intValue
                // 705032704, which is 5000000000 minus 4294967296.
                return number.intValue();
            }
            else if (       returnType == long.class
                    ||      returnType == Long.class)
            {
                return number.longValue();
            }
            else if (       returnType == short.class
                    ||      returnType == Short.class)
            {
                return number.shortValue();
            }
            else if (       returnType == double.class
                    ||      returnType == Double.class)
            {
                return number.doubleValue();
            }
            else if (       returnType == float.class
                    ||      returnType == Float.class)
            {
                return number.floatValue();
            }
        }

        // A Number requested as a type with no branch, such as byte.class or String.class, also
        // comes back unchanged.
        return value;
    }

    public Object getDefaultReturn(Class<?> returnType)
    {
        // Matches List itself or any subtype. The shared immutable empty instance is returned, so
        // callers cannot add to it.
        if (List.class.isAssignableFrom(returnType))
        {
            return Collections.EMPTY_LIST;
        }
        if (Set.class.isAssignableFrom(returnType))
        {
            return Collections.EMPTY_SET;
        }
        if (Map.class.isAssignableFrom(returnType))
        {
            return Collections.EMPTY_MAP;
        }
        // Only primitive classes get zero or false. Wrapper classes such as Integer.class fall
        // through to null.
        if (returnType == int.class)
        {
            return 0;
        }
        if (returnType == long.class)
        {
            return 0L;
        }
        if (returnType == short.class)
        {
            return (short) 0;
        }
        if (returnType == double.class)
        {
            return 0D;
        }
        if (returnType == float.class)
        {
            return 0F;
        }
        if (returnType == boolean.class)
        {
            return false;
        }
        if (returnType == byte.class)
        {
            return (byte) 0;
        }
        if (returnType == char.class)
        {
            return (char) 0;
        }
        return null;
    }
}
