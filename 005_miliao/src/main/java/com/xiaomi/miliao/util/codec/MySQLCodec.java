package com.xiaomi.miliao.util.codec;

/**
 * Escapes text for MySQL statements; hands on to ESAPI's codec.
 */
public class MySQLCodec extends org.owasp.esapi.codecs.MySQLCodec {

    /**
     * @param mode
     *            {@link #MYSQL_MODE} (0) escapes with backslashes; {@link #ANSI_MODE} (1) doubles single quotes.
     */
    public MySQLCodec(int mode) {
        super(mode);
    }
}
