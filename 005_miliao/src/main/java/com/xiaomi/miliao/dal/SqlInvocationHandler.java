/*
 * Serves the calls of a DAO proxy. invoke builds a DAOMethod for the called method, runs execute,
 * and records the call count, the failure count and the elapsed time in the counter. execute
 * formats the SQL from the arguments. A select goes to query on a SLAVE connection, with a
 * Cachable cache checked before and filled after. Any other statement runs as an update on MASTER,
 * after which CacheEvict entries are cleared. Failures are reshaped by translate to fit what the
 * method declares.
 */
package com.xiaomi.miliao.dal;

import com.xiaomi.miliao.counter.AbstractMultiCounter;
import com.xiaomi.miliao.counter.MultiCounter;
import com.xiaomi.miliao.counter.PerfCounterIgnoreException;
import com.xiaomi.miliao.dal.cache.Cachable;
import com.xiaomi.miliao.dal.cache.CacheEvict;
import com.xiaomi.miliao.dbconnection.ConnectionHelper;
import com.xiaomi.miliao.dbconnection.Converter;
import com.xiaomi.miliao.dbconnection.ConverterFactory2;
import com.xiaomi.miliao.utils.TypeUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

/**
 * Runs the {@link SQL} of the methods of a {@link DAO} interface: a select through a {@link DbRole#SLAVE} connection,
 * anything else through a {@link DbRole#MASTER} one, with {@link Cachable} and {@link CacheEvict} handled and each
 * call counted in the counter handed to {@link com.xiaomi.miliao.counter.MultiCounterHook}.
 */
class SqlInvocationHandler implements InvocationHandler {
    private final Class<?> daoInterface;
    /**
     * Read on each call, so a counter set after the proxy exists is used from the next call on;
     * while it holds null nothing is counted.
     */
    private final AtomicReference<AbstractMultiCounter> counter;
    private final List<Class<?>> ignoredExceptions;
    private final TypeUtil typeUtil = new TypeUtil();

    /**
     * @param daoInterface
     *            The DAO interface.
     * @param counter
     *            Holds the counter of the calls, once there is one.
     */
    SqlInvocationHandler(Class<?> daoInterface, AtomicReference<AbstractMultiCounter> counter) {
        Validate.notNull(daoInterface, "daoInterface");
        Validate.notNull(counter, "counter");
        this.daoInterface = daoInterface;
        this.counter = counter;
        PerfCounterIgnoreException ignore = daoInterface.getAnnotation(PerfCounterIgnoreException.class);
        // Exceptions of these classes or their subclasses still propagate but do not raise the
        // fail count.
        this.ignoredExceptions = ignore == null ? Collections.<Class<?>> emptyList() : Arrays.asList(ignore.value());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Calls such as toString, equals and hashCode run on the handler itself instead of being
        // treated as SQL.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        DAOMethod daoMethod = DAOMethod.create(method);

        // For UserDAO.getUser this is "UserDAO" plus the separator plus "getUser"; the fail and
        // time counters append their suffixes to it.
        String name = daoInterface.getSimpleName() + MultiCounter.PATH_SEPARATOR_STRING + method.getName();
        AbstractMultiCounter c = counter.get();
        long start = System.currentTimeMillis();
        try {
            // A method without parameters gets null args, which is replaced so that execute can
            // copy and index the array.
            return execute(daoMethod, args == null ? new Object[0] : args);
        } catch (Exception e) {
            if (c != null && !isIgnored(e)) {
                c.increment(name + MultiCounter.FAIL_SUFFIX);
            }
            throw translate(daoMethod, e);
        } finally {
            // In finally, so failed calls are counted and timed too.
            if (c != null) {
                c.increment(name);
                c.add(name + MultiCounter.TIME_SUFFIX, System.currentTimeMillis() - start);
            }
        }
    }

    private Object execute(DAOMethod daoMethod, Object[] args) throws Exception {
        // A trailing class or converter argument is not part of the SQL, e.g. args [5, User.class]
        // give sqlArgs [5]; the cache calls still receive the full args.
        Object[] sqlArgs = daoMethod.skipLastParameter() ? Arrays.copyOf(args, args.length - 1) : args;
        String sql = daoMethod.formatSqlStatement(sqlArgs);
        Class<?> returnType = daoMethod.getReturnType();
        Method method = daoMethod.getMethod();

        if (daoMethod.isSelect()) {
            boolean cachable = method.getAnnotation(Cachable.class) != null;
            if (cachable) {
                Object cached = CacheHandler.handleCacheQuery(daoMethod, args);
                // A null from the cache counts as a miss, so the query runs.
                if (cached != null) {
                    return cached;
                }
            }
            Object result = query(daoMethod, args, sql);
            if (result == null) {
                // With no result, the return type's default from TypeUtil is returned and nothing
                // is cached.
                return typeUtil.getDefaultReturn(returnType);
            }
            if (cachable) {
                CacheHandler.handleCacheUpdate(daoMethod, args, result);
            }
            return result;
        }

        // The cache is evicted only after the update succeeds, because a failure throws before it.
        int updated = new ConnectionHelper(DbRole.MASTER).executeUpdate(sql);
        if (method.getAnnotation(CacheEvict.class) != null) {
            CacheHandler.handleCacheUpdate(daoMethod, args, null);
        }
        // The updated row count is converted to the declared return type, such as int or long.
        return returnType == void.class ? typeUtil.getDefaultReturn(returnType)
                : typeUtil.tryConvertNumber(updated, returnType);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object query(DAOMethod daoMethod, Object[] args, String sql) throws Exception {
        Class<?> returnType = daoMethod.getReturnType();
        boolean isList = List.class.isAssignableFrom(returnType);
        boolean isSet = Set.class.isAssignableFrom(returnType);
        Class clazz = returnType;
        // A class passed as the last argument overrides the return type; otherwise a List or Set
        // uses its first type argument, e.g. Long for List<Long>.
        if (daoMethod.isLastParameterClass()) {
            clazz = (Class) args[args.length - 1];
        } else if (isList || isSet) {
            Validate.notEmpty(daoMethod.getReturnGenericTypes(), "No element type of " + daoMethod.getMethod());
            clazz = daoMethod.getReturnGenericTypes()[0];
        }
        // A converter passed as the last argument wins over the one found for the class.
        Converter converter = daoMethod.isLastParameterConverter() ? (Converter) args[args.length - 1]
                : ConverterFactory2.findConverter(clazz);

        ConnectionHelper helper = new ConnectionHelper(DbRole.SLAVE);
        if (isList) {
            return helper.queryAllToList(clazz, sql, converter);
        } else if (isSet) {
            return helper.queryAllToSet(clazz, sql, converter);
        }
        return helper.queryOne(clazz, sql, converter);
    }

    private boolean isIgnored(Exception e) {
        for (Class<?> ignored : ignoredExceptions) {
            if (ignored.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exception that the method declares is thrown as it is; otherwise it is wrapped in a {@link DAOException}
     * where the method declares that, else in an unchecked exception.
     */
    private Exception translate(DAOMethod daoMethod, Exception e) {
        // An exception the method declares, or a subclass of one, is rethrown unchanged.
        for (Class<?> declared : daoMethod.getCheckedExceptions()) {
            if (declared.isInstance(e)) {
                return e;
            }
        }
        if (daoMethod.getCheckedExceptions().contains(DAOException.class)) {
            return new DAOException("Failed to call " + daoMethod.getMethod(), e);
        }
        // Other checked exceptions are wrapped because a proxy method throwing an undeclared
        // checked exception would surface as UndeclaredThrowableException.
        return e instanceof RuntimeException ? e : new IllegalStateException("Failed to call " + daoMethod.getMethod(), e);
    }
}
