/*
 * Loads the application's Typesafe Config once, lazily, on the first call to getInstance,
 * getGlobalConfig or init. Building that instance copies the subtree under "xiaomi.sys" into JVM
 * system properties, clears ConfigFactory caches and prints the copied entries sorted by key. main
 * only prints the rendered values of command-line keys. It loads its own config and never builds
 * the instance, so it sets no system properties.
 */
package com.xiaomi.utils.conf;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;

import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class ApplicationConfig {
    private final static String SYS_PROPERTIES_KEY = "xiaomi.sys";

    private static class Holder {
        /**
         * The JVM initializes Holder only on first access, once and thread-safely, so the config
         * loads exactly once without explicit locking.
         */
        final static ApplicationConfig _config = new ApplicationConfig(loadUndlyingConfig());
    }

    public static ApplicationConfig getInstance() {
        return Holder._config;
    }

    public static Config getGlobalConfig() {
        return getInstance().getConfig();
    }

    public static void init() {
        getInstance();
    }

    /**
     * Put configuration 'xiaomi.sys' to system properties
     */
    public static void putSysProps(Config config) {
        if (config.hasPath(SYS_PROPERTIES_KEY)) {
            Config sysConfig = config.getConfig(SYS_PROPERTIES_KEY);
            Properties properties = tryConvertToProperties(sysConfig);
            // Existing system properties with the same keys are overwritten.
            System.getProperties().putAll(properties);
            // Clears cached system-property config so later ConfigFactory.load calls see the
            // properties just added.
            ConfigFactory.invalidateCaches();
            System.out.printf("Put '%s' in config\n%s to system properties: \n", SYS_PROPERTIES_KEY, sysConfig.root().render(ConfigRenderOptions.concise().setFormatted(true)));
            // Sorted copy of the keys so the printout has a stable order.
            TreeSet<String> keys = new TreeSet<>();
            for (Object key : properties.keySet()) {
                keys.add(key.toString());
            }
            for (String key : keys) {
                System.out.printf("    %s = %s\n", key, properties.get(key));
            }
        }
    }

    public static Properties tryConvertToProperties(Config config) {
        if (config == null) throw new IllegalArgumentException("config is null");
        Properties prop = new Properties();
        // entrySet yields flattened dotted paths to leaf values; for example, a { b = 1 } becomes
        // key "a.b" with value "1", and a list unwraps to a java List whose toString gives "[x,
        // y]".
        for (Map.Entry<String, ConfigValue> e : config.entrySet()) {
            prop.put(e.getKey(), e.getValue().unwrapped().toString());
        }
        return prop;
    }

    static Config loadUndlyingConfig() {
        // Resolves substitutions so every value is concrete before use.
        return ConfigFactory.load().resolve();
    }

    private final Config config;

    ApplicationConfig(Config config) {
        this.config = config;
        // The constructor pushes values into system properties as a side effect.
        putSysProps(this.config);
    }

    public Config getConfig() {
        return config;
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Please specify keys ");
            return;
        }
        Config config = loadUndlyingConfig();
        for (String key : args) {
            if (!config.hasPath(key)) {
                System.err.println("No such value for key: " + key);
            } else {
                System.out.println(config.getValue(key).render());
            }
        }
    }
}
