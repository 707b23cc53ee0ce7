package com.bridarix.impl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on one line: time, level, logger name and message, followed by the stack
 * trace of its throwable, if any.
 */
public class NuoLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        // A new SimpleDateFormat each call avoids sharing one, which is not thread-safe. It uses
        // the local time zone and prints no offset.
        builder.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(record.getMillis())));
        builder.append(' ').append(record.getLevel().getName());
        builder.append(' ').append(record.getLoggerName());
        // formatMessage applies the record's parameters and resource bundle.
        builder.append(' ').append(formatMessage(record));
        builder.append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            // The printed trace ends with its own line separator.
            builder.append(trace);
        }
        return builder.toString();
    }
}
