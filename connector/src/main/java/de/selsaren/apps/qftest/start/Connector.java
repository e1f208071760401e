package de.selsaren.apps.qftest.start;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The generic startup class.
 * Sets up a class loader for the QF-Test classes and starts the SUTWrapper.
 */
public
class Connector {

/**
 * A lock that synchronizes class production.
 */
    private static final Object cLock = new Object();

/**
 * Our version.
 */
    private static String VERSION = "Version|41002|";

/**
 * Debugging on or off.
 */
    private static boolean DEBUG = true;

/**
 * Whether the QFTESTJUI_ variant of the environment is used.
 */
    private static boolean JUI = false;

/**
 * The root directory of the QF-Test installation.
 */
    private static String rootdir;

/**
 * The version directory of the QF-Test installation.
 */
    private static String basedir;

/**
 * The plugin directory to scan for additional JARs.
 */
    private static String plugindir;

/**
 * The development class path, also used as the Python path.
 */
    private static String devcp;

/**
 * The log directory of the QF-Test installation.
 */
    private static String logdir;

/**
 * The SUT engine description.
 */
    private String engine;

/**
 * The ClassLoader where we put the JARs we found.
 */
    private static ClassLoader qfLoader;

/**
 * The log file.
 */
    private static File logFile;

/**
 * Has the logfile been looked at for age limits?
 */
    private static boolean logChecked = false;

/**
 * The random ID of this instance, used in log messages.
 */
    private int ID = (int) (Math.random() * 10000);

/**
 * A set of QF-Test relevant properties.
 */
    private Properties properties;

/**
 * The System properties.
 */
    private Properties sysProps;

/**
 * The object that attached to us.
 */
    private Object caller;

/**
 * That object's class.
 */
    private Class callerClass;

/**
 * That class's ClassLoader.
 */
    private ClassLoader loader;

/**
 * A specific ClassLoader that must be delegated to first, if any.
 */
    private ClassLoader preLoader;

/**
 * The Java MAJOR version.
 */
    private static int majorVersion = -1;

/**
 * The Java MEDIUM version.
 */
    private static int mediumVersion = -1;

/**
 * The Java MINOR version.
 */
    private static int minorVersion = -1;

/**
 * The Java SUB version.
 */
    private static int subVersion = -1;

/**
 * Disable new features.
 * Legacy mode is requested by QFTEST_STARTUP_LEGACY in the environment.
 */
    protected boolean isLegacy;

/**
 * Are we running under the Java Plugin?
 */
    protected boolean isPlugin;

/**
 * Are we running under the Oracle Java Plugin?
 */
    protected boolean isOJPlugin;

/**
 * Is this the Oracle JVM with the Oracle Java Plugin?
 */
    protected static boolean isOJVM;

/**
 * For Java-Plugin-only testing.
 * Allows the checks for WebStart to be skipped.
 */
    protected boolean pluginOnly;

/**
 * Is this a WebStart environment?
 */
    protected boolean isWebStart;

/**
 * Is this an AppletViewer?
 */
    protected boolean isAppletViewer;

/**
 * Is this an asynchronous environment?
 * QFTEST_STARTUP_ASYNC in the environment allows setting this in any case.
 */
    protected boolean isAsync;

/**
 * Build the instance.
 */
    public
    Connector () {
        // Setup runs with this class's own permissions, so less privileged callers higher up the
        // stack do not make file, property or class loader access fail.
        AccessController.doPrivileged (
            new PrivilegedAction () {
                public Object run () {
                    go ();
                    return null;
                }
            }
        );
    }

/**
 * Build the instance.
 * As a sensible way to store call context.
 *
 * @param callerClass   class of the calling object
 */
    public
    Connector (Class callerClass) {
        AccessController.doPrivileged (
            new PrivilegedAction () {
                public Object run () {
                    // Set before go(): whatAreWe walks this class's superclass chain to pick the
                    // engine, and setupLoader uses its loader as parent.
                    Connector.this.callerClass = callerClass;
                    loader = callerClass.getClassLoader ();
                    go ();
                    return null;
                }
            }
        );
    }

/**
 * Build the instance.
 * As a sensible way to store call context.
 *
 * @param caller    the object that is calling us
 * @param preLoader the new "preloader" class loader, if any
 */
    public
    Connector (Object caller, ClassLoader preLoader) {
        AccessController.doPrivileged (
            new PrivilegedAction () {
                public Object run () {
                    // The caller object is also handed to the two-argument SUTWrapper constructor.
                    // The preLoader ends up in the new Loader.
                    Connector.this.caller = caller;
                    callerClass = caller.getClass ();
                    loader = callerClass.getClassLoader ();
                    Connector.this.preLoader = preLoader;

                    go ();
                    return null;
                }
            }
        );
    }

/**
 * Do the real connector work under a normal privileged environment.
 */
    private void
    maybeConnect () {
        try {
            // Paths and the shared static qfLoader are set up under the global lock, so only the
            // first instance builds the loader and later ones reuse it.
            synchronized (cLock) {
                if (!fetchPaths (engine))
                    return;
                debug ("Connector domain: " + getClass ().getProtectionDomain ());
                debug ("majorVersion: " + majorVersion);
                debug ("mediumVersion: " + mediumVersion);
                debug ("minorVersion: " + minorVersion);
                debug ("subVersion: " + subVersion);
                debug ("engine: " + engine);
                debug ("isLegacy: " + isLegacy);
                debug ("isAsync: " + isAsync);
                debug ("isPlugin: " + isPlugin);
                debug ("isOJPlugin: " + isOJPlugin);
                debug ("isOJVM: " + isOJVM);
                debug ("isAppletViewer: " + isAppletViewer);
                debug ("isWebStart: " + isWebStart);
                if (qfLoader == null)
                    setupLoader ();
            }
            // Published after setup so the SUTWrapper side can read how the JVM was started.
            System.getProperties ().setProperty ("qftest.isPlugin", "" + isPlugin);
            System.getProperties ().setProperty ("qftest.isOJPlugin", "" + isOJPlugin);
            System.getProperties ().setProperty ("qftest.isOJVM", "" + isOJVM);
            System.getProperties ().setProperty ("qftest.isAppletViewer", "" + isAppletViewer);
            System.getProperties ().setProperty ("qftest.isWebStart", "" + isWebStart);
            System.getProperties ().setProperty ("qftest.isLegacy", "" + isLegacy);
            Class sutClass;
            ClassLoader ccl = Thread.currentThread ().getContextClassLoader ();
            debug ("ccl: " + ccl);
            try {
                // QF-Test code that looks up classes through the context loader finds them in
                // qfLoader while SUTWrapper is built. The finally block below restores the
                // previous loader on every path.
                Thread.currentThread ().setContextClassLoader (qfLoader);
                debug ("thread: " + Thread.currentThread ());
                debug ("ccl now: " + Thread.currentThread ().getContextClassLoader ());
                try {
                    // The class is looked up in the client.start package first, then in the start
                    // package.
                    sutClass = qfLoader.loadClass ("de.selsaren.apps.qftest.client.start.SUTWrapper");
                } catch (ClassNotFoundException cnfe) {
                    sutClass = qfLoader.loadClass ("de.selsaren.apps.qftest.start.SUTWrapper");
                }
                debug ("cl: " + sutClass);
                debug ("cl loader: " + sutClass.getClassLoader ());
                debug ("system properties hash: " + System.identityHashCode (System.getProperties ()));

                // The SUTWrapper constructor is chosen as (String, Object), then (String), then
                // the no-arg one, whichever exists first.
                try {
                    Constructor c = sutClass.getConstructor (new Class [] {String.class, Object.class});
                    Object [] argArray = new Object [] {engine, caller};
                    c.newInstance (argArray);
                } catch (NoSuchMethodException e) {
                    try {
                        Constructor c = sutClass.getConstructor (new Class [] {String.class});
                        Object [] argArray = new Object [] {engine};
                        c.newInstance (argArray);
                    } catch (NoSuchMethodException ee) {
                        sutClass.newInstance ();
                    }
                }
            } finally {
                // unconditionally reset to old context class loader
                Thread.currentThread ().setContextClassLoader (ccl);
                debug ("ccl reset to: " + Thread.currentThread ().getContextClassLoader ());
            }
            debug ("all done");
        } catch (Throwable t) {
            // Every failure is only logged, so a failed connection never aborts the application
            // being started.
            debug (t);
        }
    }

/**
 * Do the main work.
 * Possibly as a thread depending on the circumstances.
 */
    private void
    go () {
        // Environment.init fills a shared static map, hence the lock. It must run before
        // whatAreWe, which reads the QFTEST_STARTUP_* values through getEnv.
        synchronized (cLock) {
            Environment.init ();
        }
        whatAreWe ();

        final Runnable runnable =
            new Runnable () {
                public void run () {
                    try {
                        maybeConnect ();
                    } catch (Throwable t) {
                        t.printStackTrace ();
                    }
                }
            };

        // && binds tighter than ||, so this reads as (caller == null && (AWT under a plugin ||
        // async for any engine but web)) || (async bweb). Only those cases connect on a separate
        // thread; all others connect synchronously before the constructor returns.
        if (caller == null &&
                (
                    ("awt".equals (engine) && (isPlugin | isOJPlugin)) ||
                    (isAsync && !"web".equals (engine))
                ) ||
            isAsync && "bweb".equals (engine)
        ) {
            // A daemon thread never keeps the JVM alive. maybeDelay(-1) applies the startup delay
            // before connecting.
            Thread t =
                new Thread ("Connector-loader") {
                    public void run () {
                        maybeDelay (-1);
                        // Privileged again, since the constructor's privileged block does not
                        // cover this thread's own stack.
                        AccessController.doPrivileged (
                            new PrivilegedAction () {
                                public Object run () {
                                    runnable.run ();
                                    return null;
                                }
                            }
                        );
                    }
                };
            t.setDaemon (true);
            t.start ();
        } else {
            runnable.run ();
        }
    }

/**
 * Fetch and validate the paths.
 * Sources are the environment (QFTEST_ or QFTESTJUI_ variables),
 * java.home/lib/accessibility.properties and the qfconnect.properties file.
 * QFTEST_CLIENTNAME, QFTEST_SERVERHOST and QFTEST_SERVERNAME (or their QFTESTJUI_
 * counterparts) must be set, otherwise the connector is suppressed.
 *
 * @param engineName Name of the engine
 *
 * @return true if the connector should try to connect, false if it should
 * suppress itself.
 */
    private boolean
    fetchPaths (String engineName) throws Exception {
        // A non-null rootdir means an earlier instance already ran the path setup. The paths are
        // not read again. Only this caller's loader is put in front of the shared loader's
        // delegates, unless a suppress property is set.
        synchronized (cLock) {
            // Make sure to setup just once.
            if (rootdir != null) {
                // The connector can be suppressed via system properties
                if (System.getProperty ("qftest.connector.suppress") == null &&
                    System.getProperty ("qftestJUI.connector.suppress") == null
                ) {
                    // Thrown and caught only to write the current call stack to the log.
                    try {
                        throw new Exception ("Stack dump for logging purposes - ignore");
                    } catch (Exception e) {
                        debug (e);
                        debug ("qfLoader already initialized");
                        debug ("loader: " + loader);
                        if (loader != null) {
                            // Called through reflection because qfLoader is typed as ClassLoader.
                            // Any failure here is only logged, and true is still returned.
                            try {
                                // Register the caller's loader as a delegate in front
                                qfLoader.getClass ().
                                    getMethod (
                                        "addClassLoader",
                                        new Class [] {ClassLoader.class, boolean.class}
                                    ).
                                    invoke (qfLoader, new Object [] {loader, Boolean.TRUE});
                            } catch (Throwable t) {
                                debug (t);
                            }
                        }
                        return true;
                    }
                }
                debug ("conector suppressed");
                return false;
            }

            // The log file is taken from, in order: QFTEST_LOGDIR (if it is a directory),
            // QFTEST_HOME/log, the accessibility properties, then qfconnect.properties. Until
            // logFile is set, openLog fails and debug() silently drops every message.
            String logfile = null;
            // First try the environment
            String qfhome = Environment.from7Bit (Environment.getEnv ("QFTEST_HOME"));
            if (qfhome == null) {
                qfhome = Environment.getEnv ("QFTESTJUI_HOME");
                if (qfhome != null)
                    JUI = true;
            }
            // See if an environment logdir has been supplied
            String ldir = Environment.from7Bit (Environment.getEnv ("QFTEST_LOGDIR"));
            if (ldir != null) {
                File ldirFile = new File (ldir);
                if (ldirFile.isDirectory ())
                    logfile = new File (ldirFile, "qfconnect.log").getAbsolutePath ();
            }
            if (qfhome != null && logfile == null) {
                // No logdir details in the environment side: supply defaults
                File ldirFile = new File (qfhome, "log");
                if (ldirFile.isDirectory ())
                    logfile = new File (ldirFile, "qfconnect.log").getAbsolutePath ();
            }
            if (logfile != null) {
                logFile = new File (logfile);
                debug ("--------------------------------------------------------------------");
                debug ("Started: " + new Date ());
                // "Version|" is 8 characters, so "Version|41002|" logs as "41002".
                debug ("Connector version: " + VERSION.substring (8, VERSION.length () - 1));
                try {
                    throw new Exception ("Stack dump for logging purposes - ignore");
                } catch (Exception e) {
                    debug (e);
                    debug ("My ClassLoader: " + getClass ().getClassLoader ());
                }
            }
            // Missing or unreadable accessibility.properties is not an error; properties then just
            // stays empty.
            properties = new Properties ();
            sysProps = System.getProperties ();
            try {
                File f = new File (new File (System.getProperty ("java.home"), "lib"), "accessibility.properties");
                FileInputStream fi = new FileInputStream (f);
                properties.load (fi);
                fi.close ();
            } catch (Exception e) {
                debug ("No accessibility.properties file");
            }

            if (logfile == null) {
                // See if the accessibility properties specify one
                logfile = properties.getProperty ("qftest.connector.logfile");
                if (logfile == null)
                    logfile = properties.getProperty ("qftestJUI.connector.logfile");
                if (logfile != null) {
                    logFile = new File (logfile);
                    debug ("--------------------------------------------------------------------");
                    debug ("Started: " + new Date ());
                    debug ("Connector version: " + VERSION.substring (8, VERSION.length () - 1));
                    try {
                        throw new Exception ("Stack dump for logging purposes - ignore");
                    } catch (Exception e) {
                        debug (e);
                        debug ("My ClassLoader: " + getClass ().getClassLoader ());
                    }
                }
            }

            debug ("System properties: " + sysProps);
            debug ("Accessibility properties: " + properties);
            // The connector can be suppressed via system properties
            if (System.getProperty ("qftest.connector.suppress") != null ||
                System.getProperty ("qftestJUI.connector.suppress") != null
            ) {
                debug ("connector suppressed");
                return false;
            }

            File homeDir = null;
            File baseDir = null;

            String client = null;
            String clientId = null;
            String serverHost = null;
            String serverName = null;

            String qfhomeEnv;
            String versionEnv;
            String versDirEnv;
            String qfprefix  = JUI ? "QFTESTJUI_" : "QFTEST_";
            String qfJprefix = JUI ? "qftestJUI." : "qftest.";

            // See if we got client connection properties from the environment
            client = Environment.getEnv (qfprefix + "CLIENTNAME");
            clientId = Environment.getEnv (qfprefix + "CLIENTID");
            serverHost = Environment.getEnv (qfprefix + "SERVERHOST");
            serverName = Environment.getEnv (qfprefix + "SERVERNAME");
            debug (qfprefix + "CLIENTNAME: " + client);
            debug (qfprefix + "CLIENTID: " + clientId);
            debug (qfprefix + "SERVERHOST: " + serverHost);
            debug (qfprefix + "SERVERNAME: " + serverName);
            // Client name, server host and server name are required, or the connector suppresses
            // itself. A missing client id is published as an empty string.
            if (client == null || serverHost == null || serverName == null)
                return false;
            sysProps.put (qfJprefix + "client.name", client);
            sysProps.put (qfJprefix + "client.id", clientId == null ? "" : clientId);
            sysProps.put (qfJprefix + "client.serverhost", serverHost);
            sysProps.put (qfJprefix + "client.servername", serverName);

            qfhomeEnv  = Environment.getEnv (qfprefix + "HOME");
            versionEnv = Environment.getEnv (qfprefix + "VERSION");
            versDirEnv = Environment.getEnv (qfprefix + "VERSIONDIR");
            plugindir  = Environment.getEnv (qfprefix + "PLUGINDIR");
            devcp      = Environment.getEnv (qfprefix + "DEV_CLASSPATH");
            // Values containing '*' are in from7Bit encoding; the log shows the raw and the
            // decoded form.
            debug (qfprefix + "HOME: " + qfhomeEnv +
                   ((qfhomeEnv != null &&
                     qfhomeEnv.indexOf ("*") >= 0) ? ("->" + Environment.from7Bit (qfhomeEnv)) : ""));
            debug (qfprefix + "VERSION: " + versionEnv);
            debug (qfprefix + "VERSIONDIR: " + versDirEnv +
                   ((versDirEnv != null &&
                     versDirEnv.indexOf ("*") >= 0) ? ("->" + Environment.from7Bit (versDirEnv)) : ""));
            debug (qfprefix + "DEV_CLASSPATH: " + devcp +
                   ((devcp != null &&
                     devcp.indexOf ("*") >= 0) ? ("->" + Environment.from7Bit (devcp)) : ""));
            debug (qfprefix + "PLUGINDIR: " + plugindir +
                   ((plugindir != null &&
                     plugindir.indexOf ("*") >= 0) ? ("->" + Environment.from7Bit (plugindir)) : ""));
            debug (qfprefix + "LOGDIR: " + ldir);

            qfhome      = Environment.from7Bit (qfhomeEnv);
            String versDir = Environment.from7Bit (versDirEnv);
            devcp       = Environment.from7Bit (devcp);
            plugindir   = Environment.from7Bit (plugindir);
            if (qfhome != null) {
                homeDir = new File (qfhome);
                sysProps.put (qfJprefix + "home", qfhome);
            }

            if (versDir != null) {
                baseDir = new File (versDir);
                sysProps.put (qfJprefix + "versiondir", versDir);
            } else if (homeDir != null && versionEnv != null) {
                // Without VERSIONDIR the version directory is derived from the home, e.g.
                // <home>/qftest-<VERSION> or <home>/qftestJUI-<VERSION>. A non-directory result is
                // dropped so the property fallbacks below apply.
                baseDir = new File (homeDir, "qftest" + (JUI ? "JUI" : "") + "-" + versionEnv);
			    if (!baseDir.isDirectory ()) {
                    debug ("baseDir is not a directory: " + baseDir.getPath ());
                    baseDir = null;
				} else
                    sysProps.put (qfJprefix + "versiondir", baseDir.getPath ());
            }
            if (plugindir != null)
                sysProps.put (qfJprefix + "plugindir", plugindir);
            if (devcp != null)
                sysProps.put (qfJprefix + "python.path", devcp);
            if (homeDir == null) {
                // Fall back to the accessibility properties
                if (properties.containsKey (qfJprefix + "home"))
                    homeDir = new File (properties.getProperty (qfJprefix + "home"));
                debug ("qftest home: " + ((homeDir == null) ? "null" : homeDir.getPath ()));
            }

            // Always set rootdir to prevent this from happening more than once, also without a home
            rootdir = (homeDir == null) ? "" : homeDir.getAbsolutePath ();
            // logdir is the log file's directory, or <home>/log when there is no log file; it
            // feeds {logdir} in expand().
            if (logfile != null)
                logdir = (new File (logfile)).getParentFile ().getAbsolutePath ();
            else
                logdir = (new File (homeDir, "log")).getAbsolutePath ();

            Properties qfconnectProperties = new Properties ();
            // The default name means qfconnect is never null here. A relative name is resolved
            // against the QF-Test home.
            String qfconnect =
                properties.
                    getProperty (qfJprefix + "connector.properties",
                                                  "qfconnect.properties");
            if (qfconnect != null) {
                File propFile = new File (qfconnect);
                // See if properties file is relative
                if (!propFile.isAbsolute () && homeDir != null)
                    propFile = new File (homeDir, qfconnect);
                debug ("Properties file:" + propFile.getPath ());
                try {
                    FileInputStream fi = new FileInputStream (propFile);
                    qfconnectProperties.load (fi);
                    fi.close ();
                } catch (Exception e) {
                    debug ("No qfconnect.properties file");
                }
            }

            if (logfile == null) {
                logfile =
                    qfconnectProperties.getProperty (qfJprefix + "connector.logfile");
                if (logfile != null) {
                    // Do it now - need logging for at least the messed-up qfconnect files
                    logFile = new File (logfile);
                    DEBUG = true;
                    debug ("System properties: " + sysProps.toString ());
                    debug ("Accessibility properties: " + properties.toString ());
                    debug ("--------------------------------------------------------------------");
                    debug ("Started: " + new Date ());
                    try {
                        throw new Exception ("Stack dump for logging purposes - ignore");
                    } catch (Exception e) {
                        debug (e);
                        debug ("My ClassLoader: " + getClass ().getClassLoader ());
                    }
                }
            }

            debug ("Connector properties:" + qfconnectProperties.toString ());

            // On Mac OS X the screen menu bar is turned off unless qfconnect.properties sets
            // qfs.apple.noScreenMenuBar to "false".
            if (!"false".equals (qfconnectProperties.getProperty ("qfs.apple.noScreenMenuBar")) &&
                "Mac OS X".equals (System.getProperty ("os.name"))
            ) {
                // keep menus in the application window instead of the screen menu bar
                System.getProperties ().put ("apple.laf.useScreenMenuBar", "false");
            }

            // First, get the base dir directly or assemble it out of its parts:
            // connector.home, or versiondir relative to homeDir
            String bDir = null;
            // Base directory fallbacks: connector.home from accessibility then qfconnect
            // properties, else versiondir from the same two sources. A relative versiondir is
            // taken against the home, and without either the connector suppresses itself.
            if (baseDir == null) {
                bDir = properties.getProperty (qfJprefix + "connector.home");
                if (bDir == null)
                    bDir = qfconnectProperties.getProperty (qfJprefix + "connector.home");
                debug ("base: " + bDir);
                if (bDir != null) {
                    baseDir = new File (bDir);
                } else {
                    String versionDir =
                        properties.getProperty (qfJprefix + "versiondir");
                    if (versionDir == null)
                        versionDir = qfconnectProperties.getProperty (qfJprefix + "versiondir");
                    debug ("version: " + versionDir);
                    if (versionDir != null) {
                        baseDir = new File (versionDir);
                        // See if version dir is absolute
                        if (!baseDir.isAbsolute () && homeDir != null)
                            baseDir = new File (homeDir, versionDir);
                    } else
                        return false;
                    bDir = baseDir.getPath ();
                }
                debug ("baseDir: " + baseDir);
                debug ("isdir: " + baseDir.isDirectory ());
            } else {
                bDir = baseDir.getPath ();
            }
            // Maybe the baseDir from the environment was bogus
            if (!baseDir.isDirectory ()) {
                debug ("baseDir is not a directory: " + baseDir.getPath ());
                return false;
            }
            sysProps.put (qfJprefix + "connector.home", bDir);

            basedir = baseDir.getAbsolutePath ();

            // First use the qflib.* properties from the accessibility properties
            Enumeration propKeys;
            // Each loop skips keys already present. An existing system property therefore beats
            // accessibility.properties, which beats qfconnect.properties. {rootdir}, {basedir} and
            // {logdir} are already set for expand() at this point.
            propKeys = properties.keys ();
            while (propKeys.hasMoreElements ()) {
                String key = (String) propKeys.nextElement ();
                if (key.startsWith ("qflib.") && !sysProps.containsKey (key)) {
                    String value = expand (properties.getProperty (key));
                    debug ("Setting property: " + key + "=" + value);
                    sysProps.put (key, value);
                }
            }
            // Second the qflib.* properties from the config file
            propKeys = qfconnectProperties.keys ();
            while (propKeys.hasMoreElements ()) {
                String key = (String) propKeys.nextElement ();
                if (key.startsWith ("qflib.") && !sysProps.containsKey (key)) {
                    String value = expand (qfconnectProperties.getProperty (key));
                    debug ("Setting property: " + key + "=" + value);
                    sysProps.put (key, value);
                }
            }

            // connector.classes is kept only if it names an existing directory.
            String localDir =
                 properties.getProperty (qfJprefix + "connector.classes");
            if (localDir == null)
                localDir = qfconnectProperties.getProperty (qfJprefix + "connector.classes");
            debug ("local: " + localDir);
            if (localDir != null && !new File (localDir).isDirectory ()) {
                debug ("local is not a directory: " + localDir);
                localDir = null;
            }

            if (localDir != null && localDir.length () > 0)
                sysProps.put (qfJprefix + "connector.classes", localDir);

            // Without any setting, qfconnect's default gives port "3543". An empty value is not
            // published.
            String port  =
                properties.getProperty (qfJprefix + "connector.port");
            if (port == null)
                port = qfconnectProperties.getProperty (qfJprefix + "connector.port", "3543");
            debug ("port: " + port);
            if (port != null && port.length () > 0)
                sysProps.put (qfJprefix + "connector.port", port);

            return true;
        }
    }

/**
 * Setup and then add a class loader for content.
 */
    private void
    setupLoader () throws Exception {
        synchronized (cLock) {
            // Collect the URLs for our loader
            Vector urlList = new Vector ();
            // The web, win and android engines get no URLs at all, so their Loader only delegates.
            // For the others the list order is the lookup order: patch.jar comes first so its
            // classes take precedence over the later jars.
            if (!"web".equals (engine) && !"win".equals (engine) && !"android".equals (engine)) {
                if (devcp != null) {
                    // Both ';' and the platform separator split the development class path. It
                    // replaces the qflib jars but not the lib and plugin jars below.
                    StringTokenizer st = new StringTokenizer (devcp, ";" + File.pathSeparator);
                    while (st.hasMoreTokens ()) {
                        urlList.addElement (makeURL (new File (st.nextToken ())));
                    }
                } else {
                    File libDir = new File (basedir, "qflib");
                    // A present qfshared.jar selects the split jar set; otherwise the qftest.jar
                    // set together with its _12 variants is used.
                    if (new File (libDir, "qfshared.jar").exists ()) {
                        addURL (urlList, new File (libDir, "patch.jar"));
                        addURL (urlList, new File (libDir, "qfsut.jar"));
                        addURL (urlList, new File (libDir, "qfshared.jar"));
                        addURL (urlList, new File (libDir, "qflib.jar"));
                    } else {
                        addURL (urlList, new File (libDir, "patch.jar"));
                        addURL (urlList, new File (libDir, "qftest.jar"));
                        addURL (urlList, new File (libDir, "qflib.jar"));
                        addURL (urlList, new File (libDir, "patch_12.jar"));
                        addURL (urlList, new File (libDir, "qftest_12.jar"));
                        addURL (urlList, new File (libDir, "qflib_12.jar"));
                    }
                }

                File libDir = new File (basedir, "lib");
                addURL (urlList, new File (libDir, "bsf.jar"));
                addURL (urlList, new File (libDir, "gson.jar"));
                addURL (urlList, new File (libDir, "gnu.jar"));
                addURL (urlList, new File (libDir, "groovy-all.jar"));
                addURL (urlList, new File (libDir, "jline.jar"));
                addURL (urlList, new File (libDir, "jniwrapper.jar"));
                addURL (urlList, new File (libDir, "jython.jar"));
                addURL (urlList, new File (libDir, "png.jar"));
                addURL (urlList, new File (libDir, "pngencoder.jar"));
                File endorsed = new File (libDir, "endorsed");
                addURL (urlList, new File (endorsed, "xerces.jar"));
                addURL (urlList, new File (endorsed, "xml-apis.jar"));

                // PLUGINDIR is used only if it is a directory, else <rootdir>/plugin. JARs there
                // and in its sut subdirectory are appended after the library jars.
                File pluginDir = null;
                if (plugindir != null) {
                    pluginDir = new File (plugindir);
                    if (!pluginDir.isDirectory ())
                        pluginDir = null;
                }
                // Without a home there is no <rootdir>/plugin.
                if (pluginDir == null && rootdir.length () > 0)
                    pluginDir = new File (rootdir, "plugin");
                debug ("plugin dir: " + pluginDir);
                if (pluginDir != null) {
                    scanForJars (pluginDir, urlList);
                    scanForJars (new File (pluginDir, "sut"), urlList);
                }
            }
            debug ("urls: " + urlList);

            URL [] urls = new URL [urlList.size ()];
            urlList.copyInto (urls);

            debug ("caller: " + caller);
            debug ("callerClass: " + callerClass);
            debug ("caller's ClassLoader: " + loader);
            debug ("Creating class loader");

            // The parent is the caller's class loader when one is known, else the system class
            // loader.
            qfLoader =
                new Loader (
                    urls, (loader != null) ? loader : ClassLoader.getSystemClassLoader (),
                    preLoader
                );

            debug ("qfLoader: " + qfLoader);
            debug ("parent ClassLoader: " + qfLoader.getParent ());
            debug ("qfLoader loader: " + qfLoader.getClass ().getClassLoader ());
            debug ("qfLoader domain: " + qfLoader.getClass ().getProtectionDomain ());
        }
    }

/**
 * Add an URL to the given vector.
 * Add it for the given file path, as long as such a file exists.
 */
    private void
    addURL (Vector urlList, File f)
    throws Exception {
        if (!f.exists ())
            return;
        urlList.addElement (makeURL (f));
    }

/**
 * Make an URL from the given file path.
 */
    private URL
    makeURL (File f)
    throws Exception {
        // try to canonicalize the path, fall back to the absolute path
        String cName;
        try {
            cName = f.getCanonicalPath ();
        } catch (Exception e) {
            cName = f.getAbsolutePath ();
        }
        cName = cName.replace (File.separatorChar, '/');

        StringBuffer buffer = new StringBuffer ();

        // Lexicographic compare; "1.8.0_202" and "11.0.2" both sort at or above "1.4".
        if (System.getProperty ("java.version").compareTo ("1.4") >= 0) {
            // replace blanks with %20 to encode them properly
            StringTokenizer token = new StringTokenizer (cName, " ", true);
            while (token.hasMoreTokens ()) {
                String t = token.nextToken ();
                if (" ".equals (t))
                    buffer.append ("%20");
                else
                    buffer.append (t);
            }
            cName = buffer.toString ();
        }
        // add "/" to directories..
        if (f.isDirectory ()) {
            cName = cName + '/';
        }

        if (cName.startsWith ("/"))
            return new URL ("file://" + cName);
        return new URL ("file://" + '/' + cName);
    }

/**
 * Scan a directory for JARs.
 * Find all JARs in a given directory.
 */
    private void
    scanForJars (File dir, Vector urlList) throws Exception {
        // list() returns null for a missing directory, a non-directory or an unreadable one. The
        // JAR order is whatever File.list returns.
        String [] jars = dir.list ();
        if (jars == null)
            return; // not a directory
        for (int i = 0; i < jars.length; i++) {
            File f = new File (dir, jars [i]);
            String n = f.getName ();
            debug ("considering file " + f.getPath ());
            // The name must be longer than ".jar" itself and ends in ".jar" in any case.
            if (f.isFile () &&
                n.length () > 4 &&
                n.substring (n.length () - 4).equalsIgnoreCase (".jar")
            ) {
                urlList.addElement (makeURL (f));
            }
        }
    }

/**
 * Write a message to the debug log.
 */
    private void
    debug (String text) {
        if (!DEBUG)
            return;
        // The log is opened and closed per message, so nothing stays buffered. The ID prefix tells
        // apart instances writing to the same file.
        try {
            PrintWriter dbg = openLog ();
            dbg.println (ID + ": " + text);
            dbg.flush ();
            dbg.close ();
        } catch (Exception ignore) {}
    }

/**
 * Write an exception to the debug log.
 */
    private void
    debug (Throwable t) {
        if (!DEBUG)
            return;
        try {
            PrintWriter dbg = openLog ();
            dbg.print (ID + ": ");
            t.printStackTrace (dbg);
            dbg.flush ();
            dbg.close ();
        } catch (Exception ignore) {}
    }

/**
 * Replace {path}/... expressions in value strings.
 * To access a few properties from the properties file.
 */
    private String
    expand (String value) {
        // Example: with rootdir "/opt/qfs", "{rootdir}/lib" gives "/opt/qfs/lib". An unknown "{x}"
        // is copied as is. The offsets 9, 9, 8 and 4 are the lengths of the tokens.
        int start = value.indexOf ("{");
        if (start < 0)
            return value;
        StringBuffer buf = new StringBuffer ();
        int last = 0;
        while (start >= 0) {
            buf.append (value.substring (last, start));
            // {rootdir}/base dir
            if (value.substring (start).startsWith ("{rootdir}")) {
                buf.append (rootdir);
                last = start+9;
            // {basedir}/version dir
            } else if (value.substring (start).startsWith ("{basedir}")) {
                buf.append (basedir);
                last = start+9;
            // {logdir}
            } else if (value.substring (start).startsWith ("{logdir}")) {
                buf.append (logdir);
                last = start+8;
            // {id}
            } else if (value.substring (start).startsWith ("{id}")) {
                buf.append (ID);
                last = start+4;
            // sth. that isn't recognized: append as is.
            } else {
                buf.append ("{");
                last = start+1;
            }
            start = value.indexOf ("{", last);
        }
        buf.append (value.substring (last));
        return buf.toString ();
    }

/**
 * Open the log.
 * Calculate whether to append or not to implement sensible 2-hour limit.
 */
    private PrintWriter
    openLog ()
    throws IOException {
        // Only the first open in the JVM checks the age, since logChecked is static. A file last
        // written more than 2 hours ago (7,200,000 ms) is overwritten. A missing file has
        // lastModified 0 and is created fresh, and every later open appends.
        boolean append = true;
        if (!logChecked) {
            if (System.currentTimeMillis () - logFile.lastModified () > 2 * 60 * 60 * 1000)
                append = false;
            logChecked = true;
        }
        return new PrintWriter (new FileWriter (logFile.getAbsolutePath (), append));
    }

/**
 * Figure out what we are: engine and applet/plugin or WebStart.
 * Also determines whether the connection should be made asynchronously.
 */
    private void
    whatAreWe () {
        // "awt" is the default, also when no caller class is known. Otherwise the first known
        // class in the superclass chain decides.
        engine = "awt";
        Class curClass = callerClass;
        while (curClass != null) {
            if ("java.awt.EventQueue".equals (curClass.getName ())) {
                engine = "awt";
                break;
            } else if ("org.eclipse.swt.widgets.Display".equals (curClass.getName ())) {
                engine = "swt";
                break;
            } else if ("de.selsaren.apps.qftest.client.web.WebClientStarter"
                            .equals (curClass.getName ())) {
                engine = "web";
                break;
            } else if ("com.sun.javafx.tk.Toolkit".equals (curClass.getName ())) {
                engine = "fx";
                break;
            }
            else if ("javafx.scene.web.WebView".equals (curClass.getName ()) ||
                     "com.teamdev.jxbrowser.chromium.javafx.BrowserView".equals(
                         curClass.getName ()) ||
                     "com.teamdev.jxbrowser.chromium.swing.BrowserView".equals(
                         curClass.getName ()) ||
                     "org.eclipse.swt.browser.Browser".equals(curClass.getName ())
            ) {
                engine = "bweb";
                break;
            } else if ("de.selsaren.apps.qftest.client.android.AndroidClientStarter"
                            .equals (curClass.getName ())) {
                engine = "android";
                break;
            }
            curClass = curClass.getSuperclass ();
        }
        isPlugin = System.getProperty ("javaplugin.version") != null;
        String stack = "";
        try {
            // We want this stack trace, but we don't have an exception to
            // fetch it from ...
            throw new Exception ("Stack dump");
        } catch (Exception e) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            PrintWriter p = new PrintWriter (bos);
            e.printStackTrace (p);
            p.flush ();
            // The trace text starts with the exception's own line, so a real match is never at
            // index 0 and "> 0" is enough. An Oracle plugin match clears isPlugin, and WebStart,
            // plugin and AppletViewer are each only checked while nothing earlier matched.
            stack = bos.toString ();

            // See if we're running with the Oracle JavaPlugin,
            // detected by sun.applet.PluginMain.main in the stack trace.
            if (stack.indexOf ("sun.applet.PluginMain.main") > 0) {
                isPlugin = false;
                isOJPlugin = true;
                isOJVM = true;
            }

            // WebStart is detected by the jnlpx.home property
            isWebStart = !pluginOnly && System.getProperty ("jnlpx.home") != null;

            // See if we're running with the Java Plugin
            if (!isPlugin && !isOJPlugin && !isWebStart &&
                ((stack.indexOf ("at sun.plugin2.main.client.PluginMain") > 0) ||
                 (stack.indexOf ("sun.plugin.JavaRunTime.initEnvironment") > 0))
            )
                isPlugin = true;

            if (!isPlugin && !isOJPlugin && !isWebStart) {
                // Finally, see if we're running in a Java AppletViewer
                isAppletViewer = stack.indexOf ("sun.applet.AppletViewer.<init>") > 0;
            }
            // A non-empty value turns legacy mode on only for "true" (any case); any other value
            // turns it off.
            String envLegacy = Environment.getEnv ("QFTEST_STARTUP_LEGACY");
            if (envLegacy != null && envLegacy.length () > 0)
                isLegacy = "true".equalsIgnoreCase (envLegacy);
            if (isLegacy)
                System.err.println ("Legacy mode");
            // Async is the default for AWT under WebStart or a plugin outside legacy mode.
            // QFTEST_STARTUP_ASYNC below overrides this either way.
            if ("awt".equals (engine) && !isLegacy && (isWebStart || isPlugin || isOJPlugin))
                isAsync = true;
            String envAsync = Environment.getEnv ("QFTEST_STARTUP_ASYNC");
            if (envAsync != null && envAsync.length () > 0)
                isAsync = "true".equalsIgnoreCase (envAsync);
        }
    }

/**
 * Maybe delay a connection step.
 * For step -1 the default is 3 seconds under the Java Plugin or WebStart
 * and 1 second in other asynchronous environments, otherwise 0.
 * QFTEST_STARTUP_DELAY_ followed by the step number in the environment
 * overrides the delay in milliseconds.
 */
    protected void
    maybeDelay (int step) {
        int delay = 0;
        String suffix = "";
        if (step == -1) {
            if (isPlugin | isOJPlugin | isWebStart) {
                delay = 3000;
                suffix = " (default value)";
            } else if (isAsync) {
                delay = 1000;
                suffix = " (default value)";
            }
        }
        // For step -1 the variable is named "QFTEST_STARTUP_DELAY_-1". A non-numeric value is
        // logged and the default kept.
        String envDelay = Environment.getEnv ("QFTEST_STARTUP_DELAY_" + step);
        if (envDelay != null) {
            try {
                delay = Integer.parseInt (envDelay);
                suffix = "";
            } catch (NumberFormatException nfe) {
                debug (nfe);
            }
        }
        // Zero or a negative value means no delay. An interrupt just ends the wait early.
        if (delay > 0) {
            System.err.println ("Delaying SUT connection step " + step + " for " + delay +
                                " ms." + suffix);
            debug ("Delaying SUT connection step " + step + " for " + delay + " ms." + suffix);
            try {
                Thread.sleep (delay);
            } catch (InterruptedException ie) {}
        }
    }
    /**
* Check for a certain Java version.
* @param major acceptible major version (<U>1</U>.4.2), can be -1 for don't care
* @param medium acceptible medium version (1.<U>4</U>.2), can be -1 for don't care
* @param minor acceptible minor version (1.4.<U>2</U>), can be -1 for don't care
* @param sub acceptible subversion (1.4.2<U>_06</U>), can be -1 for don't care
* @return true if all criteria are met
*/
    private boolean
    isJavaVersion (int major, int medium, int minor, int sub) {
        // A -1 argument matches any value of that component.
        parseVersion ();
        return
            (major < 0 || major == majorVersion) &&
            (medium < 0 || medium == mediumVersion) &&
            (minor < 0 || minor == minorVersion) &&
            (sub < 0 || sub == subVersion);
    }

/**
* Check for a certain Java version to be at least.
* @param major acceptible major version (<U>1</U>.4.2), can be -1 for don't care
* @param medium acceptible medium version (1.<U>4</U>.2), can be -1 for don't care
* @param minor acceptible minor version (1.4.<U>2</U>), can be -1 for don't care
* @param sub acceptible subversion (1.4.2<U>_06</U>), can be -1 for don't care
* @return true if current version is at least as specified
*/
    private boolean
    isJavaVersionAtLeast (int major, int medium, int minor, int sub) {
        parseVersion ();
        // Example: on "11.0.2", asking for at least (1, 8, -1, -1) returns true at once because 1
        // < 11.
        if (major >= 0 && major < majorVersion)
            return true;
        if (major > majorVersion)
            return false;
        if (medium >= 0 && medium < mediumVersion)
            return true;
        if (medium > mediumVersion)
            return false;
        if (minor >= 0 && minor > minorVersion)
            return false;
        if (sub >= 0 && sub > subVersion)
            return false;
        return true;
    }

/**
* Parse the java version into ints.
* Retrieve the "java.version" system property, try to split it into integers.
* The result is stored in majorVersion, mediumVersion, minorVersion and subVersion.
*/
    private synchronized void
    parseVersion () {
        if (majorVersion >= 0)
            // Done that, got that
            return;
        // Zeroing first marks the parse as done even when it fails halfway, so it runs only once
        // per JVM. "1.8.0_202" gives 1, 8, 0, 202; "11.0.2" gives 11, 0, 2, 0. A version without
        // '.' keeps all four at 0.
        majorVersion = 0;
        mediumVersion = 0;
        minorVersion = 0;
        subVersion = 0;
        String version = System.getProperty ("java.version");
        // Hmm, every version needs at least a major + medium version digit
        int idx = version.indexOf ('.');
        if (idx <= 0)
            return;
        try {
            majorVersion = Integer.parseInt (version.substring (0, idx));
        } catch (NumberFormatException nfe) {
            return;
        }
        version = version.substring (idx + 1);
        idx = version.indexOf ('.');
        if (idx <= 0)
            return;
        try {
            mediumVersion = Integer.parseInt (version.substring (0, idx));
        } catch (NumberFormatException nfe) {
            return;
        }
        // If that's all there is ....
        version = version.substring (idx + 1);
        if (version.length () == 0)
            return;
        // There may be a third component: build number
        // and a forth component separated by '_', e.g the
        // release/bug fix.
        idx = 0;
        while (idx < version.length () && Character.isDigit (version.charAt (idx)))
            ++idx;
        if (idx > 0) {
            try {
                minorVersion = Integer.parseInt (version.substring (0, idx));
            } catch (NumberFormatException nfe) {
                return;
            }
            // The sub version follows a single separator character after the minor digits.
            // Trailing text that does not parse leaves subVersion at 0.
            if (idx < version.length () - 1) {
                try {
                    subVersion = Integer.parseInt (version.substring (idx + 1));
                } catch (NumberFormatException nfe) {
                    return;
                }
            }
        }
    }

/**
 * The primary work horse: the ClassLoader for QF-Test and SUT classes.
 * Additional features are associated delegate ClassLoaders.
 */
    public
    class Loader
    extends URLClassLoader {

        /**
         * Shadows the outer flag. It only governs the verbose tracing guarded by "if (DEBUG)" in
         * this class. debug() itself still checks the outer static DEBUG, so unguarded messages
         * are logged whenever the connector logs.
         */
        private boolean DEBUG = false;

/**
 * To produce indented diagnostics.
 */
        private int indent = 0;

/**
 * Whether de.selsaren.lib.log.* classes should be shared with parent application.
 */
        private boolean sharedLogClasses;

/**
 * The loader specified by caller, if any, to delegate to first.
 */
        private ClassLoader preLoader;

/**
 * Additional delegates.
 */
        private ArrayList delegates;

/**
 * AllPermission instance.
 */
        private AllPermission allPerms = new AllPermission ();

/**
 * Create an instance.
 * Delegate the creation to the superclass.
 *
 * @param urls          url list
 * @param parent        ClassLoader to delegate to if we can't contribute
 * @param preLoader     ClassLoader to delegate first, if any
 */
        public
        Loader (URL [] urls, ClassLoader parent, ClassLoader preLoader) {
            super (urls, parent);
            this.preLoader = preLoader;
            // qflib.sharelogclasses is a qflib.* key, so fetchPaths may already have copied it
            // into the system properties from accessibility.properties or qfconnect.properties.
            // The loader is built only after that.
            sharedLogClasses =
                new Boolean (System.getProperty ("qflib.sharelogclasses", "false")).booleanValue ();
            DEBUG |= "true".equalsIgnoreCase (Environment.getEnv ("QFTEST_DEBUG_CONNECTOR_LOADER"));
            debug ("sharedLogClasses: " + sharedLogClasses);
            debug ("Loader domain: " + Loader.this.getClass ().getProtectionDomain ());
            // Assertions start off. QFTEST_LOADER_ENABLE_ASSERTIONS holds a comma-separated
            // package list, and "true" is shorthand for "de.selsaren".
            clearAssertionStatus ();
            String assertions = Environment.getEnv ("QFTEST_LOADER_ENABLE_ASSERTIONS");
            if ("true".equalsIgnoreCase (assertions))
                assertions = "de.selsaren";
            debug ("Assertions: " + assertions);
            if (assertions != null) {
                String [] packs = assertions.split (",");
                for (int i = 0; i < packs.length; i++)
                    setPackageAssertionStatus (packs [i], true);
            }
        }

/**
 * Return the default permissions plus an AllPermission instance.
 */
        public PermissionCollection
        getPermissions (CodeSource cs) {
            // Every code source loaded by this loader gets AllPermission on top of the defaults.
            if (DEBUG)
                debug ("cs: " + cs);
            PermissionCollection pc = super.getPermissions (cs);
            pc.add (allPerms);
            return pc;
        }

/**
 * Load a class.
 * First, check whether we already have it.
 * Some XML and JNIWrapper packages are taken from the parent first.
 * Then try to load the class out of our own URLs.
 * Then delegate to the base class.
 * Finally try the additional delegates, if any.
 */
        protected Class
        loadClass (final String name, final boolean resolve)
        throws ClassNotFoundException {
            final StringBuffer output = new StringBuffer ();
            for (int i = 0; i < indent; i++)
                output.append ("...");
            output.append (name);
            if (DEBUG)
                debug ("name: " + output.toString ());
            ++indent;
            try {
                // Class loading order: already loaded, then parent-first for the XML and
                // JNIWrapper packages, then this loader's own URLs (child-first), then the parent,
                // then the added delegates. Each step that succeeds returns at once.
                return
                    AccessController.doPrivileged (
                        new PrivilegedExceptionAction<Class> () {
                            public Class
                            run ()
                            throws ClassNotFoundException {
                                ClassNotFoundException first = null;
                                Class c;
                                try {
                                    long startTime = System.currentTimeMillis ();
                                    long prevTime = startTime;
                                    long nextTime = startTime;
                                    // First check whether we already loaded it.
                                    c = findLoadedClass (name);
                                    if (c == null) {
                                        if (DEBUG)
                                            debug ("name: " + name);
                                        // some foreign dependencies ...
                                        if (name.startsWith ("com.jniwrapper.") ||
                                            name.startsWith ("javax.xml.") ||
                                            name.startsWith ("org.apache.xerces") ||
                                            name.startsWith ("org.apache.xml") ||
                                            name.startsWith ("org.apache.html") ||
                                            name.startsWith ("org.apache.wml") ||
                                            name.startsWith ("org.w3c.") ||
                                            name.startsWith ("org.xml.")
                                        ) {
                                            // prefer parent
                                            try {
                                                c = Loader.super.loadClass (name, resolve);
                                                if (resolve)
                                                    resolveClass (c);
                                                if (DEBUG)
                                                    debug ("prefer parent - c: " + c);
                                                return c;
                                            } catch (Throwable ignored) {}
                                        }
                                        nextTime = System.currentTimeMillis ();
                                        // Look in our own URLs, sharing the log classes if requested
                                        try {
                                            // With qflib.sharelogclasses set, de.selsaren.lib.log
                                            // classes come from the system loader, then the parent
                                            // chain, and only then from our own URLs. The hosting
                                            // application and QF-Test then share one copy of those
                                            // classes.
                                            if (sharedLogClasses &&
                                                name.startsWith ("de.selsaren.lib.log")
                                            ) {
                                                try {
                                                    c = ClassLoader.
                                                        getSystemClassLoader ().
                                                            loadClass (name);
                                                    if (DEBUG)
                                                        debug ("qflib.log - System c: " + c);
                                                } catch (ClassNotFoundException cnf) {
                                                    try {
                                                        c = Loader.super.loadClass (
                                                            name, resolve
                                                        );
                                                        if (DEBUG)
                                                            debug ("qflib.log - c: " + c);
                                                    } catch (ClassNotFoundException cnf2) {
                                                        c = findClass (name);
                                                        if (DEBUG)
                                                            debug ("my c: " + c);
                                                    }
                                                }
                                            } else {
                                                c = findClass (name);
                                                if (DEBUG)
                                                    debug ("my c: " + c);
                                            }
                                        } catch (ClassNotFoundException cnf) {
                                            if (DEBUG)
                                                debug ("not found: " + name);
                                            first = cnf;
                                        } catch (LinkageError le) {
                                            // A LinkageError usually means the class got defined
                                            // meanwhile, e.g. by a concurrent load. The already
                                            // loaded class is used instead, and c stays null if
                                            // there is none.
                                            debug ("LinkageError When looking for " + name);
                                            debug (le);
                                            c = findLoadedClass (name);
                                            debug ("Loaded class now: " + c);
                                        }
                                        prevTime = nextTime;
                                        nextTime = System.currentTimeMillis ();
                                        if (DEBUG) {
                                            debug (name + " - " + (prevTime - startTime) + ", " +
                                                   (nextTime - prevTime));
                                        }
                                    }
                                    // It's not ours: try the parent
                                    if (c == null) {
                                        try {
                                            c = Loader.super.loadClass (name, resolve);
                                            if (DEBUG)
                                                debug ("base - c: " + c);
                                            return c;
                                        } catch (ClassNotFoundException cnf) {
                                            // fall through to the delegates
                                        } finally {
                                            prevTime = nextTime;
                                            nextTime = System.currentTimeMillis ();
                                            if (DEBUG)
                                                debug (name + " - " + (nextTime - prevTime));
                                        }
                                    }
                                    // Try our additional delegates, skipping standard,
                                    // QF-Test and Groovy packages
            	                    if (c == null && // just fall through otherwise
                                        delegates != null && 
                                        !name.startsWith ("java.") && !name.startsWith ("javax.") &&
                                        !name.startsWith ("javax$") && !name.startsWith ("de.selsaren.") &&
                                        !name.startsWith ("de.selsaren$") && !name.startsWith ("de$qfs$") &&
                                        !name.startsWith ("groovy.") && !name.startsWith ("org.codehaus.groovy.") &&
                                        !name.startsWith ("groovyjarjarantlr.")
                                    ) {
                                        // Delegates are tried in list order, so one added with
                                        // first=true wins. The first loader that finds the class
                                        // returns it.
                                        for (int i = 0; i < delegates.size (); i++) {
                                            ClassLoader cl = (ClassLoader) delegates.get (i);
                                            long stime = System.currentTimeMillis ();
                                            try {
                                                if (DEBUG)
                                                    debug ("delegate: " + cl + ", c: " + name);
                                                c = cl.loadClass (name);
                                                return c;
                                            } catch (ClassNotFoundException cnf) {
                                                if (DEBUG) {
                                                    debug ("failed");
                                                    debug (cnf);
                                                }
                                            } finally {
                                                if (DEBUG) {
                                                    debug (
                                                        "delegate: " + cl +
                                                        ", c: " + name + " - " +
                                                        (System.currentTimeMillis () - stime)
                                                    );
                                                }
                                            }
                                        }
                                    }

                                    // Reached without an exception only when a LinkageError left
                                    // no loaded class and the parent and delegates failed too.
                                    if (c == null) {
                                        if (first != null)
                                            throw first;
                                        debug ("Huh? No class and no exception either?");
                                        throw new ClassNotFoundException (name);
                                    }
                                    if (resolve)
                                        resolveClass (c);
                                    if (DEBUG)
                                        debug ("final c: " + c + " - " + c.getClassLoader ());
                                    return c;
                                } finally {
                                    --indent;
                                }
                            }
                        }
                   );
               } catch (PrivilegedActionException pae) {
                   // The action only throws ClassNotFoundException, so this cast always holds.
                   throw (ClassNotFoundException) pae.getException ();
               }
        }

        /**
         * Find a resource.
         * Checks the loaded jars first before delegating to super.getResource(String).
         * @param name the resource.
         * @return the url if the resource was found or <code>null</code> otherwise.
         */
        public URL getResource (String name) {
            URL resource = findResource (name);
            if (resource == null || resource.getPath ().matches (".*/qftest.*/lib/endorsed/.*")) {
                URL foundResource = super.getResource (name);
                if (foundResource != null) {
                    return foundResource;
                }
            }
            return resource;
        }

        /**
         * Find resources of a certain name in our own URLs.
         * @param name the name of the resources
         * @return an enumeration of the resources found.
         */
        public Enumeration getResources (String name) throws IOException {
            // Only this loader's own URLs are searched; the parent chain and the delegates never
            // contribute here.
            Vector resources = new Vector ();
            Enumeration resEnum;
            resEnum = findResources (name);
            while (resEnum.hasMoreElements ()) {
                resources.add (resEnum.nextElement ());
            }
            return resources.elements ();
        }
/**
 * Get a resource as stream.
 * For QF-Test, Python, Groovy and JNA resources the jar/file protocols
 * are opened directly.
 */
        public InputStream
        getResourceAsStream (String name) {
            // For important resources: the qf directories
            if (name.startsWith ("de/selsaren/") ||
                // python stuff
                name.startsWith ("org/apache/bsf") ||
                name.startsWith ("org/python") ||
                name.startsWith ("META-INF/services/org.python") ||
                // groovy / jna stuff
                name.startsWith ("com/sun/jna") ||
                name.startsWith ("META-INF/dgminfo")
            ) {
                URL url = findResource (name);
                if (DEBUG)
                    debug ("getResourceAsStream for " + name + " - url: " + url);
                if (url == null)
                    return null;
                InputStream ret = null;
                try {
                    if ("jar".equals (url.getProtocol ())) {
                        String path = url.getFile ();
                        // A jar URL's file part looks like "file:/opt/x.jar!/de/selsaren/a.properties".
                        // That splits into "/opt/x.jar" and the entry "de/selsaren/a.properties", after
                        // dropping the leading '/'. The check "> 5" requires a path between
                        // "file:" and '!'.
                        if (path.startsWith ("file:") && path.indexOf ("!") > 5) {
                            // split after stripping "file:"
                            String [] parts = path.substring (5).split ("!");
                            JarFile jf = new JarFile (URLDecoder.decode (parts [0], "UTF-8"));
                            if (DEBUG)
                                debug ("jf: " + jf);
                            JarEntry je = jf.getJarEntry (URLDecoder.decode (parts [1].substring (1), "UTF-8"));
                            if (DEBUG)
                                debug ("je: " + je);
                            // closing the stream closes the jar opened for it
                            ret = new FilterInputStream (jf.getInputStream (je)) {
                                public void close () throws IOException {
                                    super.close ();
                                    jf.close ();
                                }
                            };
                            if (DEBUG)
                                debug ("ret: " + ret);
                            return ret;
                        }
                    } else if ("file".equals (url.getProtocol ())) {
                        String path = url.getFile ();
                        ret = new FileInputStream (URLDecoder.decode (path, "UTF-8"));
                        if (DEBUG)
                            debug ("ret: " + ret);
                        return ret;
                    }
                    // let the original impl from ClassLoader do it ...
                } catch (Throwable t) {
                    debug (t);
                }
                // A de/selsaren/ resource that could not be opened directly yields null and is never
                // looked up in the parent chain.
                if (name.startsWith ("de/selsaren/"))
                    // for QF-Test: forget about the "system" loader above us...
                    return null;
                if (DEBUG)
                    debug ("calling super.getResourceAsStream for " + name);
            }
            // A NullPointerException from the superclass lookup is turned into a null result.
            try {
                return super.getResourceAsStream (name);
            } catch (NullPointerException ex) {
                debug (ex);
                return null;
            }
        }

/**
 * Add a delegate ClassLoader for class loading.
 * Creates the list on the fly when necessary.
 *
 * @param cl the ClassLoader
 */
        public synchronized void
        addClassLoader (ClassLoader cl) {
            addClassLoader (cl, false);
        }

/**
 * Add a delegate ClassLoader for class loading.
 * Creates the list on the fly when necessary.
 *
 * @param cl the ClassLoader
 * @param first aim for first place
 */
        public synchronized void
        addClassLoader (ClassLoader cl, boolean first) {
            debug ("addClassLoader - loader: " + cl + ", front: " + first);
            // The preLoader and this loader itself are never delegates; that prevents delegating
            // back into ourselves.
            if (cl == preLoader) {
                debug ("addClassLoader - Not adding preLoader");
                return;
            }
            if (cl == this) {
                debug ("addClassLoader - Not adding this");
                return;
            }
            // Removing first keeps every loader in the list at most once. Adding a known loader
            // again just moves it to the front or the end.
            if (delegates == null) {
                delegates = new ArrayList ();
            } else {
                // Just in case ...
                delegates.remove (cl);
            }
            if (first)
                delegates.add (0, cl);
            else
                delegates.add (cl);
        }

/**
 * To see whether this loader delegates to the given loader.
 */
        public synchronized boolean
        delegatesToClassLoader (ClassLoader cl) {
            // Only the direct parent and the delegates count, not the parent's ancestors.
            return
                getParent () == cl ||
                (delegates != null && delegates.contains (cl));
        }
    }

    /**
     * Environment values, where those read from an env file take precedence over the process
     * environment.
     */
    public static class Environment {

        /** Detect if we run with Windows */
        private static final boolean OS_IS_WINDOWS =
            System.getProperty ("os.name").startsWith ("Windows");

        /**
         * Names are stored via transformName, so on Windows the lookup is case-insensitive like
         * the real environment.
         */
        private static Map<String, String> environment =
            new HashMap<String, String> ();

        /**
         * Initialize environment variables.
         * We expect the qftest.envfile property to point to a file with environment
         * values in the form of name=value lines.
         * If that is not present, try _qftest.env in the temp directory,
         * if that exists and is fresh.
         */
        public static void init () {
            // qftest.envfile wins, and "{home}" in it becomes user.home. Otherwise _qftest.env in
            // TEMP (Windows) or TMP, or else in qftest.tmpdir, is used only when written less than
            // 120000 ms (2 minutes) ago. Read errors are ignored.
            File envFile = null;
            String envFilePath = System.getProperty ("qftest.envfile");
            if (envFilePath != null) {
                envFilePath = envFilePath.replace ("{home}", System.getProperty ("user.home"));
                envFile = new File (envFilePath);
            }
            if (envFile == null) {
                // Go after the temp dir from the environment...
                String tempDirPath = System.getenv (OS_IS_WINDOWS ? "TEMP" : "TMP");
                if (tempDirPath == null) {
                    // Try once again, this time via the qftest.tmpdir property.
                    tempDirPath = System.getProperty ("qftest.tmpdir");
                    if (tempDirPath != null) {
                        tempDirPath = tempDirPath.replace ("{home}", System.getProperty ("user.home"));
                    }
                }
                if (tempDirPath != null) {
                    File tempDir = new File (tempDirPath);
                    if (tempDir.isDirectory ()) {
                        // Only use a file that is fresh
                        envFile = new File (tempDir, "_qftest.env");
                        if (!envFile.exists () ||
                            System.currentTimeMillis () - envFile.lastModified () >= 120000)
                            // 120 seconds
                            envFile = null;
                    }
                }
            }
            if (envFile != null) {
                try {
                    readFromFile (envFile);
                } catch (IOException e) {}
            }
        }

        public static String getEnv (String name) {
            String localName = transformName (name);
            synchronized (environment) {
                // already read in from file?
                if (environment.containsKey (localName))
                    return environment.get (localName);
                // Names not read from a file come from the real process environment.
                return System.getenv (name);
            }
        }

        public static void setEnv (String name, String value) {
            synchronized (environment) {
                environment.put (transformName (name), value);
            }
        }

        /**
         * Decode a 7bit-ASCII encoded string.
         * Each '*' followed by 4 hex digits is replaced by the character with that code.
         * Decoding stops at an incomplete or invalid sequence.
         * @param s the string
         * @return the decoded string
         */
        public static String from7Bit (String s) {
            // Example: "ab*0041c" becomes "abAc". Decoding stops at a '*' with fewer than 4
            // following characters or with non-hex digits, keeping what was decoded so far.
            if (s == null)
                return null;
            if (s.indexOf ("*") < 0)
                return s;
            StringBuffer buf = new StringBuffer ();
            for (int i = 0; i < s.length (); i++) {
                char c = s.charAt (i);
                if (c != '*') {
                    buf.append (c);
                    continue;
                }
                // start of an encoded character
                if (i + 4 >= s.length ())
                    // premature end: bail out
                    break;
                try {
                    c = (char) Integer.parseInt (s.substring (i + 1, i + 5), 16);
                    buf.append (c);
                    // Jump over the 4 hex digits
                    i += 4;
                } catch (NumberFormatException nfe) {
                    break;
                }
            }
            return buf.toString ();
        }

        public static void readFromFile (File envFile) throws IOException {
            BufferedReader r =
                new BufferedReader (
                    new FileReader (envFile)
                );
            try {
                for (String line = r.readLine (); line != null; line = r.readLine ()) {
                    // Split at the first '=': "A=b=c" sets A to "b=c". Lines without '=' or with
                    // an empty name are skipped. A later line for the same name overrides an
                    // earlier one.
                    int idx = line.indexOf ("=");
                    if (idx > 0)
                        setEnv (
                            line.substring (0, idx),
                            line.substring (idx + 1)
                        );
                }
            } finally {
                r.close ();
            }
        }

        /**
         * Windows environment names are case-insensitive, so they are compared in upper case
         * there.
         */
        private final static String transformName (String name) {
            return OS_IS_WINDOWS ? name.toUpperCase () : name;
        }
    }
}
