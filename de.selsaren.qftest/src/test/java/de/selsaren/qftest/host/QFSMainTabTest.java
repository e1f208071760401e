/*
 * Runs Eclipse once for the whole class, with the application arguments "check", a good executable
 * path and an old one, and keeps the returned map. Each test then compares entries of that map. If
 * the setup fails, every test in the class fails with it.
 */
package de.selsaren.qftest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's Main tab in Eclipse: one host run ({@link Launch}, {@link Driver}) whose
 * observations the tests check. The executable is the stand-in stubs/qftest-4.1.2/bin/qftest.
 */
class QFSMainTabTest
   {
   /**
    * Canonical path of the executable, resolved against the working directory, which must be the
    * module directory.
    */
   private static File good;
   /**
    * Observations of the driver, keyed by name, as Launch.run returned them.
    */
   private static Map<?, ?> seen;

   /** The tab's texts name the test tool: TOOL in an expected text stands for that name. */
   private static void assertSeen(String expected, String key)
      {
      // String.valueOf turns a missing key into "null". expected must contain "TOOL"; otherwise at
      // is -1 and substring throws. The length check needs a tool name of at least one character:
      // for "a TOOL b" (length 8), "a X b" (length 5 > 4) passes, but "a  b" (length 4) fails.
      String actual = String.valueOf(seen.get(key));
      int at = expected.indexOf("TOOL");
      assertTrue(actual.startsWith(expected.substring(0, at)) && actual.endsWith(expected.substring(at + 4))
                 && actual.length() > expected.length() - 4, actual);
      }

   @BeforeAll
   static void runEclipse() throws Exception
      {
      good = new File("../stubs/qftest-4.1.2/bin/qftest").getCanonicalFile();
      // A copy of the good executable whose path names 4.0.9. The "old" observation is expected to
      // be the version error.
      File old = new File("target/qftest-4.0.9/bin/qftest").getAbsoluteFile();
      old.getParentFile().mkdirs();
      // REPLACE_EXISTING lets a repeated build copy over the previous run's file.
      Files.copy(good.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
      seen = (Map<?, ?>)Launch.run("check", good.getPath(), old.getPath());
      // A "failure" entry stops every test here, before any comparison.
      assertEquals(null, seen.get("failure"));
      }

   @Test
   void tabStoresAValidatedConfigurationThatLaunches()
      {
      assertEquals("de.selsaren.qftest.launch.QFSMainTab Main", seen.get("tab"));
      assertEquals("valid=true error=null message=null", seen.get("applied"));
      assertSeen("{editedByExternalToolsMainTab=false, org.eclipse.ui.externaltools.ATTR_LOCATION=" + good
                 + ", qfs_startup_nodes=[], qfs_used_launch_config=TOOL only}", "attributes");
      assertEquals("valid=true error=null message=null", seen.get("reloaded"));
      assertEquals("0 " + good, seen.get("launched"));
      }

   @Test
   void emptyLocationIsAHintForANewConfigurationAndAnErrorLater()
      {
      assertSeen("valid=false error=null message=Please specify the location of the TOOL executable", "new");
      assertSeen("valid=false error=TOOL executable location cannot be empty message=null", "empty");
      }

   @Test
   void missingExecutableIsAnError()
      {
      assertSeen("valid=false error=TOOL executable location does not exist message=null", "missing");
      }

   @Test
   void versionBelow410IsAnError()
      {
      assertSeen("valid=false error=TOOL version has to be newer or equal 4.1.0! message=null", "old");
      }

   @Test
   void startupNodesKeepTheirValuesAcrossLoadAndApply()
      {
      // Startup nodes whose value holds '=' or is empty are expected back unchanged.
      assertEquals("[x=y, suite.qft=a=b, plain=]", seen.get("nodes"));
      }
   }
