package de.selsaren.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the qfpp task in Ant, from a build.xml with a taskdef and a nested fileset of .jpp files.
 */
class QfppTest {

    /**
     * A fresh directory per test; runAnt writes build.xml here and the sources live under its src
     * folder.
     */
    @TempDir
    Path dir;

    @Test
    void preprocessesTheFilesetBesideTheBuildFile() throws IOException {
        // Traced with DEMO defined and JDK 11: demo and jdk11 are kept, the nested "#ifndef DEMO"
        // drops notDemo, the outer #else drops noDemo and "#if false" drops never. The "// DEMO"
        // after #endif must be tolerated.
        write("src/pkg/Main.jpp",
              "package pkg;",
              "class Main {",
              "#ifdef DEMO",
              "  int demo;",
              "  #if JDK == 11",
              "  int jdk11;",
              "  #else",
              "  int jdk12;",
              "  #endif",
              "#ifndef DEMO",
              "  int notDemo;",
              "#endif",
              "#else",
              "  int noDemo;",
              "#endif // DEMO",
              "#if false",
              "  int never;",
              "#endif",
              "}");

        // The fileset's directory is not the working directory, so this also finds the files there.
        String log = runAnt("optflag=\"DEMO\" jdk=\"11\" filetype=\"unix\" verbose=\"true\"");

        // Files are counted from 1 and shown relative to the fileset directory, with .jpp mapped
        // to .java.
        assertTrue(log.contains("1. pkg/Main.jpp > pkg/Main.java"), log);
        // filetype unix gives "\n" line ends, and directive lines are dropped entirely rather than
        // left blank.
        assertEquals("package pkg;\nclass Main {\n  int demo;\n  int jdk11;\n}\n", read("src/pkg/Main.java"), log);
    }

    @Test
    void failsTheBuildOnBadlyFormedConditionAndElseWithoutIf() throws IOException {
        // A single "=" in a condition is not accepted; the message below names the line, 2, in
        // brackets.
        write("src/Bad.jpp", "class Bad {", "#if JDK = 11", "#endif", "}");
        BuildException bad = assertThrows(BuildException.class, () -> runAnt("jdk=\"11\""));
        assertTrue(bad.getMessage().contains("[2]} badly formed condition: #if JDK = 11"), bad.getMessage());

        // Bad.jpp is removed so that the second run fails only because of Else.jpp.
        Files.delete(dir.resolve("src/Bad.jpp"));
        write("src/Else.jpp", "class Else {", "#else", "}");
        BuildException orphan = assertThrows(BuildException.class, () -> runAnt("jdk=\"11\""));
        assertTrue(orphan.getMessage().contains("[2]} #else without #if: #else"), orphan.getMessage());
    }

    @Test
    void aLaterTaskHasNoneOfTheFlagsAndConditionsOfAnEarlierOne() throws IOException {
        // The first run defines the flag EARLIER and the condition stage:early, and the second run
        // gives neither.
        write("src/Later.jpp", "class Later {", "#ifdef EARLIER", "  int flag;", "#endif",
              "#if stage == early", "  int condition;", "#endif", "}");
        runAnt("optflag=\"EARLIER\" optcondition=\"stage:early\" filetype=\"unix\"");

        // Both runs happen in this JVM, so anything the task kept from the first run would make
        // flag or condition appear in the output.
        String log = runAnt("filetype=\"unix\"");

        assertEquals("class Later {\n}\n", read("src/Later.java"), log);
    }

    @Test
    void copiesHashLinesThatAreNoDirective() throws IOException {
        // "#region" is not a directive, so it must be copied through both at top level and inside
        // an active #ifdef.
        write("src/Top.jpp", "class Top {", "#region demo", "  int x;", "}");
        write("src/Nested.jpp", "class Nested {", "#ifdef REGION", "  int before;", "#region demo",
              "  int after;", "#endif", "}");

        String log = runAnt("optflag=\"REGION\" filetype=\"unix\"");

        assertEquals("class Top {\n#region demo\n  int x;\n}\n", read("src/Top.java"), log);
        assertEquals("class Nested {\n  int before;\n#region demo\n  int after;\n}\n", read("src/Nested.java"), log);
    }

    @Test
    void takesOnlyTheFirstMatchingBranch() throws IOException {
        // Covers the four spellings "#elifdef", "#else if", "#else ifdef" and "#elif". Each of
        // these branches here would be true on its own, so only the order decides which branch is
        // kept.
        write("src/Elif.jpp",
              "class Elif {",
              "#ifdef JUNIT",
              "  int junit;",
              "#elifdef ELIF",
              "  int elifdef;",
              "#else",
              "  int none;",
              "#endif",
              "#if JDK == 11",
              "  int jdk11;",
              "#else if region == eu",
              "  int elseIf;",
              "#endif",
              "#ifdef NOPE",
              "  int nope;",
              "#else ifdef ELIF",
              "  int elseIfdef;",
              "#elif region == eu",
              "  int elif;",
              "#endif",
              "}");

        // junit="true" defines JUNIT, so the first group keeps junit even though ELIF is also
        // defined. JDK 11 wins over region eu. NOPE is undefined, so "#else ifdef ELIF" is taken
        // and the later "#elif" is skipped.
        String log = runAnt("optflag=\"ELIF\" junit=\"true\" jdk=\"11\" optcondition=\"region:eu\" filetype=\"unix\"");

        assertEquals("class Elif {\n  int junit;\n  int jdk11;\n  int elseIfdef;\n}\n", read("src/Elif.java"), log);
    }

    private void write(String name, String... lines) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        // Lines are joined with "\n" and the file ends with a newline, matching the unix output
        // the tests compare against.
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name), UTF_8);
    }

    /** Runs a build.xml in the temp dir as Ant's launcher does, and returns its log. */
    private String runAnt(String attributes) throws IOException {
        Path build = dir.resolve("build.xml");
        // The attributes are pasted into the XML as they are, so callers must quote their values.
        // Every call rewrites build.xml, and basedir "." makes the fileset's "src" resolve next to
        // it.
        Files.writeString(build, "<project default=\"pp\" basedir=\".\">"
            + "<taskdef name=\"qfpp\" classname=\"de.selsaren.lib.qfpp\"/>"
            + "<target name=\"pp\"><qfpp " + attributes + ">"
            + "<fileset dir=\"src\" includes=\"**/*.jpp\"/></qfpp></target></project>");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        // At MSG_INFO the log includes the task's info output, such as the numbered file list
        // checked for verbose runs.
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(log, true, UTF_8));
        // Output and error messages go into the same buffer, so the returned log holds both in
        // order.
        logger.setErrorPrintStream(new PrintStream(log, true, UTF_8));
        Project project = new Project();
        project.addBuildListener(logger);

        PrintStream out = System.out;
        PrintStream err = System.err;
        // DemuxOutputStream hands anything printed to System.out or System.err over to the
        // project's logging, so it reaches the captured log as well.
        System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
        System.setErr(new PrintStream(new DemuxOutputStream(project, true), true));
        try {
            // init sets up Ant's built-in tasks and properties and must come before the build file
            // is configured.
            project.init();
            project.setBasedir(dir.toString()); // else surefire's "basedir" system property wins
            // Parses build.xml into the project, including the taskdef that loads the qfpp class.
            ProjectHelper.configureProject(project, build.toFile());
            project.executeTarget(project.getDefaultTarget());
        } finally {
            // Restored in finally, so a BuildException thrown by a failing build reaches
            // assertThrows without leaving the global streams pointing at a finished project.
            System.setOut(out);
            System.setErr(err);
        }
        return log.toString(UTF_8);
    }
}
