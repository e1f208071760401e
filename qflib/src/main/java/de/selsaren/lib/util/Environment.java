package de.selsaren.lib.util;

import de.selsaren.lib.log.QFLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;

import lombok.NonNull;

/**
 * Copy of the process environment held in a Properties object. Changes affect only this copy, not
 * the running process or later System.getenv results. On Windows, names are upper-cased because
 * variable names there are not case sensitive.
 */
public class Environment {

    static private final QFLogger logger = new QFLogger("de.selsaren.lib.util.Environment");

    /**
     * This is decided once, when the class is initialized.
     */
    static private final boolean OS_IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

    /**
     * Snapshot taken when this class is initialized; later changes to the process environment are
     * not seen.
     */
    static private Environment instance = new Environment();

    /**
     * Liste der Variablen
     */
    private Properties environment;

    public Environment() {
        if(logger.level >= 7) logger.lvlBuild(7, "Environment()", 87).log();
        initEnvironment();
    }

    /**
     * Erzeugt eine Enviroment Objekt aus einem vorgegebenen Environment Objekt.
     * @param environment die Liste aus der dieses Objekt seine Daten hat.
     */
    public Environment(Properties environment) {
        super();
        if(logger.level >= 7) logger.lvlBuild(7, "Environment(Properties)", 100).addDetail("environment", environment).log();
        // The given object is kept, not copied, so changes made through either side are shared.
        // Names already in it are not upper-cased.
        if (environment == null) this.environment = new Properties();
        else this.environment = environment;
    }

    /**
     * Starts from the process environment; entries from the file then override variables of the
     * same name.
     */
    public Environment(@NonNull File extraEnvironment) throws IOException {
        super();
        if(logger.level >= 7) logger.lvlBuild(7, "Environment(File)", 120).addDetail("extraEnvironment", extraEnvironment).log();

        if(extraEnvironment == null) throw new IllegalArgumentException("extraEnvironment is null");

        initEnvironment();

        readFromFile(extraEnvironment);
    }

    /**
     * Holt das Singelton der Umgebungsvariablen.
     * @return die Instanz die Umgebungsvariable
     */
    static public @NonNull Environment instance() {
        if(logger.level >= 7) logger.lvlBuild(7, "instance()", 137).log();
        return instance;
    }

    /**
     * Stellt die Daten einer Properties Liste als Feld dar.
     * @param env die Liste mit den Informationen
     * @return das entsprechende Feld
     */
    static final public @NonNull String[] asArray(Properties env) {
        if(logger.level >= 7) logger.lvlBuild(7, "asArray(Properties)", 152).addDetail("env", env).log();
        if (env == null) return new String[0];
        String[] entries;

        // Properties is a Hashtable that locks on itself, so holding its lock keeps the size and
        // the iteration consistent against concurrent updates.
        synchronized (env) {
            entries = new String[env.size()];
            int index = 0;

            for (Iterator it = env.entrySet().iterator(); it.hasNext();) {
                Entry e = (Entry) it.next();

                // Builds NAME=value entries, the form Runtime.exec expects for an environment;
                // keys must be Strings.
                entries[index++] = (String) e.getKey() + "=" + e.getValue();
            }
        }
        return entries;
    }

    public final boolean isAvailable() {
        return true;
    }

    /**
     * Liste den Container mit den Enviroment Daten zurueck.
     * @return der Container mit den Daten
     */
    public final Properties getEnvironment() {
        if(logger.level >= 7) logger.lvlBuild(7, "getEnvironment()", 197).log();
        synchronized (this) {
            // Rebuilds from the process environment after setEnvironment(null). The returned
            // object is live, not a copy.
            if (environment == null) initEnvironment();
        }
        return environment;
    }

    /**
     * Speichert einen bekannten Enviroment Container.
     * @param environment der Container
     */
    public final void setEnvironment(Properties environment) {
        if(logger.level >= 7) logger.lvlBuild(7, "setEnvironment(Properties)", 215).addDetail("environment", environment).log();
        this.environment = environment;
    }

    /**
     * Liest eine Environment Variable aus.
     * @param name der Variablenname
     * @return der Inhalt der Variablen
     */
    public String getEnv(String name) {
        if(logger.level >= 7) logger.lvlBuild(7, "getEnv(String)", 232).addDetail("name", name).log();
        return getEnvironment().getProperty(transformName(name));
    }

    /**
     * Schreibt eine Environment Variable.
     * @param name der Variablenname
     * @param value der Inhalt der Variablen
     */
    public void setEnv(String name, String value) {
        if(logger.level >= 7) logger.lvlBuild(7, "setEnv(String,String)", 247).addDetail("name", name).addDetail("value", value).log();
        if(value == null) {
            if(logger.level >= 3) logger.lvlBuild(3, "setEnv(String,String)", 250).add("Setting null value for ").add(name).log();
            // Properties rejects null values, so null is stored as an empty string.
            value = "";
        }
        getEnvironment().put(transformName(name), value);
    }

    /**
     * Loescht eine Environment Variable
     * @param name der Name der Variable
     */
    public void unsetEnv(String name) {
        if(logger.level >= 7) logger.lvlBuild(7, "unsetEnv(String)", 263).addDetail("name", name).log();
        getEnvironment().remove(transformName(name));
    }

    /**
     * Liest weitere Environment Variablen aus einer Datei ein
     * @param extraEnvironment die Datei die gelesen wird
     * @throws IOException ggf die Lese Exception
     */
    public void readFromFile(@NonNull File extraEnvironment) throws IOException {
        if(logger.level >= 7) logger.lvlBuild(7, "readFromFile(File)", 278).addDetail("extraEnvironment", extraEnvironment).log();
        
        if(extraEnvironment == null) throw new IllegalArgumentException("extraEnvironment is null");

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(extraEnvironment));

            String zeile = br.readLine();
            while (zeile != null) {
                // Splits at the first '='. A line without '=', or starting with it, is skipped;
                // the value keeps any later '=' and surrounding spaces. Names go through
                // transformName, as in setEnv.
                int pos = zeile.indexOf("=");
                if (pos > 0) environment.setProperty(transformName(zeile.substring(0, pos)), zeile.substring(pos + 1));

                zeile = br.readLine();
            }
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch(Throwable t) {
                    if(logger.level >= 9) logger.lvlBuild(9, "readFromFile(File)", 298).add("t", t).log();
                }
            }
        }
    }

    /**
     * Stellt die Daten als Feld dar.
     * @return das Feld mit den Daten
     */
    public @NonNull String[] asArray() {
        if(logger.level >= 7) logger.lvlBuild(7, "asArray()", 312).log();
        // Reads the field directly, so a null environment gives an empty array.
        return asArray(environment);
    }

    /**
     * Liest die aktuelle Umgebung
     */
    private final void initEnvironment() {
        if(logger.level >= 7) logger.lvlBuild(7, "initEnvironment()", 327).log();
        environment = new Properties();
        for(Entry<String, String> e : System.getenv().entrySet()) {
            environment.put(transformName(e.getKey()), e.getValue());
        }
    }

    private final @NonNull String transformName(@NonNull String name) {
        if(name == null) throw new IllegalArgumentException("name is null");
        // getEnv, setEnv, unsetEnv and initEnvironment all pass names through here.
        return OS_IS_WINDOWS ? name.toUpperCase() : name;
    }
}
