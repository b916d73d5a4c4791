/*
 * Tests for configuration handling: the global application config, copying its xiaomi.sys section
 * into system properties and printing that section, a main method that prints the values of keys,
 * and a provider that fills an object's fields from system properties and refills them on a timer.
 * The first test expects the global config to hold app.name "backend" and to have set test.level
 * to 9.
 */
package com.xiaomi.utils.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConfTest {

    @Test
    public void applicationConfigPutsXiaomiSysIntoSystemProperties() {
        assertEquals("backend", ApplicationConfig.getGlobalConfig().getString("app.name"));
        assertEquals("9", System.getProperty("test.level"));

        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output goes to a buffer, and is restored in finally, so the test can capture
        // what the constructor prints.
        System.setOut(new PrintStream(buffer, true));
        try {
            new ApplicationConfig(ConfigFactory.parseString("db.password = s3cret, xiaomi.sys { test.level = 9 }"));
        } finally {
            System.setOut(out);
        }
        // The printout must show the xiaomi.sys entry but not the db.password value.
        assertTrue(buffer.toString(), buffer.toString().contains("test.level = 9"));
        assertFalse(buffer.toString(), buffer.toString().contains("s3cret"));
    }

    @Test
    public void mainPrintsTheValuesOfTheKeys() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ApplicationConfig.main(new String[] { "app.name", "xiaomi.sys.test.level", "no.such.key" });
        } finally {
            System.setOut(out);
        }
        // Each known key prints on its own line, with strings quoted and numbers bare. The unknown
        // key prints nothing.
        assertEquals("\"backend\"\n9\n", buffer.toString());
    }

    /**
     * Refill every 50 ms. host reads the property named by its annotation, the other fields read
     * the property named after the field, and unset has no property, so it must keep 7.
     */
    @SystemPropertiesConfig(reloadPeriod = 50, unit = TimeUnit.MILLISECONDS)
    static class Settings {
        @FieldName("test.settings.host")
        private String host;
        private int port;
        private Boolean enabled;
        private double ratio;
        private long unset = 7;
    }

    @Test
    public void systemPropertiesProviderFillsAndReloads() throws Exception {
        System.setProperty("test.settings.host", "db.local");
        // The spaces around the number are expected to be trimmed before parsing.
        System.setProperty("port", " 3306 ");
        System.setProperty("enabled", "true");
        System.setProperty("ratio", "0.5");
        Settings settings = new Settings();
        new SystemPropertiesProvider().fill(Settings.class, settings);
        assertEquals("db.local", settings.host);
        assertEquals(3306, settings.port);
        assertTrue(settings.enabled);
        assertEquals(0.5, settings.ratio, 0);
        assertEquals(7, settings.unset);

        // After a refill, the new host is picked up while a port that does not parse keeps 3306.
        // The loop waits up to five seconds for that refill.
        System.setProperty("port", "not a number");
        System.setProperty("test.settings.host", "db2.local");
        long deadline = System.currentTimeMillis() + 5000;
        while (!"db2.local".equals(settings.host) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("db2.local", settings.host);
        assertEquals(3306, settings.port);
    }
}
