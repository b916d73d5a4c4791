/*
 * Fills a properties object from JVM system properties and keeps refilling it on a schedule. fill
 * reads the class's SystemPropertiesConfig annotation for the reload period and unit. The first
 * call for a class fills at once and schedules repeating fills on one shared daemon thread. Later
 * calls for that class do nothing, so only the first object passed is kept refreshed.
 */
package com.xiaomi.utils.conf;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;

public class SystemPropertiesProvider implements IConfigProvider {

    static class Cache {
        /**
         * One daemon thread shared by all classes, so refresh tasks run one at a time and never
         * keep the JVM alive.
         */
        static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SystemPropertiesProvider");
                thread.setDaemon(true);
                return thread;
            }
        });

        /**
         * Classes already scheduled; reads and writes happen only while synchronized on this set.
         */
        static Set<Class<?>> classSet = new HashSet<>();
    }

    @Override
    public <T> void fill(final Class<T> clazz, final T propObject) {
        SystemPropertiesConfig conf = clazz.getAnnotation(SystemPropertiesConfig.class);
        // Throws IllegalArgumentException when the class lacks the annotation.
        Validate.notNull(conf, "No annotation SystemPropertiesConfig is defined.");

        int delay = conf.reloadPeriod();
        TimeUnit unit = conf.unit();

        // Makes the contains check and the add atomic, so concurrent calls cannot schedule one
        // class twice.
        synchronized (Cache.classSet) {
            if (!Cache.classSet.contains(clazz)) {
                ConfigUtils.fill(
                        propObject,
                        System.getProperties()
                );
                // Initial delay 0 runs the first scheduled fill right away, then every delay
                // units. A non-positive period throws here, before the class is recorded.
                Cache.scheduler.scheduleAtFixedRate(
                        new Runnable() {
                            @Override
                            public void run() {
                                ConfigUtils.fill(
                                        propObject,
                                        System.getProperties()
                                );
                            }
                        },
                        0,
                        delay,
                        unit
                );
                Cache.classSet.add(clazz);
            }
        }
    }
}
