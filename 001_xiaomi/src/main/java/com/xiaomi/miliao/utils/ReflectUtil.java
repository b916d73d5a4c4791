package com.xiaomi.miliao.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Reflection helpers.
 */
public class ReflectUtil {

    /**
     * Calls a public static method.
     *
     * @param clazz
     *            The class that declares the method.
     * @param methodName
     *            The method name.
     * @param parameterTypes
     *            The parameter types of the method.
     * @param args
     *            The arguments.
     * @return What the method returns.
     * @throws Exception
     *             when the method is not found or fails.
     */
    public static Object callMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        return callMethod(clazz, null, methodName, parameterTypes, args);
    }

    /**
     * Calls a public method of the target object.
     *
     * @param clazz
     *            The class that declares the method.
     * @param target
     *            The object to call the method on, null for a static method.
     * @param methodName
     *            The method name.
     * @param parameterTypes
     *            The parameter types of the method.
     * @param args
     *            The arguments.
     * @return What the method returns.
     * @throws Exception
     *             when the method is not found or fails.
     */
    public static Object callMethod(Class<?> clazz, Object target, String methodName, Class<?>[] parameterTypes,
            Object... args) throws Exception {
        Validate.notNull(clazz, "clazz");
        Method method = clazz.getMethod(methodName, parameterTypes);
        return method.invoke(target, args);
    }

    /**
     * Gets the classes of the type arguments of a parameterized type, such as Long of List&lt;Long&gt;.
     *
     * @param type
     *            The type.
     * @return The classes of its type arguments that are classes; none when the type is not parameterized.
     */
    public Class<?>[] getActualClasses(Type type) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        if (type instanceof ParameterizedType) {
            for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                if (argument instanceof Class) {
                    classes.add((Class<?>) argument);
                } else if (argument instanceof ParameterizedType) {
                    classes.add((Class<?>) ((ParameterizedType) argument).getRawType());
                }
            }
        }
        return classes.toArray(new Class<?>[classes.size()]);
    }

    /**
     * Gets the bean properties of a class, without "class".
     *
     * @param clazz
     *            The bean class.
     * @return The property descriptors.
     */
    public PropertyDescriptor[] getPropertyDescriptors(Class<?> clazz) {
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(clazz, Object.class);
            return beanInfo.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Cannot introspect " + clazz, e);
        }
    }

    /**
     * Gets a public constructor with the given number of parameters.
     *
     * @param clazz
     *            The class.
     * @param argsCount
     *            The number of parameters.
     * @return The constructor, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> Constructor<T> getConstructorByArgsCount(Class<T> clazz, int argsCount) {
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (constructor.getParameterTypes().length == argsCount) {
                return (Constructor<T>) constructor;
            }
        }
        return null;
    }
}
