/*
 * Reads one DAO interface method once, through reflection, and keeps what later calls need: its
 * SQL annotation, return types, checked exceptions and SQL parameter names. Each call then builds
 * the SQL text with formatSqlStatement, which replaces every ":name" token with the encoded
 * argument for that position. A trailing Converter or Class parameter takes no part in the SQL, so
 * it gets no token and must not be passed in as an argument. The only way to build an instance is
 * create.
 */
package com.xiaomi.miliao.dal;

import com.xiaomi.miliao.dbconnection.Converter;
import com.xiaomi.miliao.utils.ReflectUtil;
import com.xiaomi.miliao.utils.SqlEncodingUtil;
import com.xiaomi.miliao.utils.StringTokenReplacer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Holder class to store the information of a DAO method.
 * 
 */
final class DAOMethod {

    private SQL sqlAnnotation;
    private SQLControl sqlControlAnnotation;
    private List<Class<?>> checkedExceptions;
    private Class<?> returnType;
    private Method method;
    private Class<?>[] returnGenericTypes;
    private boolean isSelect;
    private boolean isLastParameterConverter;
    private boolean isLastParameterClass;
    private String[] sqlParams;
    private StringTokenReplacer sqlFormater;

    public static DAOMethod create(Method method) {
        return new DAOMethod(method);
    }

    private DAOMethod(Method method) {
        this.method = method;
        sqlAnnotation = method.getAnnotation(SQL.class);
        Validate.notNull(sqlAnnotation, String.format("Method %s must have SQL annotation.", method));

        sqlControlAnnotation = method.getAnnotation(SQLControl.class);
        returnGenericTypes = new ReflectUtil().getActualClasses(method.getGenericReturnType());
        returnType = method.getReturnType();
        checkedExceptions = Arrays.asList(method.getExceptionTypes());
        // The SQL is trimmed first, so "  select * from t" counts as a select, while SQL starting
        // with any other word does not.
        isSelect = StringUtils.startsWithIgnoreCase(sqlAnnotation.value().trim(), "Select");
        Class<?>[] parameterTypes = method.getParameterTypes();
        // isAssignableFrom accepts any Converter subtype, while the Class check below needs the
        // exact type Class.
        isLastParameterConverter = parameterTypes.length > 0 &&
                Converter.class.isAssignableFrom(parameterTypes[parameterTypes.length - 1]);
        this.isLastParameterClass = parameterTypes.length > 0 &&
                parameterTypes[parameterTypes.length - 1] == Class.class;

        Annotation[][] annotations = method.getParameterAnnotations();
        if (parameterTypes.length > 0) {
            // This checks only the outer array, which has one entry per parameter; the loop below
            // checks each parameter for a SQLParam.
            Validate.notEmpty(annotations, "Parameters of " + method + " must have SQLParam annotation.");
        }
        // For example, (long id, Converter c) gives one SQL parameter, and the converter needs no
        // SQLParam.
        int paramLength = skipLastParameter() ? parameterTypes.length - 1 : parameterTypes.length;
        sqlParams = new String[paramLength];

        for (int i = 0; i < paramLength; i++) {
            SQLParam sqlParam = findSQLParam(annotations[i]);
            Validate.notNull(sqlParam,
                    String.format("Parameter %d of %s must have SQLParam annotation.", i, method));
            // The ":" prefix matches how tokens are written in the SQL text, such as ":id".
            sqlParams[i] = ":" + sqlParam.value();
        }

        // The replacer is built once from the token list and reused on every call.
        sqlFormater = new StringTokenReplacer(Arrays.asList(sqlParams));
    }

    /**
     * Returns the first SQLParam on the parameter, or null, which the constructor rejects.
     */
    SQLParam findSQLParam(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a.annotationType() == SQLParam.class) {
                return (SQLParam) a;
            }
        }
        return null;
    }

    public SQL getSqlAnnotation() {
        return sqlAnnotation;
    }

    public SQLControl getSqlControlAnnotation() {
        return sqlControlAnnotation;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public Method getMethod() {
        return method;
    }

    public Class<?>[] getReturnGenericTypes() {
        return returnGenericTypes;
    }

    public String formatSqlStatement(Object[] args) {
        // The caller must have dropped any skipped trailing Converter or Class argument, or this
        // length check fails.
        Validate.isTrue(args.length == sqlParams.length, "Args length is not equals to SQLParam annotions length");
        String result = sqlAnnotation.value();
        Map<String, String> replacement = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            // Strings are escaped but not quoted here, so the SQL text must supply the quotes
            // around a string token.
            replacement.put(sqlParams[i], encode(args[i]));
        }
        return sqlFormater.replace(result, replacement);
    }

    public List<Class<?>> getCheckedExceptions() {
        return checkedExceptions;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public boolean isLastParameterConverter() {
        return isLastParameterConverter;
    }

    public boolean isLastParameterClass() {
        return isLastParameterClass;
    }

    public boolean skipLastParameter() {
        return isLastParameterClass || isLastParameterConverter;
    }

    // Encode an argument for the SQL text: null to empty, CharSequence is SQL-escaped,
    // byte[] to a hex literal, List joined with commas (its text elements SQL-escaped and quoted), other to String.
    private static String encode(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof CharSequence) {
            return SqlEncodingUtil.getSqlEncodeString((o.toString()));
        } else if (o instanceof byte[]) {
            // For example, bytes {0x0A, 0xFF} become x'0aff', since Hex produces lowercase digits.
            return "x'" + Hex.encodeHexString((byte[]) o) + "'";
        } else if (o instanceof List<?>) {
            List<String> elements = new ArrayList<String>();
            for (Object element : (List<?>) o) {
                // List elements that are text are quoted, so ["a", 2] becomes 'a',2, which suits
                // an IN (...) clause.
                elements.add(element instanceof CharSequence ? "'" + encode(element) + "'" : encode(element));
            }
            return StringUtils.join(elements, ",");
        } else {
            return o.toString();
        }
    }
}
