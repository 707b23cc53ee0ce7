/*
 * Checks several agent utilities. ProcessUsageSummary turns status counters into percentages.
 * LeaderSelector picks leaders from archive histories and notes unreadable ones. LoaderUtil builds
 * property providers by short or full class name. Logging installs one formatted root handler.
 * Signatures signs, verifies and extracts XML. Each test is independent; the logging test restores
 * the JVM logging configuration and the signature test makes its own key store in a fresh temp
 * directory.
 */
package com.bridarix.impl.util;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.agent.PropertiesProvider;
import com.bridarix.agent.plugin.URLPropertiesProvider;
import com.bridarix.impl.logging.Logging;
import com.bridarix.impl.security.Signatures;
import com.bridarix.impl.stats.ProcessUsageSummary;
import com.bridarix.xml.TagFactory;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentUtilTest {

    /**
     * JUnit gives each test a fresh temporary directory and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Minimal HasShortString whose short string is its name; the selector's notes use that name,
     * such as "C" and "D".
     */
    record Archive(String name) implements HasShortString {
        public String toShortString() {
            return name;
        }
    }

    @Test
    void processUsageSummaryComputesPercentages() throws Exception {
        ProcessUsageSummary summary = new ProcessUsageSummary(false);
        // Trace: IdleTime 250 of 1000 ms gives Idle 25%; user 300 + kernel 100 = 400 gives CPU
        // 40%, which equals Runnable 40%; sync wait 200 gives 20%; the non-numeric
        // TransactionBlockedTime "x" gives Lock 0% rather than an error.
        summary.update(TagFactory.parseTag("<Status Milliseconds=\"1000\" IdleTime=\"250\" ActiveTime=\"1000\""
                + " UserMilliseconds=\"300\" KernelMilliseconds=\"100\" SyncPointWaitTime=\"200\" TransactionBlockedTime=\"x\"/>"));
        assertEquals("Idle 25% + CPU 40% Runnable 40% Sync 20% Lock 0% Fetch 0% Commit 0% Throttle 0% Network Send 0%",
                summary.toString());
        // ActiveTime 0 gives runnablePercent 0 instead of failing on a division by zero.
        summary.update(TagFactory.parseTag("<Status ActiveTime=\"0\"/>"));
        assertEquals(0, summary.runnablePercent);
        // The constructor flag adds a JournalWrite attribute, which starts at "0".
        assertEquals("0", new ProcessUsageSummary(true).toXML().getAttribute("JournalWrite"));
    }

    @Test
    void leaderSelectorPicksCandidatesByEpochAndFallsBackToAliveCount() throws Exception {
        Archive a = new Archive("A");
        Archive b = new Archive("B");
        LeaderSelector<Archive> selector = new LeaderSelector<>();
        selector.add(a, TagFactory.parseTag("<ArchiveHistory LocalArchive=\"a\" LastWrite=\"10\">"
                + "<OtherArchive Archive=\"b\" EndTime=\"0\"/><ArchiveState><LeaderCandidate epoch=\"3\">"
                + "<StorageGroup id=\"2\"/><StorageGroup id=\"5\"/></LeaderCandidate></ArchiveState></ArchiveHistory>"));
        selector.add(b, TagFactory.parseTag("<ArchiveHistory LocalArchive=\"b\" LastWrite=\"20\"><ArchiveState>"
                + "<LeaderCandidate epoch=\"4\"><StorageGroup id=\"5\"/></LeaderCandidate></ArchiveState></ArchiveHistory>"));
        // Both archives list leader candidates; a is chosen, its options name storage group 2 as
        // leader with epoch option 5, and b leads group 5.
        assertEquals(a, selector.selectLeaders());
        assertEquals(Map.of("--storage-group-epoch", "5", "--storage-group-leader", "2"), selector.getOptions(a));
        assertEquals(Map.of("--storage-group-leader", "5"), selector.getOptions(b));

        // Clears the first scenario's state so the second starts from nothing.
        selector.clear();
        // No history here has leader candidates; C's lacks LocalArchive and D's lacks LastWrite,
        // so both are noted as unreadable, and b is selected.
        selector.add(a, TagFactory.parseTag("<ArchiveHistory LocalArchive=\"a\" LastWrite=\"30\">"
                + "<OtherArchive Archive=\"b\" EndTime=\"0\"/><OtherArchive Archive=\"d\" EndTime=\"0\"/></ArchiveHistory>"));
        selector.add(b, TagFactory.parseTag("<ArchiveHistory LocalArchive=\"b\" LastWrite=\"20\"/>"));
        selector.add(new Archive("C"), TagFactory.parseTag("<ArchiveHistory LastWrite=\"20\"/>"));
        selector.add(new Archive("D"), TagFactory.parseTag("<ArchiveHistory LocalArchive=\"d\"/>"));
        assertEquals(b, selector.selectLeaders());
        assertFalse(selector.requiresLeaderAssignment(a));
        assertTrue(selector.getNotes().contains("Archive history was not readable for C"));
        assertTrue(selector.getNotes().contains("Archive history was not readable for D"));
    }

    @Test
    void loaderUtilBuildsPropertiesProviders() throws Exception {
        File file = dir.resolve("agent.properties").toFile();
        // The trailing spaces are deliberate: the simple provider returns "48004" trimmed, while
        // URLPropertiesProvider keeps them.
        Files.writeString(file.toPath(), "port = 48004  \n");
        Properties system = new Properties();
        // The providers find their file through the propertiesUrl entry of the passed properties.
        system.setProperty("propertiesUrl", file.toURI().toString());
        // A short name resolves to a built-in provider class, and a full class name is also
        // accepted.
        PropertiesProvider simple = LoaderUtil.getInstance("SimpleURLPropertiesProvider", PropertiesProvider.class, system);
        assertEquals("48004", simple.getProperty("port"));
        PropertiesProvider plain = LoaderUtil.getInstance(URLPropertiesProvider.class.getName(), PropertiesProvider.class, system);
        assertEquals("48004  ", plain.getProperty("port"));
        // Without propertiesUrl, lookups return null instead of failing.
        assertNull(new URLPropertiesProvider(new Properties()).getProperty("port"));

        // The loader rejects a missing URL, an unknown name, a class that does not implement the
        // interface, and an argument of the wrong type.
        assertThrows(IllegalArgumentException.class,
                () -> LoaderUtil.getInstance("SimpleURLPropertiesProvider", PropertiesProvider.class, new Properties()));
        assertThrows(IllegalArgumentException.class, () -> LoaderUtil.getInstance("NoSuchProvider", PropertiesProvider.class));
        assertThrows(IllegalArgumentException.class, () -> LoaderUtil.getInstance("java.lang.String", PropertiesProvider.class));
        assertThrows(IllegalArgumentException.class,
                () -> LoaderUtil.getInstance("SimpleURLPropertiesProvider", PropertiesProvider.class, "x"));
    }

    @Test
    void loggingSetupInstallsFormattedConsoleHandler() throws Exception {
        // The finally block reloads the JVM logging configuration so the root level and handlers
        // set here do not leak into other tests.
        try {
            Logging.setupLogging("FINE", getClass());
            Logger root = Logger.getLogger("");
            assertEquals(Level.FINE, root.getLevel());
            Handler[] handlers = root.getHandlers();
            // Exactly one root handler remains, so setup replaces the existing handlers rather
            // than adding to them.
            assertEquals(1, handlers.length);
            LogRecord record = new LogRecord(Level.WARNING, "disk {0} full");
            record.setParameters(new Object[] {"d1"});
            record.setLoggerName("agent");
            // The formatter fills in {0} and ends with level, logger name and message followed by
            // a line separator; whatever comes before that is not checked.
            assertTrue(handlers[0].getFormatter().format(record).endsWith(" WARNING agent disk d1 full" + System.lineSeparator()));
            // An unknown level name is rejected.
            assertThrows(IllegalArgumentException.class, () -> Logging.setLogging("LOUD"));
        } finally {
            LogManager.getLogManager().readConfiguration();
        }
    }

    @Test
    void signaturesSignVerifyAndExtract() throws Exception {
        File store = dir.resolve("keys.p12").toFile();
        // Uses keytool from the running JDK to create a 2048-bit RSA key pair valid for two days
        // in a PKCS12 store, merging its error output into standard output.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // Exit code 0 must come before the store is loaded, or the load below would fail.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        X509Certificate cert = (X509Certificate) keys.getCertificate("k");
        String data = "<Config a=\"1\"><X>y</X></Config>";
        String signed = Signatures.signAndEnvelop(data, (PrivateKey) keys.getKey("k", "secret".toCharArray()), cert);

        assertEquals(data, Signatures.verifyAndExtract(signed, List.of(cert)));
        // extract returns the payload without checking the signature.
        assertEquals(data, Signatures.extract(signed));
        // Changing one character of the content, or trusting no certificate, fails verification;
        // unsigned data cannot be extracted.
        assertThrows(SignatureException.class, () -> Signatures.verifyAndExtract(signed.replace(">y<", ">z<"), List.of(cert)));
        assertThrows(SignatureException.class, () -> Signatures.verifyAndExtract(signed, List.of()));
        assertThrows(IllegalArgumentException.class, () -> Signatures.extract(data));
    }
}
