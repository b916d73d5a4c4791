/*
 * Fills an object's fields from properties. fill walks the fields declared by the object's runtime
 * class and takes each one's key from its FieldName annotation or its name. It trims the text,
 * converts it with convert to the field's type, and sets the field by reflection. A field with no
 * matching key keeps its value, and a field that fails to convert or set is logged and skipped, so
 * the remaining fields are still filled.
 */
package com.xiaomi.utils.conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills configuration objects from properties.
 */
public class ConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtils.class);

    private ConfigUtils() {
    }

    /**
     * Sets each field of the object whose {@link FieldName} value, or else its name, is a key of the properties. The
     * text is converted to the field's type: String, the primitives and their wrappers.
     *
     * @param object
     *            The object to fill.
     * @param props
     *            The properties.
     */
    public static void fill(Object object, Properties props) {
        Validate.notNull(object, "object");
        Validate.notNull(props, "props");

        // Only the object's own class is scanned, not its superclasses, and static fields are
        // filled too unless they are final.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            FieldName fieldName = field.getAnnotation(FieldName.class);
            String key = fieldName == null ? field.getName() : fieldName.value();
            String text = props.getProperty(key);
            // A missing key leaves the field as the object initialised it, so defaults set in the
            // class survive.
            if (text == null) {
                continue;
            }
            try {
                // Needed so that private fields can be set.
                field.setAccessible(true);
                field.set(object, convert(text.trim(), field.getType()));
            } catch (Exception e) {
                // The exception is the last array element, so SLF4J logs its stack trace; a bad
                // value such as "abc" for an int field ends here and the loop continues.
                LOGGER.error("Set field {} from property {}={} failed.", new Object[] { field.getName(), key, text, e });
            }
        }
    }

    private static Object convert(String text, Class<?> type) {
        // Primitives are mapped to their wrappers so that one chain serves both, e.g. int becomes
        // Integer, giving Integer.valueOf("42"), which field.set unboxes into the int field.
        Class<?> wrapper = type.isPrimitive() ? ClassUtils.primitiveToWrapper(type) : type;
        if (wrapper == String.class) {
            return text;
        } else if (wrapper == Boolean.class) {
            // Boolean.valueOf is true only for "true" in any case; any other text, e.g. "yes",
            // silently gives false.
            return Boolean.valueOf(text);
        } else if (wrapper == Character.class) {
            // The trimmed text must be exactly one character; "ab" throws
            // IllegalArgumentException, which fill catches and logs.
            Validate.isTrue(text.length() == 1, "not a char: " + text);
            return text.charAt(0);
        } else if (wrapper == Integer.class) {
            return Integer.valueOf(text);
        } else if (wrapper == Long.class) {
            return Long.valueOf(text);
        } else if (wrapper == Short.class) {
            return Short.valueOf(text);
        } else if (wrapper == Byte.class) {
            return Byte.valueOf(text);
        } else if (wrapper == Double.class) {
            return Double.valueOf(text);
        } else if (wrapper == Float.class) {
            return Float.valueOf(text);
        }
        // Any other type, such as an enum or a collection, ends here and fill logs it.
        throw new UnsupportedOperationException("Unsupported field type " + type);
    }
}
