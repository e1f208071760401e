/*
 * Starts an Equinox framework in this JVM, runs one application in it and returns that
 * application's result. run first empties target/host, then sorts the jars in target/eclipse by
 * their manifests into bundles and plain jars. joinIntoBundle copies the plain jars into
 * host/batik under a generated manifest. The list of bundles and the framework properties must be
 * set before EclipseStarter.startup, and EclipseStarter.run must be called between startup and
 * shutdown.
 */
package de.selsaren.qftest.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Eclipse with the plug-in de.selsaren.qftest: the Equinox framework with the bundles that
 * the build copied to target/eclipse, the plug-in (target/classes) and the test classes as the
 * bundle of the application {@link Driver}, which starts the workbench. Jars that are no bundles
 * (Batik's CSS parser and what it uses) are joined into one bundle org.apache.batik.css.
 * <p>
 * {@code java -cp target/test-classes:target/eclipse/org.eclipse.osgi-3.24.0.jar
 * de.selsaren.qftest.host.Launch show LOCATION} opens the Run Configurations dialog; the tests call
 * {@link #run} with "check".
 */
public class Launch
   {
   private static final List<String> STARTED = List.of("org.apache.felix.scr", "org.eclipse.equinox.common",
                                                       "org.eclipse.equinox.event", "org.eclipse.core.runtime",
                                                       "org.eclipse.equinox.app");

   public static void main(String[] args) throws Exception
      {
      // System.exit ends the JVM even if threads left by the framework or the workbench are still
      // running.
      System.out.println(run(args));
      System.exit(0);
      }

   /**
    * Runs Eclipse until the driver returns, and returns what the driver returned.
    */
   public static Object run(String... driverArgs) throws Exception
      {
      // Launch is loaded from target/test-classes, so the parent of its code source is the build's
      // target directory.
      File target = new File(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
      Path host = new File(target, "host").toPath();
      if(Files.exists(host))
         {
         try(Stream<Path> old = Files.walk(host))
            {
            // Reverse order deletes each entry before its directory, since File.delete cannot
            // remove a directory that is not empty. joinIntoBundle's Files.copy throws if a copied
            // jar is still there.
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
         }
      List<String> bundles = new ArrayList<String>();
      List<File> plainJars = new ArrayList<File>();
      // target/eclipse must exist: listFiles gives null for a missing directory, and the loop
      // would throw.
      for(File jar: new File(target, "eclipse").listFiles())
         {
         String name;
         try(JarFile jarFile = new JarFile(jar))
            {
            Manifest manifest = jarFile.getManifest();
            // A jar with no manifest or no Bundle-SymbolicName is a plain jar.
            name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            }
         if(name == null)
            {
            plainJars.add(jar);
            }
         else if(!name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi"))
            {
            // "reference:file:" installs the jar where it lies. A header such as
            // "org.eclipse.equinox.common;singleton:=true" splits to "org.eclipse.equinox.common",
            // which gets "@start". The framework's own jar is left out above because it runs from
            // the class path.
            bundles.add("reference:file:" + jar.getAbsolutePath() + (STARTED.contains(name.split(";")[0]) ? "@start" : ""));
            }
         }
      // The plug-in and the test classes follow as directory bundles.
      bundles.add("reference:file:" + joinIntoBundle(plainJars, host.resolve("batik").toFile()));
      bundles.add("reference:file:" + new File(target, "classes").getAbsolutePath());
      bundles.add("reference:file:" + new File(target, "test-classes").getAbsolutePath());

      Map<String, String> properties = new HashMap<String, String>();
      properties.put("osgi.bundles", String.join(",", bundles));
      properties.put("osgi.install.area", new File(target, "eclipse").getAbsolutePath());
      // Configuration and workspace lie under host, which was just emptied, and osgi.clean drops
      // cached state, so each run starts fresh.
      properties.put("osgi.configuration.area", host.resolve("configuration").toString());
      properties.put("osgi.instance.area", host.resolve("workspace").toString());
      properties.put("osgi.clean", "true");
      properties.put("eclipse.application", "de.selsaren.qftest.host.driver");
      properties.put("eclipse.consoleLog", "true");
      EclipseStarter.setInitialProperties(properties);
      EclipseStarter.startup(new String[0], null);
      try
         {
         // The arguments reach the application. shutdown sits in finally so that the framework
         // stops even when the application throws.
         return EclipseStarter.run(driverArgs);
         }
      finally
         {
         EclipseStarter.shutdown();
         }
      }

   /**
    * Copies each jar into dir and lists it on Bundle-ClassPath. It exports every package that
    * holds a class, at version 1.19.0, and returns dir's absolute path.
    */
   private static String joinIntoBundle(List<File> jars, File dir) throws IOException
      {
      TreeSet<String> packages = new TreeSet<String>();
      List<String> classPath = new ArrayList<String>();
      Files.createDirectories(new File(dir, "META-INF").toPath());
      for(File jar: jars)
         {
         // Without REPLACE_EXISTING, two jars of the same name make this throw.
         Files.copy(jar.toPath(), new File(dir, jar.getName()).toPath());
         classPath.add(jar.getName());
         try(JarFile jarFile = new JarFile(jar))
            {
            // "org/w3c/css/sac/Parser.class" gives "org.w3c.css.sac;version=1.19.0". Classes in
            // the default package (no '/') and entries under META-INF are skipped, and the TreeSet
            // keeps each package once, sorted.
            jarFile.stream().map(e -> e.getName())
               .filter(n -> n.endsWith(".class") && n.indexOf('/') > 0 && !n.startsWith("META-INF"))
               .forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.') + ";version=1.19.0"));
            }
         }
      Manifest manifest = new Manifest();
      Attributes main = manifest.getMainAttributes();
      main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      main.putValue("Bundle-ManifestVersion", "2");
      main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
      main.putValue("Bundle-Version", "1.19.0");
      main.putValue("Bundle-ClassPath", String.join(",", classPath));
      main.putValue("Export-Package", String.join(",", packages));
      // Lets the joined jars load classes from any package another bundle exports.
      main.putValue("DynamicImport-Package", "*");
      try(OutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF")))
         {
         manifest.write(out);
         }
      return dir.getAbsolutePath();
      }
   }
