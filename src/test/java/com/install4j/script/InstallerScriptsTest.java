/*
 * Checks the results of numbered installer scripts run through ScriptRunner. Each run passes the
 * script number, flags and -V variable settings as arguments and compares the value returned.
 * In-process runs go through answer and run, with scripted console input and a per-test output
 * buffer. fork starts ScriptRunner in a separate JVM in the temporary folder, so JVM system
 * properties, DISPLAY and an i4jparams.conf file can be set per run, and the printed result is
 * compared as text. The folder is static and shared, so files written there remain for later forks
 * in the same class run.
 */
package com.install4j.script;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The installer scripts run through evaluate(Object[]) by the ScriptRunner example. */
class InstallerScriptsTest {

  @TempDir
  static Path dir;

  /**
   * A new buffer per test instance, not cleared between runs within a test unless reset is called,
   * as in screenAction.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  private Object answer(String input, String... args) throws Exception {
    // The input string supplies the console answers line by line, and the print stream autoflushes
    // into out.
    return ScriptRunner.run(args, new BufferedReader(new StringReader(input)), new PrintStream(out, true));
  }

  private Object run(String... args) throws Exception {
    return answer("", args);
  }

  /** Runs the example in its own JVM in a folder holding the installer's i4jparams.conf (if given). */
  private static String fork(String config, String display, String... args) throws Exception {
    if (config != null) {
      // With a null config the file is left as it is, so an i4jparams.conf written by an earlier
      // fork stays in place.
      Files.writeString(dir.resolve("i4jparams.conf"), config);
    }
    // The child uses the same java binary and class path as the test JVM.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
    // Arguments starting with -D go before the class name to become JVM system properties; all
    // others follow it as program arguments.
    Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(command::add);
    command.add(ScriptRunner.class.getName());
    Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    // DISPLAY is removed from the inherited environment so the child sees one only when the
    // display argument is given.
    builder.environment().remove("DISPLAY");
    if (display != null) {
      builder.environment().put("DISPLAY", display);
    }
    Process process = builder.start();
    // Output is read to the end before waitFor, so the child cannot block on a full pipe. Standard
    // error is merged in and the text is trimmed.
    String output = new String(process.getInputStream().readAllBytes()).trim();
    process.waitFor();
    return output;
  }

  @Test
  void runMode() throws Exception {
    assertEquals(true, run("609", "-q"));
    assertEquals(false, run("609"));
    assertEquals(false, run("671", "-q"));
    assertEquals(true, run("671"));
    for (String n : new String[] {"611", "614", "619", "631"}) {
      assertEquals(false, run(n, "-c"), n);
      assertEquals(true, run(n), n);
    }
    // Script 613 depends on the JVM's headless state, so it runs forked. The headless property
    // gives "true" and a DISPLAY of ":0" gives "false".
    assertEquals("true", fork(null, null, "-Djava.awt.headless=true", "613"));
    assertEquals("false", fork(null, ":0", "613"));
  }

  @Test
  void consolePrompts() throws Exception {
    // The single newline answers the prompt with an empty line.
    assertEquals(true, answer("\n", "612", "-Vsys.fullName=Demo App"));
    assertTrue(out.toString().contains("This will install Demo App on your computer."), out.toString());
    assertEquals(false, answer("c\n", "612"));
    assertEquals(true, answer("y\n", "632", "-Vsys.fullName=Demo App"));
    assertTrue(out.toString().contains("completely remove Demo App"), out.toString());
    assertEquals(false, answer("n\n", "632"));
    assertEquals(true, answer("\n", "615"));
  }

  @Test
  void updateConfirmation() throws Exception {
    assertEquals(true, run("610", "-Vsys.confirmedUpdateInstallation=true"));
    assertEquals(false, run("610"));
    for (String n : new String[] {"616", "618"}) {
      assertEquals(false, run(n, "-Vsys.confirmedUpdateInstallation=true"), n);
      assertEquals(true, run(n), n);
    }
  }

  @Test
  void platform() throws Exception {
    assertEquals(false, run("620"));
    assertEquals("true", fork(null, null, "-Dos.name=Mac OS X", "620"));
    String macos = "<config type=\"macos\" archive=\"false\"/>";
    assertEquals("true", fork(macos, null, "621"));
    assertEquals("false", fork(macos, null, "622"));
    assertEquals("true", fork(macos, null, "672"));
    String windowsArchive = "<config type=\"windows\" archive=\"true\"/>";
    assertEquals("false", fork(windowsArchive, null, "621"));
    assertEquals("true", fork(windowsArchive, null, "622"));
    assertEquals("false", fork(windowsArchive, null, "672"));
  }

  @Test
  void elevation() throws Exception {
    // For both scripts, a regular file passed as -dir gives true and an existing directory gives
    // false.
    String file = Files.createFile(dir.resolve("not-a-dir")).toString();
    for (String n : new String[] {"617", "630"}) {
      assertEquals(true, run(n, "-dir", file), n);
      assertEquals(false, run(n, "-dir", dir.toString()), n);
    }
  }

  @Test
  void userChoices() throws Exception {
    assertEquals(true, run("623"));
    assertEquals(false, run("623", "-Vsys.programGroupDisabled=true"));
    assertEquals(true, run("624", "-VaddToDockAction=true"));
    assertEquals(false, run("624"));
    assertEquals(true, run("626", "-VcreateDesktopLinkAction=true"));
    assertEquals(false, run("626", "-VcreateDesktopLinkAction=false"));
    for (String n : new String[] {"627", "628", "629"}) {
      assertEquals(true, run(n, "-VexecuteLauncherAction=true"), n);
      assertEquals(false, run(n, "-VexecuteLauncherAction=true", "-q"), n);
      assertEquals(false, run(n), n);
    }
  }

  @Test
  void systemPropertiesAndLauncherArguments() throws Exception {
    assertEquals(true, run("625"));
    assertEquals("", run("670"));
    // Properties set in this JVM are seen by in-process runs, and the finally block clears them so
    // later tests are unaffected.
    System.setProperty("dbvis.fileAssociations", "false");
    System.setProperty("dbvis.ignoreWorkspaceLock", "true");
    try {
      assertEquals(false, run("625"));
      assertEquals("-J-Ddbvis.ignoreWorkspaceLock=true", run("670"));
    } finally {
      System.clearProperty("dbvis.fileAssociations");
      System.clearProperty("dbvis.ignoreWorkspaceLock");
    }
    assertArrayEquals(new String[] {"-x", "y"}, (String[]) run("669", "-x", "y"));
    assertArrayEquals(new String[0], (String[]) run("669", "-q"));
  }

  @Test
  void updaterFlow() throws Exception {
    // A blank download folder value yields the variable reference text unchanged.
    assertEquals("${installer:updaterDownloadDir}", run("633", "-VdbvisDownloadFolder= "));
    assertEquals("/data/dl", run("633", "-VdbvisDownloadFolder=/data/dl"));
    String download = dir.resolve("app_25_1.dmg").toString();
    assertEquals(true, run("683", "-VupdaterDownloadFile=" + download));
    assertEquals(false, run("685", "-VupdaterDownloadFile=" + download));
    assertEquals(true, run("685", "-VupdaterDownloadFile=app.tar.gz"));
    // 681 gives false here and true at the end for the same staging path, with only 680 run in
    // between, so these calls must stay in this order.
    assertEquals(false, run("681", "-VupdaterStagingDir=" + download + "_dir"));
    assertEquals(download + "_dir", run("680", "-VupdaterDownloadFile=" + download));
    assertEquals(true, run("681", "-VupdaterStagingDir=" + download + "_dir"));

    // Written to the fork's working folder and read there through the relative URL
    // "file:updates.xml".
    Files.writeString(dir.resolve("updates.xml"), "<updateDescriptor baseUrl=\"http://localhost/dl/\">"
        + "<entry targetMediaFileId=\"8\" updatableVersionMin=\"\" updatableVersionMax=\"\" fileName=\"app_25_1.dmg\" newVersion=\"25.1\""
        + " newMediaFileId=\"8\" fileSize=\"123456789\" bundledJre=\"\" archive=\"false\" singleBundle=\"false\"/></updateDescriptor>");
    // mediaSetId 8 matches the entry's targetMediaFileId 8, so the entry applies. The media set 9
    // config below matches nothing.
    String media8 = "<config type=\"macos\"><general mediaSetId=\"8\" applicationVersion=\"24.0\"/></config>";
    String entry = "UpdateDescriptorEntry [target: 8, file: app_25_1.dmg, version: 25.1]";
    // A fileSize of 123456789 bytes divided by 1048576 is about 117.74, shown as "117.7 MB".
    String[][] cases = {{"635", entry}, {"673", entry}, {"636", "true"}, {"674", "true"}, {"637", "25.1"}, {"675", "25.1"},
        {"638", "117.7 MB"}, {"676", "http://localhost/dl/app_25_1.dmg"}, {"677", "/st" + File.separator + "app_25_1.dmg"},
        {"678", "true"}, {"679", "false"}};
    for (String[] c : cases) {
      // The storage dir /st joined with the file name through File.separator gives the expected
      // path for 677.
      assertEquals(c[1], fork(media8, null, c[0], "-updates", "file:updates.xml", "-Vsys.updateStorageDir=/st"), c[0]);
    }
    String media9 = "<config type=\"macos\"><general mediaSetId=\"9\" applicationVersion=\"24.0\"/></config>";
    assertEquals("null", fork(media9, null, "635", "-updates", "file:updates.xml"));
    assertEquals("false", fork(media9, null, "636", "-updates", "file:updates.xml"));
    assertEquals("false", fork(media9, null, "674", "-updates", "file:updates.xml"));
    // With no matching entry, 637 fails, and the forked output contains the NullPointerException.
    assertTrue(fork(media9, null, "637", "-updates", "file:updates.xml").contains("NullPointerException"));
  }

  @Test
  void screenAction() throws Exception {
    assertNull(run("634"));
    assertEquals("setControlButtonVisible(Next button, false)\nsetControlButtonVisible(Previous button, false)\ngoForward(1, true, true)\n",
        out.toString().replace("\r", ""));
    out.reset();
    assertNull(run("634", "-q"));
    assertEquals("goForward(1, true, true)\n", out.toString().replace("\r", ""));
  }

  @Test
  void extractionFilters() throws Exception {
    Path base = Files.createDirectories(dir.resolve("base"));
    Files.createDirectories(base.resolve("App.app"));
    // App.app is a directory, Link.app a symbolic link to it and App.txt a plain file. Only the
    // real directory and paths beneath it pass 682.
    Files.createSymbolicLink(base.resolve("Link.app"), base.resolve("App.app"));
    Files.createFile(base.resolve("App.txt"));
    assertEquals(true, run("682", "App.app", base.toString()));
    assertEquals(false, run("682", "Link.app", base.toString()));
    assertEquals(false, run("682", "App.txt", base.toString()));
    assertEquals(true, run("682", "App.app/Contents", base.toString()));
    assertEquals(true, run("684", "App.app", "true", "false"));
    assertEquals(false, run("684", "App.app", "false", "false"));
    assertEquals(true, run("684", "App.app/Contents/x.txt", "false", "true"));
  }
}
