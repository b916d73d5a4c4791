package com.xiaomi.miliao.dal;

import com.xiaomi.miliao.common.DataUpdateListener;
import com.xiaomi.miliao.counter.AbstractMultiCounter;
import com.xiaomi.miliao.counter.MultiCounterHook;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

/**
 * DAOFacade. Generates a DAO. User defined DAO should have annotation DAO
 * 
 */
public class DAOFacade {

    private static final Map<Class<?>, Object> daoMap = new HashMap<Class<?>, Object>();
    private static volatile AtomicReference<AbstractMultiCounter> counter = new AtomicReference<AbstractMultiCounter>();

    static {
        MultiCounterHook.addCounterChangeListener(new DataUpdateListener<AbstractMultiCounter>() {
            @Override
            public void onUpdated(AbstractMultiCounter newData) {
                counter.set(newData);
            }
        });
    }

    /**
     * Use this method to get a DAO.
     * 
     * @param clazz
     *            The DAO interface.
     * @param <T>
     *            The type of output DAO.
     * @return The generated DAO.
     */
    @SuppressWarnings("unchecked")
    public synchronized static final <T> T getDAO(Class<T> clazz) {
        Object daoObj = daoMap.get(clazz);
        if (daoObj == null) {
            daoObj = createProxy(clazz);
            daoMap.put(clazz, daoObj);
        }
        return (T) daoObj;
    }

    private static <T> T createProxy(Class<T> clazz) {
        DAO dao = clazz.getAnnotation(DAO.class);
        Validate.notNull(dao, "The input " + clazz + " should have DAO annotation.");

        @SuppressWarnings("unchecked")
        T invoke = (T) Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class<?>[] { clazz },
                new SqlInvocationHandler(clazz, counter));

        return invoke;
    }

    private DAOFacade() {
        // Never use.
    }
}
