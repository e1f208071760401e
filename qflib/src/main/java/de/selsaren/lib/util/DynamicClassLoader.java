/*
 * Loads classes from the JVM class path so that a class whose file changed after this class was
 * initialised can be defined again by a fresh loader instance, and adds JARs to a URLClassLoader
 * at run time. All instances share static state: the class path entries built by initClasspath,
 * the resource cache files, the newest definition of each class in loadedClasses, and classes left
 * to the system loader in systemClasses. loadDynamicClass asks primaryLoader, or a new instance
 * when the recorded file changed, and loadClass chooses between the system class loader and
 * defineClass by comparing file modification times with initTime.
 */
package de.selsaren.lib.util;

import de.selsaren.lib.log.LevelAwareLogBuilder;
import de.selsaren.lib.log.QFLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DynamicClassLoader extends ClassLoader {

    static private final QFLogger logger = new QFLogger("de.selsaren.lib.util.DynamicClassLoader");

    /**
     * Class name to entry for classes whose file was not newer than initTime, so the system class
     * loader's Class is handed out; an entry leaves this table once its file is modified.
     */
    static protected Hashtable systemClasses = new Hashtable();
    /**
     * Class name to the entry of the most recent definition made by any instance; a redefinition
     * by a new instance replaces the entry, which is how loadDynamicClass finds the newest
     * version.
     */
    static protected Hashtable loadedClasses = new Hashtable();
    /**
     * Resource name, slash separated as in "a/b/C.class", to the directory File that held it, the
     * ZipFile containing it, or fileNotFound; loadClass reads it right after getResourceAsStream
     * to learn where a class came from.
     */
    static protected Hashtable files = new Hashtable();

    /**
     * Sentinel compared with equals to remember a failed lookup; a resource added to the class
     * path afterwards stays unfound until initClasspath empties files.
     */
    static protected final File fileNotFound = new File("file not found");

    /**
     * Directory Files and open ZipFiles in search order; the first entry holding a name shadows
     * all later ones.
     */
    static protected Vector classpath;

    /**
     * Class files last modified at or before this moment are left to the system class loader; only
     * files changed later are defined by this loader.
     */
    static protected long initTime = System.currentTimeMillis();

    /**
     * Static initialisers run in textual order before the static block, so this instance is
     * created while classpath is still unset; its constructor only logs.
     */
    static protected DynamicClassLoader primaryLoader = new DynamicClassLoader();

    /**
     * Per instance cache; a loader can define a given class name only once, so a stale entry here
     * is still returned and a newer file needs a new instance.
     */
    protected Hashtable classes= new Hashtable();

    static {
        // Runs after all field initialisers above, so classpath is filled before any static method
        // can be called from outside.
        initClasspath();
    }

    public DynamicClassLoader() {
        super();
        if(logger.level >= 7) logger.lvlBuild(7, "DynamicClassLoader()", 156).log();
    }

    /**
     * Rebuilds classpath and empties the resource cache. Entries of java.class.path that do not
     * exist are dropped, a non-directory entry is opened as a ZipFile, and one that fails to open
     * is logged and skipped. Archives from the extension directories are appended after them.
     */
    public static void initClasspath() {
        if(logger.level >= 7) logger.lvlBuild(7, "initClasspath()", 176).log();
        files = new Hashtable();
        classpath = new Vector();
        String cp = System.getProperty("java.class.path");
        if (cp != null) {
            // Example: with ':' as separator, "classes:lib/a.jar" gives the directory classes
            // first, then the archive lib/a.jar.
            StringTokenizer st = new StringTokenizer(cp,
                    File.pathSeparator);
            File entry;
            while (st.hasMoreTokens()) {
                entry = new File(st.nextToken());
                if (logger.level >= 9) logger.lvlBuild(9, "initClasspath()", 186).add("path", entry).log();
                if(entry.exists()) {
                    if (entry.isDirectory()) {
                            classpath.addElement(entry);
                    } else {
                        try {
                            classpath.addElement(new ZipFile(entry));
                        } catch (ZipException ze) {
                            if (logger.level >= 1) logger.lvlBuild(1, "initClasspath()", 195).add("path", entry).add("ex", ze).log();
                        } catch (IOException ioe) {
                            if (logger.level >= 1) logger.lvlBuild(1, "initClasspath()", 197).add("path", entry).add("ex", ioe).log();
                        }
                    }
                }
            }
        }

        cp = System.getProperty("java.ext.dirs");
        // When the property is not set, only java.class.path entries are searched.
        if(cp == null) return;
        StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
        // Chooses which names in each extension directory are opened as archives; the .jar and
        // .zip suffixes are given here.
        ExtensionFileFilter filter = new ExtensionFileFilter("", new String[] {".jar", ".zip"}, false, true);
        while (st.hasMoreTokens()) {
            File f = new File(st.nextToken());
            if(f.isDirectory()) {
                // This local array shadows the static field files inside the loop.
                String[] files = f.list(filter);
                for(int i = 0; i < files.length; i++)
                    try {
                        classpath.addElement(new ZipFile(new File(f, files[i])));
                    } catch (ZipException e) {
                        if (logger.level >= 1) logger.lvlBuild(1, "initClasspath()", 221).add("ex", e).log();
                    } catch (IOException e) {
                        if (logger.level >= 1) logger.lvlBuild(1, "initClasspath()", 223).add("ex", e).log();
                    }
            }
        }
    }

    /**
     * Example: after "com.acme.Plugin" was defined from a file, a later call whose file now shows
     * a newer modification time than the entry's timestamp defines it again in a new instance;
     * otherwise the Class already defined is returned.
     */
    public static Class loadDynamicClass(String name) throws ClassNotFoundException {
        if(logger.level >= 7) logger.lvlBuild(7, "loadDynamicClass(String)", 243).addDetail("name", name).log();
        ClassEntry ce = (ClassEntry) loadedClasses.get(name);
        if (ce!=null) {
            if(logger.level >= 9) logger.lvlBuild(9, "loadDynamicClass(String)", 249).add("Loaded classes cache hit").log();
            if (ce.file.lastModified() > ce.timestamp) {
                if(logger.level >= 9) logger.lvlBuild(9, "loadDynamicClass(String)", 253).add("Class file is new").log();
                // The new loader's loadClass puts its entry into loadedClasses, so following calls
                // get this version; instances created from the old Class keep the old type.
                return (new DynamicClassLoader()).loadClass(name);
            }
            return ce.clazz;
        }
        // No dynamic definition known yet; primaryLoader may still answer with the system class
        // loader's class.
        return primaryLoader.loadClass(name);
    }

    /**
     * Turns a file path into a file URL; every failure, including a missing file, is logged and
     * the loader comes back unchanged, so the caller sees no exception.
     */
    public static URLClassLoader loadJarIntoClassLoader(URLClassLoader urlClassLoader, String jarURL) {
        if(logger.level >= 7) logger.lvlBuild(7, "loadJarIntoClassLoader(URLClassLoader,String)", 278).addDetail("urlClassLoader", urlClassLoader).addDetail("jarURL", jarURL).log();
        if(Misc.emptyOrNull(jarURL)) return urlClassLoader;
        try {
            return loadJarIntoClassLoader(urlClassLoader, new File(jarURL).toURI().toURL());
        } catch (Throwable t) {
            if (logger.level >= 1) logger.lvlBuild(1, "loadJarIntoClassLoader(URLClassLoader,String)", 286).add("ex", t).log();
        }
        return urlClassLoader;
    }

    /**
     * The URL must name a local file: new File(URI) rejects other schemes with
     * IllegalArgumentException, which is not caught here.
     */
    public static URLClassLoader loadJarIntoClassLoader(URLClassLoader urlClassLoader, URL jarURL) throws FileNotFoundException {
        if(logger.level >= 7) logger.lvlBuild(7, "loadJarIntoClassLoader(URLClassLoader,URL)", 305).addDetail("urlClassLoader", urlClassLoader).addDetail("jarURL", jarURL).log();
        if(Misc.emptyOrNull(jarURL)) return urlClassLoader;

        try {
            if(!new File(jarURL.toURI()).exists()) throw new FileNotFoundException("Jar " + new File(jarURL.toURI()).getAbsolutePath() + " doesn't exist");
        } catch (URISyntaxException e) {
            // sollte normal nicht passieren..
            if(logger.level >= 3) logger.lvlBuild(3, "loadJarIntoClassLoader(URLClassLoader,URL)", 317).add("e", e).log();
        }

        try {
            // addURL is protected in URLClassLoader, hence the reflective call; a failure is
            // logged, not thrown, and the same loader object is returned in every case.
            Reflector.call(urlClassLoader, "addURL", URL.class, jarURL, true);
        } catch (Throwable t) {
            if (logger.level >= 1) logger.lvlBuild(1, "loadJarIntoClassLoader(URLClassLoader,URL)", 322).add("ex", t).log();
        }
        return urlClassLoader;
    }

    public static URLClassLoader loadJarIntoClassLoader(URLClassLoader urlClassLoader, List<String> jarURLs) {
        if(logger.level >= 7) logger.lvlBuild(7, "loadJarIntoClassLoader(URLClassLoader,List<String>)", 340).addDetail("urlClassLoader", urlClassLoader).addDetail("jarURLs", jarURLs).log();
        // Each path goes through the String overload, so a bad entry is logged and skipped while
        // the rest are still added.
        for(String url : jarURLs) {
            urlClassLoader = loadJarIntoClassLoader(urlClassLoader, url);
        }
        return urlClassLoader;
    }

    public static Object getDynamicObject(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if(logger.level >= 7) logger.lvlBuild(7, "getDynamicObject(String)", 366).addDetail("classname", name).log();
        // Class.newInstance needs an accessible no-argument constructor.
        return loadDynamicClass(name).newInstance();
    }

    public static Object getDynamicObject(String name, Class[] parameterTypes, Object[] parameterValues)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if(logger.level >= 7) logger.lvlBuild(7, "getDynamicObject(String,Class[],Object[])", 400).addDetail("classname", name).addDetail("types", parameterTypes).addDetail("arguments", parameterValues).log();
        // getConstructor finds only a public constructor whose parameter types match
        // parameterTypes exactly; the values are passed in the same order.
        return loadDynamicClass(name).getConstructor(parameterTypes).newInstance(parameterValues);
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        if(logger.level >= 7) logger.lvlBuild(7, "loadClass(String)", 431).addDetail("name", name).log();
        // Classes requested through this public method are always linked before being returned.
        return loadClass(name, true);
    }

    /**
     * Looks up a resource on classpath, caching in files where it was found or that it was not;
     * the caller owns the returned stream and must close it.
     */
    public InputStream getResourceAsStream(String name) {
        if(logger.level >= 7) logger.lvlBuild(7, "getResourceAsStream(String)", 448).addDetail("name", name).log();
        InputStream stream;
        Object cached = files.get(name);
        if (cached instanceof ZipFile) {
            try {
                // Opened again, so an archive replaced or rewritten since is read as it is now;
                // closing the stream closes the archive opened for it.
                ZipFile archive = new ZipFile(((ZipFile)cached).getName());
                ZipEntry entry = archive.getEntry(name);
                // The entry vanished when the archive was rewritten; the cache still points at the
                // archive, so later lookups retry it.
                if (entry == null) {
                    archive.close();
                    return null;
                }
                return new FilterInputStream(archive.getInputStream(entry)) {
                    public void close() throws IOException {
                        super.close();
                        archive.close();
                    }
                };
            } catch (IOException e) {
                if (logger.level >= 1) logger.lvlBuild(1, "getResourceAsStream(String)", 453).add("ex", e).log();
                return null;
            }
        }
        File file = (File)cached;
        if (file != null) {
            if(logger.level >= 9) logger.lvlBuild(9, "getResourceAsStream(String)", 453).add("Cache hit").log();
            // A name cached as missing is answered without searching again.
            if (file.equals(fileNotFound)) return null;
            try {
                // If the cached file was deleted, the IOException yields null while the cache
                // entry stays.
                stream = new FileInputStream(file);
                return stream;
            } catch (IOException e) {
                if (logger.level >= 1) logger.lvlBuild(1, "getResourceAsStream(String)", 460).add("ex", e).log();
                return null;
            }
        }
        Object   pathEntry = null;
        for (int i = 0; i < classpath.size(); i++) {
            pathEntry = classpath.elementAt(i);
            if (pathEntry instanceof File) {
                if(logger.level >= 9) logger.lvlBuild(9, "getResourceAsStream(String)", 469).add("Trying path ").add(pathEntry).log();
                String classfile=name;
                // Resource names always use '/', so "a/b/C.class" becomes "a\b\C.class" where the
                // separator is '\'.
                if (File.separatorChar!='/') classfile=name.replace('/', File.separator.charAt(0));
                try {
                    file = new File(((File)pathEntry).getCanonicalPath() + File.separator +
                                    classfile);
                    if(!file.exists()) {
                        if(logger.level >= 9) logger.lvlBuild(9, "getResourceAsStream(String)", 482).add("getResourceAsStream(String)", file.toString()).add("Not Found").log();
                        continue;
                    } else {
                        // The location is cached before opening; if opening fails, null is
                        // returned without trying later entries.
                        files.put(name, file);
                    }
                    stream = new FileInputStream(file);
                } catch (IOException e) {
                    if (logger.level >= 1) logger.lvlBuild(1, "getResourceAsStream(String)", 489).add("ex", e).log();
                    stream = null;
                }
                return stream;
            } else if (pathEntry instanceof ZipFile) {
                if(logger.level >= 9) logger.lvlBuild(9, "getResourceAsStream(String)", 493).add("Trying ZipFile ").add(((ZipFile)pathEntry).getName()).log();
                ZipEntry zipEntry;
                try {
                    // Searches the shared archive from classpath; closing the returned stream
                    // leaves that archive open for later lookups.
                    zipEntry = ((ZipFile)pathEntry).getEntry(name);
                    if(zipEntry == null) {
                        if(logger.level >= 9) logger.lvlBuild(9, "getResourceAsStream(String)", 498).add("Not Found").log();
                        continue;
                    } else {
                        files.put(name, pathEntry);
                    }
                    stream = ((ZipFile)pathEntry).getInputStream(zipEntry);
                } catch (ZipException e) {
                    if (logger.level >= 1) logger.lvlBuild(1, "getResourceAsStream(String)", 504).add("ex", e).log();
                    return null;
                } catch (IOException e) {
                    if (logger.level >= 1) logger.lvlBuild(1, "getResourceAsStream(String)", 507).add("ex", e).log();
                    return null;
                }
                return stream;
            }
        }

        // Reached only when no entry holds the name; the negative result is cached.
        files.put(name, fileNotFound);
        return null;
    }

    /**
     * Synchronized per instance, so two threads cannot define the same name twice in one loader.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if(logger.level >= 7) logger.lvlBuild(7, "loadClass(String,boolean)", 535).addDetail("name", name).addDetail("resolve", resolve).log();
        InputStream stream = null;
        File file = null;
        Class       ret;
        ZipFile     zip = null;

        // Platform classes must come from the system class loader.
        if (isSystemClass(name)) {
            if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 540).add("System class ").add(name).log();
            return makeSystemClass(name, resolve);
        }

        // A class this instance already defined cannot be defined again; a newer file only
        // triggers a warning.
        ClassEntry ce = (ClassEntry) classes.get(name);
        if (ce!=null) {
            if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 552).add("Private cache hit").log();
            if (ce.file.lastModified() > ce.timestamp)
                if (logger.level >= 5) logger.lvlBuild(5, "loadClass(String,boolean)", 555).add("Warning: class file is more recent than returned class").log();
            return ce.clazz;
        }

        byte[] data;
        try {
            ce = (ClassEntry) systemClasses.get(name);
            if (ce!=null) {
                if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 567).add("System cache hit").log();
                // Unchanged file: the system class loader's copy is still current.
                if (ce.file.lastModified() <= ce.timestamp) return ce.clazz;
                // From here the class is redefined by this instance; the entry moves to both
                // definition tables and is refreshed after defineClass.
                systemClasses.remove(name);
                classes.put(name, ce);
                loadedClasses.put(name, ce);
                if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 575).add("Class file is new").log();
                try {
                    if (ce.zip==null) {
                        stream = new FileInputStream(ce.file);
                    } else {
                        // Opened again, so an archive replaced or rewritten since is read as it is now.
                        ce.zip = new ZipFile(ce.zip.getName());
                        ZipEntry zipEntry = ce.zip.getEntry(name.replace('.', '/')+".class");
                        if(zipEntry == null) {
                            if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 582).add("Not Found in").add(ce.zip.getName()).log();
                            throw new ClassNotFoundException(name);
                        }
                        stream = ce.zip.getInputStream(zipEntry);
                    }
                } catch (IOException e) {
                    if (logger.level >= 1) logger.lvlBuild(1, "loadClass(String,boolean)", 589).add("ex", e).log();
                    throw new ClassNotFoundException(name);
                }
            } else {
                // must load it
                String classfile=name.replace('.', '/')+".class";
                if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 595).add("Converted name is ").add(classfile).log();
                // Example: "com.acme.Plugin" becomes "com/acme/Plugin.class".
                stream = getResourceAsStream(classfile);
                if (stream==null) {
                    if (logger.level >= 5) logger.lvlBuild(5, "loadClass(String,boolean)", 599).add("Null resource for ").add(classfile).log();
                    // Not on classpath, e.g. a platform class outside the system prefixes: the
                    // system class loader has it or throws ClassNotFoundException.
                    return makeSystemClass(name, resolve);
                }
                // getResourceAsStream has just cached the source; for an archive, the archive
                // file's modification time stands for every class inside it.
                Object   source= files.get(classfile);
                if (source instanceof ZipFile) {
                    zip = (ZipFile) source;
                    file = new File(zip.getName());
                } else file = (File) source;

                // Example: with initTime 1000, a file modified at 900 is loaded by the system
                // class loader and recorded in systemClasses; one modified at 1500 is read and
                // defined here. The finally block still closes the stream on this return.
                if (file.lastModified() <= initTime) {
                    if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 610).add("Old class file - use system class").log();
                    ret = makeSystemClass(name, resolve);
                    if (zip==null) systemClasses.put(name, new ClassEntry(ret, file));
                    else systemClasses.put(name, new ClassEntry(ret, zip));
                    return ret;
                }
            }

            try {
                // Reads the whole class file into a byte array.
                data = StreamInput.read(stream);
                if(logger.level >= 9) ((LevelAwareLogBuilder) logger.lvlBuild(9, "loadClass(String,boolean)", 623).add("class ").add(name).add(" has ").add(data.length).add(" bytes")).log();
            } catch (IOException e) {
                if (logger.level >= 1) logger.lvlBuild(1, "loadClass(String,boolean)", 626).add("ex", e).log();
                throw new ClassNotFoundException(name);
            }
        } finally {
            // Runs on every path out of the try block, including early returns, so no class file
            // stream stays open.
            if (stream!=null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    if (logger.level >= 3) logger.lvlBuild(3, "loadClass(String,boolean)", 635).add("ex", e).log();
                }
            }
        }
        ret = null;
        try {
            if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 642).add("defining ").add(name).log();
            // Malformed bytes or a second definition of the name in this loader fail here and
            // become ClassNotFoundException without the cause attached.
            ret = defineClass(name, data, 0, data.length);
        } catch (Throwable t) {
            if (logger.level >= 1) logger.lvlBuild(1, "loadClass(String,boolean)", 645).add("name", name).add("ex", t).log();
            throw new ClassNotFoundException(name);
        }
        // A null entry means a first definition; otherwise the entry moved from systemClasses is
        // updated in place.
        if (ce==null) {
            if (zip==null) ce = new ClassEntry(ret, file);
            else ce = new ClassEntry(ret, zip);

            classes.put(name, ce);
            loadedClasses.put(name, ce);
        } else {
            // The stored time becomes the file's current one, so the next staleness check compares
            // against this definition.
            ce.timestamp = ce.file.lastModified();
            ce.clazz = ret;
        }

        if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 660).add(name).add(" defined").log();
        if (resolve) {
            resolveClass(ret);
            if(logger.level >= 9) logger.lvlBuild(9, "loadClass(String,boolean)", 663).add(name).add(" resolved").log();
        }
        if(logger.level >= 9) ((LevelAwareLogBuilder) logger.lvlBuild(9, "loadClass(String,boolean)", 665).add("finished, clazz: ").add(ret).add(" (").add(ret.hashCode()).add(")")).log();
        return ret;
    }

    /**
     * Prefix test only; for example "javax.swing.JList" matches, while "javafx.scene.Node" does
     * not because "javafx." does not start with "java.".
     */
    static protected boolean isSystemClass(String name) {
        if(logger.level >= 7) logger.lvlBuild(7, "isSystemClass(String)", 680).addDetail("name", name).log();
        return name.startsWith("java.") || name.startsWith("javax.") ||
                name.startsWith("org.omg.") || name.startsWith("com.sun.") ||
                name.startsWith("sun.");

    }

    protected Class makeSystemClass(String name, boolean resolve)
    throws ClassNotFoundException {
        if(logger.level >= 7) logger.lvlBuild(7, "makeSystemClass(String,boolean)", 703).addDetail("name", name).addDetail("resolve", resolve).log();
        Class  ret;

        // findSystemClass asks the system class loader and throws ClassNotFoundException when it
        // cannot find the class.
        ret = findSystemClass(name);
        if (ret==null) {
            if(logger.level >= 1) logger.lvlBuild(1, "makeSystemClass(String,boolean)", 708).add("Cannot fing system class ").add(name).log();
            throw new ClassNotFoundException(name);
        }

        // Links the class only when the caller asked for resolution.
        if (resolve) resolveClass(ret);

        return ret;
    }


}
