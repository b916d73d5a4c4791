/*
 * Lets callers change a logger's level at runtime without compiling against a particular logging
 * backend. When the class loads, getSetter asks the SLF4J binder by reflection which factory it
 * uses. If that factory is log4j's, it keeps a reflective log4j setter; otherwise it keeps a no-op
 * setter. setLogLevel hands each call to that one shared setter, and failures are logged rather
 * than thrown.
 */
package com.xiaomi.miliao.utils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogLevelUtil
{
  private static Logger                     LOGGER        = LoggerFactory.getLogger(LogLevelUtil.class);

  /**
   * Chosen once during class initialization. LOGGER is declared above this field, so it is already
   * set if getSetter needs to log an error.
   */
  private static final LogLevelSetter       loglevelSetter = getSetter();


  private static LogLevelSetter getSetter() {
      try {
          // Throws if no binder class is on the classpath. Catching Throwable keeps class
          // initialization from failing, so the no-op setter is used instead.
          Class<?> staticLoggerBinderClass = Class.forName("org.slf4j.impl.StaticLoggerBinder");
          Object   singleton               = ReflectUtil.callMethod(staticLoggerBinderClass, "getSingleton", new Class[]{});

          String loggerBinder = (String) ReflectUtil.callMethod(singleton.getClass(), singleton, "getLoggerFactoryClassStr", new Class[]{});

          if ("org.slf4j.impl.Log4jLoggerFactory".equals(loggerBinder)) {
              return new Log4jLogLevelSetter();
          }

      } catch (Throwable throwable) {
          LOGGER.error("get setter failed.", throwable);
      }

      return new EmptyLogLevelSetter(); // an empty setter.
  }

  public static void setLogLevel(String loggerName, String logLevel) {
      loglevelSetter.setLogLevel(loggerName, logLevel);
  }


  interface LogLevelSetter {
      void setLogLevel(String loggerName, String logLevel);
  };


  static class EmptyLogLevelSetter implements LogLevelSetter {

      @Override public void setLogLevel(String loggerName, String logLevel) {
          // no op
      }

  }


  static class Log4jLogLevelSetter implements LogLevelSetter {

      @Override
      public void setLogLevel(String loggerName, String levelName) {
          try {

              Class<?> loggerClass = Class.forName("org.apache.log4j.Logger");
              Class<?> levelClass  = Class.forName("org.apache.log4j.Level");

              // A null or empty loggerName targets the root logger; any other name gets or creates
              // that named logger.
              Object logger = StringUtils.isEmpty(loggerName) ? ReflectUtil.callMethod(loggerClass, "getRootLogger", new Class[]{}) : ReflectUtil.callMethod(
                      loggerClass, "getLogger", new Class[]{ String.class }, loggerName);
              // log4j's toLevel(String) falls back to DEBUG for names it does not recognise, so a
              // misspelt level does not throw here.
              Object level  = ReflectUtil.callMethod(levelClass, "toLevel", new Class[]{ String.class }, levelName);

              ReflectUtil.callMethod(loggerClass, logger, "setLevel", new Class[]{ levelClass }, level);

          } catch (Exception ex) {
              // Placing the exception last in the argument array lets SLF4J log its stack trace
              // after filling in the two placeholders.
              LOGGER.error("Set the log level {} for name {} failed. ", new Object[]{ levelName, loggerName, ex });
          }
      }
  };

}
