/*
 * Tests the util classes that callers use directly: Reflector's calls and field access including
 * private and inherited members, sorted storing in SortedProperties, and DynamicClassLoader
 * reloading a jar after it changes. The last test covers the command line rules of ArgsParser and
 * LogSetup. The class loader test compiles a small class at run time, packs it into a jar, and
 * points java.class.path at that jar. It restores java.class.path in a finally block, because the
 * property is shared by the whole process.
 */
package de.selsaren.lib.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.log.QFLogger;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The util jobs that callers use directly, and the command line rules of ArgsParser and LogSetup
 * that Transform rests on.
 */
class UtilTest {

	/**
	 * Holds a private field that Sub inherits, so reading "secret" on a Sub has to search the
	 * superclass.
	 */
	static class Base {
		private String secret = "base";
	}

	static class Sub extends Base {
		private String greet(String name, int times) {
			return name.repeat(times);
		}
	}

	/**
	 * Has only a constructor with a String parameter, so it cannot be created without arguments.
	 */
	static class Named extends Base {
		Named(String name) {
		}
	}

	@Test
	void reflectorCallsAndFieldAccess() throws Exception {
		Sub sub = new Sub();
		// The trailing true allows access to the private method. Without it, the same call throws
		// NoSuchMethodException.
		assertEquals("abab", Reflector.call(sub, "greet", new Class<?>[] { String.class, int.class }, new Object[] { "ab", 2 }, true));
		assertThrows(NoSuchMethodException.class, () -> Reflector.call(sub, "greet", new Class<?>[] { String.class, int.class }, new Object[] { "ab", 2 }));
		assertEquals("base", Reflector.get(sub, "secret", true));
		Reflector.set(sub, "secret", "changed", true);
		assertEquals("changed", Reflector.safeGet(sub, "secret", true));
		// safeGet gives null for a field that does not exist instead of throwing.
		assertNull(Reflector.safeGet(sub, "missing", true));
		assertEquals(3, Reflector.call("abc", "length"));
		// The parameter type and the argument choose String(String).
		assertEquals("x", Reflector.createInstance(String.class, String.class, "x"));
		// no constructor without parameters: none of the superclass's instead
		assertThrows(NoSuchMethodException.class, () -> Reflector.createInstance(Named.class, true));
		// a read into the JDK, as Transform makes it, works with the packages opened as the README says
		Throwable cause = new Exception("inner");
		// Reads Throwable's private field "cause" through the inherited lookup.
		assertSame(cause, Reflector.get(new Exception(cause), "cause", true));
	}

	@Test
	void sortedPropertiesStoreSorted() throws Exception {
		SortedProperties props = new SortedProperties();
		// Mixed case: "Bravo" has to come between "alpha" and "charlie", so the order ignores
		// case.
		for (String key : List.of("zeta", "Bravo", "yankee", "mike", "alpha", "charlie")) {
			props.setProperty(key, "v");
		}
		StringWriter out = new StringWriter();
		props.store(out, null);
		// Removes the comment header lines and the "=v" values, which leaves only the keys in
		// their stored order.
		String stored = out.toString().replaceAll("(?m)^#.*\\R", "").replace("=v", "").trim();
		assertEquals(List.of("alpha", "Bravo", "charlie", "mike", "yankee", "zeta"), Arrays.asList(stored.split("\\R")));
	}

	@Test
	void dynamicClassLoaderReloadsChangedJar(@TempDir Path dir) throws Exception {
		File jar = dynJar(dir, "");
		String classPath = System.getProperty("java.class.path");
		try {
			// initClasspath reads java.class.path, so it has to run after the property is set.
			System.setProperty("java.class.path", jar.toString());
			DynamicClassLoader.initClasspath();
			// Stamps the jar ahead of the clock. The later, larger stamp after the rewrite then
			// always differs from this one, so loadDynamicClass sees the change.
			jar.setLastModified(System.currentTimeMillis() + 60_000);
			Class<?> first = DynamicClassLoader.loadDynamicClass("dyn.Dyn");
			assertTrue(first.getClassLoader() instanceof DynamicClassLoader);
			// An unchanged jar gives the same Class object again.
			assertSame(first, DynamicClassLoader.loadDynamicClass("dyn.Dyn"));
			// the jar rewritten with a changed class: the reload reads the archive as it is now
			dynJar(dir, "public void two() {}");
			jar.setLastModified(System.currentTimeMillis() + 120_000);
			Class<?> reloaded = DynamicClassLoader.loadDynamicClass("dyn.Dyn");
			assertNotSame(first, reloaded);
			assertEquals("dyn.Dyn", reloaded.getName());
			// Throws NoSuchMethodException if the class were still the one loaded before the
			// rewrite.
			reloaded.getMethod("two");
			// the archive opened again for the reload is closed with the stream read from it
			if (Files.isDirectory(Path.of("/proc/self/fd")))
				assertEquals(1, openHandles(jar));
		} finally {
			// Restores the class path and reads it again even when an assertion fails, so later
			// tests are not affected.
			System.setProperty("java.class.path", classPath);
			DynamicClassLoader.initClasspath();
		}
		// With a null parent, the loader can find dyn.Dyn only through the jar that is added to
		// it.
		URLClassLoader loader = new URLClassLoader(new URL[0], null);
		assertSame(loader, DynamicClassLoader.loadJarIntoClassLoader(loader, jar.toString()));
		assertEquals("dyn.Dyn", loader.loadClass("dyn.Dyn").getName());
	}

	/** How many descriptors of this process are open on the file. */
	static long openHandles(File file) throws IOException {
		// Counts the entries in /proc/self/fd whose link points to the file; this only works where
		// that folder exists, which is why the caller checks for it.
		long open = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// readSymbolicLink can throw for a descriptor that closed after the folder was
					// listed.
					if (Files.readSymbolicLink(fd).equals(file.toPath()))
						open++;
				} catch (IOException gone) {
					// a descriptor closed while the directory is read
				}
			}
		}
		return open;
	}

	/** Writes dir/dyn.jar holding dyn.Dyn with the given members. */
	static File dynJar(Path dir, String members) throws Exception {
		// a platform interface outside the system prefixes (org.w3c.dom) comes from the system loader
		Path src = Files.writeString(dir.resolve("Dyn.java"), "package dyn; public class Dyn implements org.w3c.dom.events.EventListener {"
				+ " public void handleEvent(org.w3c.dom.events.Event e) {} " + members + " }");
		// Needs a JDK, because getSystemJavaCompiler finds no compiler on a plain runtime; a
		// result of 0 means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		File jar = dir.resolve("dyn.jar").toFile();
		// The jar holds only the class file, under the path that matches its package.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
			out.putNextEntry(new JarEntry("dyn/Dyn.class"));
			out.write(Files.readAllBytes(dir.resolve("dyn/Dyn.class")));
		}
		return jar;
	}

	@Test
	void commandLineAndLogLevel() {
		// The prefix sets each option's rule. "+in" needs exactly one value, "=check" takes a
		// value only if one follows, "m+param" may repeat and accepts "-param=value", and "flag"
		// takes no value and reads as "".
		ArgsParser p = new ArgsParser(new String[] { "+in", "=check", "m+param", "flag" });
		// Adds the logging options such as -loglevel to the same parser.
		LogSetup.instance().addOptions(p);
		p.parse(new String[] { "-check", "fail", "-param", "a=1", "-param=b=2", "-flag", "-loglevel", "2" });
		assertEquals("fail", p.getString("check", null));
		assertArrayEquals(new String[] { "a=1", "b=2" }, p.getStrings("param", null));
		assertEquals("", p.getString("flag", null));
		assertNull(p.getString("in", null));
		QFLogger logger = new QFLogger("test");
		LogSetup.instance().setupLogging("test", p);
		// setupLogging sets the level of a logger that already exists, so this logger shows 2.
		assertEquals(2, logger.level);
		// "+in" allows only one value, so giving it twice throws, and so does leaving out its
		// value.
		assertThrows(IllegalArgumentException.class, () -> new ArgsParser(new String[] { "+in" }).parse(new String[] { "-in", "a", "-in", "b" }));
		assertThrows(IllegalArgumentException.class, () -> new ArgsParser(new String[] { "+in" }).parse(new String[] { "-in" }));
		ArgsParser q = new ArgsParser(new String[] { "=check", "+in" });
		// "-in" follows "-check" at once, so "check" gets no value and reads as "".
		q.parse(new String[] { "-check", "-in", "x" });
		assertEquals("", q.getString("check", null));
		assertEquals("x", q.getString("in", null));
	}
}
