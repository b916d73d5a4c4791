package com.xiaomi.miliao.util.codec;

/**
 * Escapes text for MySQL statements; hands on to ESAPI's codec.
 */
public class MySQLCodec extends org.owasp.esapi.codecs.MySQLCodec {

    /**
     * @param mode
     *            {@link #ANSI_MODE} (0) doubles single quotes; {@link #MYSQL_MODE} (1) escapes with backslashes.
     */
    public MySQLCodec(int mode) {
        super(mode);
    }
}
