package com.xiaomi.miliao.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties helpers.
 */
public class PropertyUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * Loads a classpath resource as properties.
     *
     * @param clazz
     *            The class whose loader finds the resource.
     * @param name
     *            The resource name, such as "/zookeeper.properties".
     * @return The properties, or null when there is no such resource or it cannot be read.
     */
    public Properties getPropertiesFromResource(Class<?> clazz, String name) {
        Validate.notNull(clazz, "clazz");
        Validate.notNull(name, "name");

        InputStream in = clazz.getResourceAsStream(name);
        if (in == null) {
            LOGGER.warn("Resource {} not found.", name);
            return null;
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            LOGGER.error("Load properties from resource {} failed.", name, e);
            return null;
        } finally {
            new IOUtil().closeIgnoreException(in);
        }
    }
}
