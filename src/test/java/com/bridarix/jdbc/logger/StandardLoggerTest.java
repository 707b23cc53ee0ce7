/*
 * Checks the standard logger as set up by LoggerManager from a Properties object whose
 * "standardLogger." keys give the level, the pattern and the output writer. Output goes to a
 * PrintWriter over a StringWriter, so each test reads back exactly what was logged. The tests
 * cover level filtering, the default pattern with its timestamp and caller location, one parsed
 * Format used by several threads at once, and rejection of bad level and pattern values.
 */
package com.bridarix.jdbc.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.impl.util.StackFrameInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class StandardLoggerTest {

    @Test
    void logsThroughLoggerManagerProperties() {
        StringWriter out = new StringWriter();
        Properties properties = new Properties();
        properties.setProperty("standardLogger.level", "DEBUG");
        properties.setProperty("standardLogger.pattern", "%level %message");
        // put is used rather than setProperty because the value is a PrintWriter object, not a
        // string.
        properties.put("standardLogger.logWriter", new PrintWriter(out));
        assertTrue(LoggerManager.isLoggerProperty("standardLogger.level"));
        assertFalse(LoggerManager.isLoggerProperty("url"));

        Logger logger = LoggerManager.getLoggerManager(properties).getLoggerFactory().getLogger();
        logger.debug("shown");
        logger.trace("hidden");
        logger.error("failed", new IllegalStateException("boom"));

        assertTrue(logger.isWarnEnabled());
        assertFalse(logger.isTraceEnabled());
        // Splitting on \R accepts any line terminator. The exception's toString is expected on the
        // line after its message.
        String[] lines = out.toString().split("\\R");
        assertEquals("DEBUG shown", lines[0]);
        assertEquals("ERROR failed", lines[1]);
        assertEquals("java.lang.IllegalStateException: boom", lines[2]);
    }

    @Test
    void defaultPatternNamesTheCallerLine() {
        StringWriter out = new StringWriter();
        Properties properties = new Properties();
        properties.put("standardLogger.logWriter", new PrintWriter(out));
        // No level or pattern is given, so the defaults apply; the dropped debug call shows the
        // default level is INFO.
        Logger logger = LoggerManager.getLoggerManager(properties).getLoggerFactory().getLogger();
        logger.info("hello");
        logger.debug("hidden at INFO");
        // StackFrameInfo(1) taken here names this test method, the same caller the default pattern
        // is expected to print.
        assertEquals("defaultPatternNamesTheCallerLine", new StackFrameInfo(1).getMethodName());
        // (?s) lets .* cross line breaks, and the trailing \R requires the output to be exactly
        // one line.
        assertTrue(out.toString().matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d [\\d:.]+\\] \\(INFO\\) "
                + "\\(.*StandardLoggerTest\\.defaultPatternNamesTheCallerLine\\(StandardLoggerTest:\\d+\\)\\) - hello\\R"),
                out.toString());
    }

    @Test
    void threadsShareAFormat() throws Exception {
        // One Format is parsed once and used by four threads at the same time. Each thread
        // compares against its own SimpleDateFormat, since that class is not meant to be shared
        // across threads.
        StandardLogger.Format format = StandardLogger.FormatParser.getInstance().parsePattern("%date %message");
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Integer>> wrong = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            wrong.add(threads.submit(() -> {
                SimpleDateFormat expected = new SimpleDateFormat(StandardLogger.ParamType.DATE_FORMAT_STYLE);
                int count = 0;
                // Steps of one day plus one millisecond give k = 0 to 1999, so each thread formats
                // 2000 dates, each k days and k milliseconds after the epoch.
                for (long time = 0; time < 2000L * 86400000L; time += 86400001L) {
                    Date date = new Date(time);
                    try {
                        // A mismatch or a runtime exception adds 1, and each thread must finish
                        // with 0.
                        count += format.format(new StandardLogger.Record(Level.INFO, date, "m", null))
                                .equals(expected.format(date) + " m") ? 0 : 1;
                    } catch (RuntimeException e) {
                        count++;
                    }
                }
                return count;
            }));
        }
        for (Future<Integer> result : wrong) {
            // Future.get rethrows a failure inside the task as an ExecutionException, which fails
            // the test.
            assertEquals(0, result.get());
        }
        threads.shutdown();
    }

    @Test
    void rejectsBadLevelAndPattern() {
        Properties level = new Properties();
        level.setProperty("standardLogger.level", "info");
        // The level "info" in lower case is rejected with LoggerException.
        assertThrows(LoggerException.class, () -> LoggerManager.getLoggerManager(level));
        Properties pattern = new Properties();
        pattern.setProperty("standardLogger.pattern", "%level(x) %thread");
        // A bad pattern fails with IllegalArgumentException, a different type from the level
        // error.
        assertThrows(IllegalArgumentException.class, () -> LoggerManager.getLoggerManager(pattern));
    }
}
