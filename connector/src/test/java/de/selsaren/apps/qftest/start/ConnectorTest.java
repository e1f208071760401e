/*
 * Tests the Connector from outside, through the log it writes, the system properties it sets and
 * the registration a stub server receives. home() builds an installation whose qftest.jar holds
 * the SUTWrapper classes from target/classes. connect() and env() load a new copy of the
 * Connector, or of its Environment, in a fresh URLClassLoader each time, so no state is kept from
 * one call to the next. Settings reach it through an env file named by qftest.envfile and through
 * system properties, which clearProperties removes after every test.
 */
package de.selsaren.apps.qftest.start;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.selsaren.stubs.server.TestToolServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorTest {

    /** target/classes: the Connector for the host's class path, SUTWrapper for qftest.jar. */
    private static final URL CLASSES = Connector.class.getProtectionDomain().getCodeSource().getLocation();
    /**
     * Kept as a string so the class is always loaded through a chosen loader, never resolved
     * through the test's own loader.
     */
    private static final String SUT_WRAPPER = "de.selsaren.apps.qftest.client.start.SUTWrapper";

    @TempDir
    Path tmp;

    @AfterEach
    void clearProperties() {
        // Removing through the keySet view removes the entries from the system properties
        // themselves; without it qftest.envfile, qftest.tmpdir and qflib.demo.dir would carry over
        // into the next test.
        System.getProperties().keySet().removeIf(
            key -> key.toString().startsWith("qftest.") || key.toString().startsWith("qflib."));
    }

    @Test
    void applicationWithTheConnectorAsAssistiveTechnologyRegistersWithTheServer() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "the JDK loads assistive technologies only with a display");
        // Port 0 picks a free port; home() writes its number into qfconnect.properties as
        // qftest.connector.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(seen, true, UTF_8);
            // The stub server's output is collected in seen; the assertions below look in it for
            // the registration lines and the "connection closed" marker.
            Thread server = new Thread(() -> TestToolServer.serve(socket, out));
            server.setDaemon(true);
            server.start();
            Path home = home(socket.getLocalPort());

            // A second JVM names the Connector as its assistive technology and runs ConnectorHost
            // as a source file from the working directory, with "1" so its window closes after one
            // second.
            ProcessBuilder host = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.accessibility.assistive_technologies=" + Connector.class.getName(),
                "-cp", Path.of(CLASSES.toURI()).toString(), "example/ConnectorHost.java", "1").inheritIO();
            host.environment().put("QFTEST_HOME", home.toString());
            host.environment().put("QFTEST_VERSION", "1.0");
            // ConnectorHost shows the qftest.client.name property, and the registration's
            // client.name must come out as this value.
            host.environment().put("QFTEST_CLIENTNAME", "demo-client");
            host.environment().put("QFTEST_SERVERHOST", "localhost");
            host.environment().put("QFTEST_SERVERNAME", "demo-server");
            Process process = host.start();
            // waitFor returns false when the 60 seconds run out, which fails the test instead of
            // hanging.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the host ends when its window closes");
            // The registration arrives on SUTWrapper's own thread, so the test polls up to 100
            // times at 100 ms, about 10 seconds, until the server reports the end of the
            // connection.
            for (int i = 0; i < 100 && !seen.toString(UTF_8).contains("connection closed"); i++)
                Thread.sleep(100);

            // client.id is empty because no id is set and SUTWrapper then falls back to "";
            // engine=awt is the engine the test expects the Connector to pass; each line appears
            // indented by two spaces.
            assertTrue(seen.toString(UTF_8).contains(
                "  servername=demo-server\n  client.name=demo-client\n  client.id=\n  engine=awt\n"),
                seen.toString(UTF_8));
            String log = Files.readString(home.resolve("log/qfconnect.log"));
            assertTrue(log.contains("cl loader: " + Connector.Loader.class.getName() + "@"),
                "SUTWrapper comes from qflib/qftest.jar through the Connector's loader");
            assertTrue(log.strip().endsWith("all done"), log);
        }
    }

    @Test
    void connectsOnlyWithClientNameServerHostAndServerNameAndWithoutSuppression() throws Exception {
        // No home: the version dir alone must do.
        List<String> env = List.of("QFTEST_CLIENTNAME=c", "QFTEST_SERVERHOST=localhost", "QFTEST_SERVERNAME=s",
            "QFTEST_VERSIONDIR=" + home(0).resolve("qftest-1.0"));
        // Each pass drops one of the first three entries (client name, then server host, then
        // server name) and keeps QFTEST_VERSIONDIR at index 3, so the Connector must stop short of
        // "all done" whenever any of the three is missing.
        for (int i = 0; i < 3; i++) {
            List<String> partial = new ArrayList<>(env);
            partial.remove(i);
            assertFalse(connect(partial).contains("all done"), partial.toString());
        }
        // With every variable present, only this property should keep the Connector from
        // finishing.
        System.setProperty("qftest.connector.suppress", "true");
        String log = connect(env);
        assertTrue(log.contains("connector suppressed") && !log.contains("all done"), log);
        System.clearProperty("qftest.connector.suppress");
        log = connect(env);
        // There is no QFTEST_HOME here, so the test expects the plug-in directory to be logged as
        // null.
        assertTrue(log.contains("all done") && log.contains("plugin dir: null"), "no <home>/plugin without a home: " + log);
    }

    @Test
    void qflibPropertiesExpandRootBaseAndLogDirAndId() throws Exception {
        try (ServerSocket sink = new ServerSocket(0)) {
            Path home = home(sink.getLocalPort());
            assertTrue(connect(List.of("QFTEST_CLIENTNAME=c", "QFTEST_SERVERHOST=localhost", "QFTEST_SERVERNAME=s",
                "QFTEST_HOME=" + home, "QFTEST_VERSION=1.0")).contains("all done"));
            // Accepting and reading until end of stream waits for SUTWrapper to send its
            // registration and close its socket, so its thread has finished before the sink
            // closes.
            sink.accept().getInputStream().readAllBytes();
            String value = System.getProperty("qflib.demo.dir");
            // Expected expansion of {basedir}|{rootdir}|{logdir}|{id}|{x}: <home>/qftest-1.0, then
            // <home>, then tmp (from the QFTEST_LOGDIR that connect() adds), then digits for the
            // id, while the unknown {x} stays as it is.
            String dirs = home.resolve("qftest-1.0") + "|" + home + "|" + tmp + "|";
            assertTrue(value.matches(Pattern.quote(dirs) + "\\d+\\|\\{x\\}"), value);
        }
    }

    @Test
    void envFileValuesBeatTheEnvironmentAndQftestEnvfileBeatsAFreshTempFile() throws Exception {
        // With TMP set, the Connector would look for _qftest.env there instead of in
        // qftest.tmpdir.
        assumeTrue(System.getenv("TMP") == null, "the temp env file is looked for in TMP first");
        Path tempFile = tmp.resolve("_qftest.env");
        Files.writeString(tempFile, "PATH=from-temp-file\nQFTEST_X=a=b\n");
        System.setProperty("qftest.tmpdir", tmp.toString());
        // Values in the temp env file override the environment; "QFTEST_X=a=b" must split only at
        // the first '=', and HOME, absent from the file, falls back to the real environment.
        assertEquals("from-temp-file", env("PATH"));
        assertEquals("a=b", env("QFTEST_X"));
        assertEquals(System.getenv("HOME"), env("HOME"));

        Path envFile = tmp.resolve("set.env");
        Files.writeString(envFile, "PATH=from-envfile\n");
        System.setProperty("qftest.envfile", envFile.toString());
        assertEquals("from-envfile", env("PATH"));

        System.clearProperty("qftest.envfile");
        // Dating the temp file 121 seconds back makes it no longer fresh, so the test expects it
        // to be ignored and PATH to come from the environment again.
        Files.setLastModifiedTime(tempFile, FileTime.fromMillis(System.currentTimeMillis() - 121_000));
        assertEquals(System.getenv("PATH"), env("PATH"));
    }

    @Test
    void from7BitDecodesStarAndFourHexDigitsUpToABrokenSequence() {
        // Each '*' plus four hex digits stands for one character: *005c gives the backslash and
        // *0020 the space.
        assertEquals("C:\\Program Files", Connector.Environment.from7Bit("C:*005cProgram*0020Files"));
        assertEquals("abA", Connector.Environment.from7Bit("ab*0041"));
        // Only three digits follow '*', so decoding stops and keeps "ab"; in the next case a
        // non-hex digit ends it after "a", dropping the "b" as well.
        assertEquals("ab", Connector.Environment.from7Bit("ab*004"));
        assertEquals("a", Connector.Environment.from7Bit("a*zz41b"));
        assertNull(Connector.Environment.from7Bit(null));
    }

    @Test
    void loaderTakesClassesFromItsOwnUrlsBeforeItsParent() throws Exception {
        // Loader is an inner class, so it needs a Connector instance; target/classes is also on
        // the system loader's path, which makes the next assertion show child-first loading.
        Connector.Loader loader =
            new Connector().new Loader(new URL[] {CLASSES}, ClassLoader.getSystemClassLoader(), null);
        assertSame(loader, loader.loadClass(SUT_WRAPPER).getClassLoader());
        // java.lang classes still come from the parent, because the loader's own URLs cannot
        // supply them.
        assertSame(String.class, loader.loadClass("java.lang.String"));
    }

    @Test
    void delegatesAnswerLastInTheirOrderButNeverForOwnClassesNorAsPreLoader() throws Exception {
        URL junit = Assertions.class.getProtectionDomain().getCodeSource().getLocation();
        String name = Assertions.class.getName();
        ClassLoader platform = ClassLoader.getPlatformClassLoader();
        try (URLClassLoader pre = new URLClassLoader(new URL[] {junit}, platform);
             URLClassLoader first = new URLClassLoader(new URL[] {junit}, platform);
             URLClassLoader second = new URLClassLoader(new URL[] {junit}, platform);
             URLClassLoader own = new URLClassLoader(new URL[] {CLASSES}, platform)) {
            // pre is given to the constructor as the pre-loader and then added as a delegate; the
            // test expects it never to be asked as a delegate, so the class is not found.
            Connector.Loader loader = new Connector().new Loader(new URL[0], platform, pre);
            loader.addClassLoader(pre);
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass(name));

            loader.addClassLoader(first);
            loader.addClassLoader(second);
            // first and second can both supply the class; first was added first, so it answers.
            assertSame(first, loader.loadClass(name).getClassLoader());
            loader.addClassLoader(second, true);
            // Adding second again with true makes it answer ahead of first.
            assertSame(second, loader.loadClass(name).getClassLoader());

            loader.addClassLoader(own, true);
            // own can supply SUTWrapper, yet the test expects the Connector's own classes never to
            // be taken from a delegate, even one added with true.
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass(SUT_WRAPPER));
        }
    }

    @Test
    void closingAResourceStreamFromAJarClosesTheJarOpenedForIt() throws Exception {
        // /proc/self/fd lists the process's open descriptors as symbolic links; it exists on Linux
        // only, so elsewhere the test is skipped.
        Path fds = Path.of("/proc/self/fd");
        assumeTrue(Files.isDirectory(fds), "needs /proc/self/fd");
        Path jar = tmp.resolve("res.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("de/selsaren/demo.txt"));
            out.write("demo".getBytes(UTF_8));
        }
        Connector.Loader loader =
            new Connector().new Loader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader(), null);
        try (InputStream in = loader.getResourceAsStream("de/selsaren/demo.txt")) {
            assertEquals("demo", new String(in.readAllBytes(), UTF_8));
        }
        loader.close();

        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> links = Files.newDirectoryStream(fds)) {
            for (Path link : links) {
                try {
                    // A link whose target is the jar means the jar is still open after the stream
                    // and the loader were closed.
                    if (Files.readSymbolicLink(link).equals(jar))
                        open.add(link);
                } catch (IOException gone) {
                    // a descriptor closed while the directory is read
                }
            }
        }
        assertEquals(List.of(), open);
    }

    /**
     * A home laid out as the Connector expects: log/, qftest-1.0/qflib/qftest.jar holding SUTWrapper, and
     * qfconnect.properties with the server's port and a qflib.* value to expand.
     */
    private Path home(int port) throws Exception {
        Path home = tmp.resolve("home");
        Path qflib = Files.createDirectories(home.resolve("qftest-1.0/qflib"));
        Files.createDirectories(home.resolve("log"));
        Path classes = Path.of(CLASSES.toURI());
        // Only the direct entries of the SUTWrapper package directory are copied, which includes
        // SUTWrapper's nested class files and excludes every other package.
        Path sut = classes.resolve("de/selsaren/apps/qftest/client/start");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(qflib.resolve("qftest.jar")));
             DirectoryStream<Path> files = Files.newDirectoryStream(sut)) {
            for (Path file : files) {
                // Paths relative to the classes root become the entry names, so qftest.jar has the
                // same package layout as target/classes.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                Files.copy(file, jar);
            }
        }
        // The port tells SUTWrapper where to register, and the qflib.demo.dir value holds every
        // placeholder that the expansion test checks.
        Files.writeString(home.resolve("qfconnect.properties"),
            "qftest.connector.port=" + port + "\nqflib.demo.dir={basedir}|{rootdir}|{logdir}|{id}|{x}\n");
        return home;
    }

    /** Runs a fresh copy of the Connector (it sets up its paths once per JVM) on this env file and returns its log. */
    private String connect(List<String> env) throws Exception {
        Path envFile = tmp.resolve("qftest.env");
        Path log = tmp.resolve("qfconnect.log");
        List<String> lines = new ArrayList<>(env);
        // The log goes to tmp, where the lines below read it back as qfconnect.log.
        lines.add("QFTEST_LOGDIR=" + tmp);
        Files.write(envFile, lines);
        // Deleting the previous log keeps an earlier run's "all done" from being read; if no new
        // log is written, readString fails with an IOException.
        Files.deleteIfExists(log);
        System.setProperty("qftest.envfile", envFile.toString());
        // With the platform loader as parent the Connector class is defined again, so its
        // once-per-JVM setup runs anew; its constructor does the whole run.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {CLASSES}, ClassLoader.getPlatformClassLoader())) {
            fresh.loadClass(Connector.class.getName()).getConstructor().newInstance();
        }
        return Files.readString(log);
    }

    /** One value through a fresh copy of Connector.Environment after its init(). */
    private static String env(String name) throws Exception {
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {CLASSES}, ClassLoader.getPlatformClassLoader())) {
            Class<?> environment = fresh.loadClass(Connector.Environment.class.getName());
            // init() must come before getEnv, since init reads the env files that getEnv answers
            // from.
            environment.getMethod("init").invoke(null);
            return (String) environment.getMethod("getEnv", String.class).invoke(null, name);
        }
    }
}
