/*
 * Tests that SQL escaping puts a backslash before quotes, keeps LIKE wildcards, passes null
 * through, and is applied inside format.
 */
package com.xiaomi.miliao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SqlEncodingUtilTest {

    @Test
    public void escapesQuotesButNotLikeWildcards() {
        assertEquals("O\\'Brien", SqlEncodingUtil.getSqlEncodeString("O'Brien"));
        assertEquals("a_b%", SqlEncodingUtil.getSqlEncodeString("a_b%"));
        assertNull(SqlEncodingUtil.getSqlEncodeString(null));
        // Only the %s argument is escaped, including its spaces and =, while %d is inserted
        // unchanged.
        assertEquals("select * from t where name = '\\'\\ or\\ 1\\=1' and id = 3",
                SqlEncodingUtil.format("select * from t where name = '%s' and id = %d", "' or 1=1", 3));
    }
}
