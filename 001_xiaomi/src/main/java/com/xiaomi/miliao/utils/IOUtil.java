package com.xiaomi.miliao.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * IO helpers.
 */
public class IOUtil {

    /**
     * Closes the closeable, ignoring a null one and any failure.
     *
     * @param closeable
     *            The closeable.
     */
    public void closeIgnoreException(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
