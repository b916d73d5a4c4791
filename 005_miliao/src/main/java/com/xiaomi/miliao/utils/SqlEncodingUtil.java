/*
 * Builds SQL text with java.util.Formatter after passing every String argument through a
 * MySQL-mode codec, leaving other arguments unchanged.
 */
package com.xiaomi.miliao.utils;

import com.xiaomi.miliao.util.codec.MySQLCodec;

import java.util.Formatter;

public class SqlEncodingUtil {
    // the db input is not like, using this char array
    static private final char[] NON_LIKE_QUERY_CHAR_ARRAY = { '_', '%' };
    
    public static String format(String format, Object... args ) {
      // The encoded values go into a new array, so the caller's args array is not modified.
      Object []cleanArgs = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
    	  Object obj = args[i];
    	  // Null elements fail instanceof and reach the formatter as null.
    	  if(obj instanceof String) {
    		  cleanArgs[i] = getSqlEncodeString(obj.toString());
    	  } else {
    		  cleanArgs[i] = obj;
    	  }
      }
      return new Formatter().format(format,  cleanArgs).toString();
    }	

	@Deprecated
    public static String getSqlEncodeString(final String userInputString) {
        // Null input returns null without reaching the codec.
        if (userInputString == null) {
            return null;
        }
        // 解决 引号，换行符，单引号等不安全的字符
        // 转换，这个方法可能会消耗一定的性能
        MySQLCodec mysqlEscaper = new MySQLCodec(MySQLCodec.MYSQL_MODE);
        // A new codec is built on every call, and '_' and '%' are passed to encode as its
        // character array.
        return mysqlEscaper.encode(NON_LIKE_QUERY_CHAR_ARRAY, userInputString);
    }
}
