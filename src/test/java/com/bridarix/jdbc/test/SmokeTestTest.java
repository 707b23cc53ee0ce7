/*
 * Runs the command-line smoke test class Test in-process against a StandinServer that holds a
 * database named "smoke", and captures everything it prints. The run helper points System.out and
 * System.err at one capture stream and restores both in finally, so even a failing main leaves the
 * console streams in place. The tests check the printed results of a full run, two runs on another
 * schema, the authentication failure and the usage line for too few arguments.
 */
package com.bridarix.jdbc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.standin.StandinServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the smoke-test command {@link Test} against the stand-in server and reads what it prints.
 */
class SmokeTestTest {
    private static StandinServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new StandinServer(0, 0, List.of("smoke"), Map.of("dba", "secret"));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** @return what main printed, standard output then standard error */
    private static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // Autoflush is on and UTF-8 matches the decoding at the end. Standard output and standard
        // error interleave in one buffer in the order they were printed.
        try (PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8)) {
            System.setOut(capture);
            System.setErr(capture);
            // Test here is the smoke-test class in this package, which is why the test methods
            // carry the fully qualified JUnit annotation.
            Test.main(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String url() {
        return "jdbc:com.bridarix://127.0.0.1:" + server.getBrokerPort() + "/smoke";
    }

    @org.junit.jupiter.api.Test
    void runsEveryStepToTheEnd() throws Exception {
        String output = run(url(), "dba", "secret", "test");
        // The success line, with the platform line separator, must come last.
        assertTrue(output.endsWith("Test executed successfully" + System.lineSeparator()), output);
        assertTrue(output.contains("SYSTEM  TABLES "), output);
        assertTrue(output.contains("Anticipated syntax error: java.sql.SQLException"), output);
        // (?s) lets .* cross lines and \R matches any line break. This expects a SAVEPOINT header,
        // a dashed rule, then rows 0, 1 and 2.
        assertTrue(output.matches("(?s).*SAVEPOINT\\R-+\\R0\\R1\\R2\\R.*"), output);
        assertTrue(output.matches("(?s).*\\R2011-03-20 +2011-03-20 13:04:00.123\\R.*"), output);
        assertTrue(output.matches("(?s).*PK\\R-+\\R4\\R5\\R6\\R7\\R8\\R.*"), output);
        assertTrue(output.matches("(?s).*\\Rtrue +true\\Rfalse +false\\R.*"), output);
        // the second connection check runs on the DataSource's connection
        assertEquals(2, output.split("Anticipated syntax error").length - 1, output);
    }

    @org.junit.jupiter.api.Test
    void runsAgainOnTheSchemaItIsGiven() throws Exception {
        // Two runs in a row on schema "other" must both reach the success line, the second
        // starting from whatever the first left on the server.
        for (int i = 0; i < 2; i++) {
            String output = run(url(), "dba", "secret", "other");
            assertTrue(output.endsWith("Test executed successfully" + System.lineSeparator()), output);
        }
    }

    @org.junit.jupiter.api.Test
    void wrongPasswordPrintsTheAuthenticationFailure() throws Exception {
        String output = run(url(), "dba", "wrong", "test");
        // With the wrong password, the exception is printed first and the run never reaches the
        // success line.
        assertTrue(output.startsWith("java.sql.SQLException: Authentication failed for database \"smoke\""), output);
        assertFalse(output.contains("Test executed successfully"), output);
    }

    @org.junit.jupiter.api.Test
    void threeArgumentsPrintTheUsageLine() throws Exception {
        // Three arguments, one fewer than the other runs pass, make main print its usage line.
        assertTrue(run(url(), "dba", "secret").startsWith("Expected parameters <url, i.e. jdbc:com.bridarix://"));
    }
}
