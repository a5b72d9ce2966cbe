/*
 * Log handler that sends records above INFO, such as WARNING and SEVERE, to System.err, and INFO
 * and lower to System.out. It prints only the message text with parameters substituted, followed
 * by any attached stack trace.
 */
package com.dravivik.filetools.main;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Simple console handler: records above INFO go to System.err, the rest to
 * System.out.
 *
 */
public class ConsoleHandler extends Handler {

    private static final int INFO_VALUE = Level.INFO.intValue();

    private static final Formatter MESSAGE_FORMATTER = new SimpleFormatter();

    public ConsoleHandler() {
        super();
    }

    /**
     * Nothing is held open, because each record is written straight to the standard streams.
     */
    public void close() throws SecurityException {
    }

    public void flush() {
    }

    public void publish(LogRecord record) {
        // Applies the handler's own level and filter through Handler.isLoggable.
        if (!isLoggable(record)) {
            return;
        }
        Level level = record.getLevel();
        if (level == null) {
            // A record without a level is treated as INFO and goes to System.out.
            level = Level.INFO;
        }
        // formatMessage only localizes and fills in parameters, so no time, level or logger name
        // header is printed.
        String msg = MESSAGE_FORMATTER.formatMessage(record);
        Throwable thrown = record.getThrown();
        PrintStream ps = null;
        int levelValue = level.intValue();
        if (levelValue > INFO_VALUE) {
            ps = System.err;
        } else {
            ps = System.out;
        }
        if (ps == null) {
            return;
        }
        if (msg != null) {
            ps.println(msg);
        }
        if (thrown != null) {
            thrown.printStackTrace(ps);
        }
    }

}
