/*
 * Runs the Transform command line in a child JVM that uses this JVM's java executable and class
 * path, with a per-test temporary directory as its working directory. Each test writes its input
 * XML and stylesheets into that directory with file and then calls transform, which waits for the
 * process and returns its exit code. After each call, transform stores the child's standard error
 * in the err field, which the tests search and use as the assertion message. Standard output goes
 * to stdout.txt, and "-out" files land in the same directory.
 */
package de.selsaren.lib.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Transform command line in its own JVM, as its users do, and checks exit codes and
 * output.
 */
class TransformTest {

	/**
	 * Two items with distinct ids a and b; checkIdsWithOneStylesheetFails uses its own copy with a
	 * duplicate id instead.
	 */
	private static final String LIST = "<list><item id='a'>Ann</item><item id='b'>Bob</item></list>";
	/**
	 * Wraps each item in a line element carrying the item's id, with the text "<greeting>, <item
	 * text>"; greeting defaults to Hello, so LIST alone gives "Hello, Ann" and "Hello, Bob".
	 */
	private static final String GREET = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:param name='greeting' select=\"'Hello'\"/>"
			+ "<xsl:template match='/list'><out><xsl:for-each select='item'><line id='{@id}'>"
			+ "<xsl:value-of select=\"concat($greeting, ', ', .)\"/></line></xsl:for-each></out></xsl:template>"
			+ "</xsl:stylesheet>";
	/**
	 * Prints each line element's text followed by ";" as plain text, so it only gives useful
	 * output when run after GREET.
	 */
	private static final String TEXT = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output method='text'/>"
			+ "<xsl:template match='line'><xsl:value-of select='.'/>;</xsl:template></xsl:stylesheet>";

	/**
	 * JUnit gives each test a fresh directory, so files of one test never leak into another.
	 */
	@TempDir
	Path dir;
	/**
	 * Overwritten by every transform call, so it holds only the last run's standard error.
	 */
	String err;

	private Path file(String name, String content) throws Exception {
		// Files.writeString writes UTF-8 and replaces any existing file of that name.
		return Files.writeString(dir.resolve(name), content);
	}

	private int transform(String... args) throws Exception {
		// Using java.home and java.class.path lets the child find Transform and the classes the
		// stylesheets call, without a separate install.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Transform.class.getName()));
		cmd.addAll(List.of(args));
		File errFile = dir.resolve("err.txt").toFile();
		// Because of directory(dir), the relative paths in the arguments resolve inside the temp
		// dir. Redirecting to files rather than pipes means the child cannot block on a full pipe
		// while this thread waits in waitFor.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(errFile)
				.redirectOutput(dir.resolve("stdout.txt").toFile()).start();
		int rc = p.waitFor();
		err = Files.readString(errFile.toPath());
		// On Unix-like systems the OS keeps only the low eight bits of an exit status, so -1
		// arrives as 255. The byte cast maps 255 back to -1 and 254 to -2, and leaves 0 and 1
		// unchanged.
		return (byte) rc;
	}

	@Test
	void chainsStylesheetsInOrderWithParameter() throws Exception {
		file("in.xml", LIST);
		file("a.xsl", GREET);
		file("b.xsl", TEXT);
		// The stylesheets are applied in the order given. GREET with greeting=Hi gives lines "Hi,
		// Ann" and "Hi, Bob", and TEXT then turns them into "Hi, Ann;Hi, Bob;".
		assertEquals(0, transform("-stylesheet", "a.xsl", "-stylesheet", "b.xsl", "-in", "in.xml", "-out", "out.txt",
				"-param", "greeting=Hi"), err);
		assertEquals("Hi, Ann;Hi, Bob;", Files.readString(dir.resolve("out.txt")));
	}

	@Test
	void stylesheetCallsXsltUtilities() throws Exception {
		file("in.xml", LIST);
		// 1025 bytes is one byte over the 1024 passed to fileSize below, for which the expected
		// result is 2.
		file("big.bin", "x".repeat(1025));
		file("u.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
				+ " xmlns:u='xalan://de.selsaren.lib.xml.XSLTUtilities'><xsl:output method='text'/>"
				+ "<xsl:variable name='u' select='u:new()'/><xsl:template match='/'>"
				+ "<xsl:value-of select=\"u:fileSize($u, 'big.bin', 1024)\"/>|"
				+ "<xsl:value-of select=\"u:pushSplitFile($u, 'part')\"/>|<xsl:value-of select=\"u:addId($u, 'x')\"/>|"
				+ "<xsl:value-of select=\"u:getSplitId($u, '#x')\"/>|<xsl:value-of select='u:popSplitFile($u)'/>|"
				+ "<xsl:value-of select=\"u:getSplitId($u, '#x')\"/>|<xsl:value-of select=\"u:getSplitId($u, '#y')\"/>|"
				+ "<xsl:value-of select=\"u:nextIndex($u, 'apple', false())\"/>|<xsl:value-of select=\"u:nextIndex($u, 'avocado', false())\"/>|"
				+ "<xsl:value-of select=\"u:nextIndex($u, 'banana', false())\"/>|"
				+ "<xsl:value-of select=\"u:parsetime($u, '03.02.2024', 'dd.MM.yyyy', 'de', 'MMMM d', 'en')\"/>"
				+ "</xsl:template></xsl:stylesheet>");
		assertEquals(0, transform("-stylesheet", "u.xsl", "-in", "in.xml", "-out", "out.txt"), err);
		// Read left to right: the split id of x is "#x" while part is pushed, "part.html#x" after
		// the pop, and the never-added y stays "#y". The German-style date 03.02.2024 comes out as
		// "February 3".
		assertEquals("2|part.html|x|#x|part.html|part.html#x|#y|true|true|sep|February 3",
				Files.readString(dir.resolve("out.txt")));
	}

	@Test
	void warningsGoToStandardErrorWhenTheResultGoesToStandardOutput() throws Exception {
		file("in.xml", LIST);
		file("warn.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'><xsl:message>careful</xsl:message>ok</xsl:template>"
				+ "</xsl:stylesheet>");
		// Without "-out" the result goes to standard output, and the xsl:message text must not be
		// mixed into it.
		assertEquals(0, transform("-stylesheet", "warn.xsl", "-in", "in.xml"), err);
		assertEquals("ok", Files.readString(dir.resolve("stdout.txt")));
		assertTrue(err.contains("careful"), err);
	}

	@Test
	void commandLineProblemsExitWithMinusOne() throws Exception {
		file("in.xml", LIST);
		file("a.xsl", GREET);
		assertEquals(-1, transform("-in", "in.xml"));
		assertTrue(err.contains("Missing XSLT stylesheet parameter -stylesheet"), err);
		// A param argument with an empty name before "=" is rejected before any transformation.
		assertEquals(-1, transform("-stylesheet", "a.xsl", "-in", "in.xml", "-param", "=x"));
		assertTrue(err.contains("Bad argument to -param: =x"), err);
		assertEquals(-1, transform("-stylesheet", "a.xsl", "-in", "in.xml", "-param1", "x"));
		assertTrue(err.contains("Bad argument to -param1: x"), err);
		// These two only check the exit code: an unknown option, and "-stylesheet" with no value
		// after it.
		assertEquals(-1, transform("-stylesheet", "a.xsl", "-unknown"));
		assertEquals(-1, transform("-stylesheet"));
	}

	@Test
	void transformationExceptionExitsWithMinusTwo() throws Exception {
		file("a.xsl", GREET);
		// The stylesheet exists but the input file does not, which is expected to fail with -2
		// rather than as a command line problem.
		assertEquals(-2, transform("-stylesheet", "a.xsl", "-in", "missing.xml"));
		assertTrue(err.contains("  -> "), err);
	}

	@Test
	void checkIdsWithOneStylesheetFails() throws Exception {
		file("dup.xml", "<list><item id='a'>Ann</item><item id='a'>Bob</item></list>");
		file("a.xsl", GREET);
		// With "=fail" the duplicate id makes the exit code 1; the plain "-checkIds" below reports
		// the same duplicate but still exits 0.
		assertEquals(1, transform("-stylesheet", "a.xsl", "-in", "dup.xml", "-out", "out.xml", "-checkIds=fail"));
		assertTrue(err.contains("ERROR: id=\"a\" used multiple times. Seen in: item element, now in item element."), err);
		assertEquals(0, transform("-stylesheet", "a.xsl", "-in", "dup.xml", "-out", "out.xml", "-checkIds"));
		assertTrue(err.contains("used multiple times"), err);
	}

	@Test
	void checkEntitiesReportsUnresolvedEntity() throws Exception {
		file("empty.dtd", "");
		// The DTD is empty, so the entity foo is declared nowhere.
		file("ent.xml", "<!DOCTYPE list SYSTEM 'empty.dtd'>\n<list><item id='a'>x&foo;y</item></list>");
		file("a.xsl", GREET);
		assertEquals(1, transform("-stylesheet", "a.xsl", "-in", "ent.xml", "-out", "out.xml", "-checkEntities=fail"));
		assertTrue(err.contains("ERROR: Entity &foo; could not be resolved"), err);
		// Without "-checkEntities" the same input passes, and the check below requires that
		// nothing at all was written to standard error.
		assertEquals(0, transform("-stylesheet", "a.xsl", "-in", "ent.xml", "-out", "out.xml"));
		assertEquals("", err);
	}
}
