/*
 * Polls one file's modification time on a background Timer and calls the subclass hook
 * onFileChanged whenever that time differs from the last one seen. addFileToWatch, or a
 * constructor given a file, sets the file, the baseline time and the period, and start reads all
 * three. So one of them must run before start. The timer thread updates lastModified, which is
 * also set at registration.
 */
package com.xiaomi.miliao.common;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.Validate;

/**
 * Watch changes of the file.
 */
public abstract class FileWatcher {

    private File file;
    private long lastModified;
    private long period;
    private Timer timer;

    private static final int DEFAULT_PERIOD = 1000;

    public FileWatcher() {
    }

    public FileWatcher(File file) {
        this(file, DEFAULT_PERIOD);
    }

    public FileWatcher(File file, long period) {
        this.addFileToWatch(file, period);
    }

    public void addFileToWatch(File file, long period) {
        Validate.notNull(file, "file");

        this.file = file;
        // This is the baseline for the first poll, so a change made between registration and start
        // is reported at the first tick.
        this.lastModified = file.lastModified();
        this.period = period;
    }

    public void start() {
        // Cancelling any earlier timer first keeps a restart from leaving two pollers running
        // against the same fields.
        this.stop();

        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                long timeStamp = file.lastModified();
                // The test is inequality, not newer-than, so a timestamp that moves backwards also
                // fires. So does a deleted file, whose lastModified becomes 0.
                if (lastModified != timeStamp) {
                    lastModified = timeStamp;
                    try {
                        onFileChanged(FileWatcher.this.file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The first check runs at once, then every period milliseconds.
        this.timer.schedule(task, new Date(), this.period);
    }

    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    protected abstract void onFileChanged(File file) throws IOException;
}
