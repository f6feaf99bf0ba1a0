package at.letto.setupservice.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Konfigurationsdatei letto.conf des Setup-Services (key=value).
 * Nicht gesetzte Werte werden aus den Voreinstellungen des Betriebssystems berechnet,
 * die mit setLinux(), setWindows() oder setMac() gewählt werden.
 */
public class LettoSetupConfigFile {

    // Voreinstellungen des Betriebssystems
    private static String defaultLettoPath  = "/opt/letto";
    private static String defaultLinuxUser  = "letto";
    private static String defaultScriptExt  = ".sh";
    private static String defaultMaxima     = "/usr/bin/maxima";
    private static String defaultTex        = "/usr/bin/pdflatex";
    private static String defaultInkscape   = "/usr/bin/inkscape";

    public static void setLinux() {
        defaultLettoPath = "/opt/letto";
        defaultLinuxUser = "letto";
        defaultScriptExt = ".sh";
        defaultMaxima    = "/usr/bin/maxima";
        defaultTex       = "/usr/bin/pdflatex";
        defaultInkscape  = "/usr/bin/inkscape";
    }

    public static void setWindows() {
        defaultLettoPath = "C:/opt/letto";
        defaultLinuxUser = "";
        defaultScriptExt = ".bat";
        defaultMaxima    = "C:/maxima/bin/maxima.bat";
        defaultTex       = "pdflatex";
        defaultInkscape  = "C:/Program Files/Inkscape/bin/inkscape.exe";
    }

    public static void setMac() {
        defaultLettoPath = "/opt/letto";
        defaultLinuxUser = "letto";
        defaultScriptExt = ".sh";
        defaultMaxima    = "/usr/local/bin/maxima";
        defaultTex       = "/Library/TeX/texbin/pdflatex";
        defaultInkscape  = "/Applications/Inkscape.app/Contents/MacOS/inkscape";
    }

    private final File file;
    private final Properties properties = new Properties();

    public LettoSetupConfigFile(String path) {
        this.file = new File(path);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception ex) {
                System.out.println("cannot read " + file.getAbsolutePath());
            }
        }
    }

    public boolean existsPropertiesFile() {
        return file.isFile();
    }

    /** schreibt alle Werte (auch die Voreinstellungen) in die Datei */
    public void save() {
        for (String key : new String[]{"setup_letto_docker", "setup_letto_local", "setup_init", "database_configured",
                "linux_user", "letto_path", "letto_docker_home", "docker_compose_home",
                "letto_tomee_tomeedir", "letto_tomee_script_start", "letto_tomee_letto_war",
                "letto_tomee_dir_images", "letto_tomee_dir_photos", "letto_tomee_dir_plugins",
                "letto_tomee_dir_projekte", "letto_tomee_dir_js", "letto_lti_home",
                "letto_local_maxima", "letto_local_tex", "letto_local_inkscape"}) {
            properties.setProperty(key, getPropertyString(key));
        }
        try {
            if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, "LeTTo setup configuration");
            }
        } catch (Exception ex) {
            System.out.println("cannot write " + file.getAbsolutePath());
        }
    }

    /** Wert aus der Datei oder die Voreinstellung */
    public String getPropertyString(String key) {
        String value = properties.getProperty(key);
        if (value != null) return value.trim();
        return defaultValue(key);
    }

    private String defaultValue(String key) {
        switch (key) {
            case "setup_letto_docker":
            case "setup_letto_local":
            case "database_configured":  return "false";
            case "setup_init":           return "true";
            case "linux_user":           return defaultLinuxUser;
            case "letto_path":           return defaultLettoPath;
            case "letto_docker_home":    return getLettopath() + "/docker";
            case "docker_compose_home":  return getDockerpath() + "/compose/letto";
            case "letto_tomee_tomeedir": return getLettopath() + "/tomee";
            case "letto_tomee_script_start": return getLettopath() + "/lettostart" + defaultScriptExt;
            case "letto_tomee_script_stop":   return getLettopath() + "/lettostop" + defaultScriptExt;
            case "letto_tomee_script_update": return getLettopath() + "/lettoupdate" + defaultScriptExt;
            case "letto_tomee_script_status": return getLettopath() + "/lettostatus" + defaultScriptExt;
            case "letto_tomee_letto_war":    return getTomEEpath() + "/webapps/letto.war";
            case "letto_tomee_dir_images":   return getLettopath() + "/images";
            case "letto_tomee_dir_photos":   return getLettopath() + "/photos";
            case "letto_tomee_dir_plugins":  return getLettopath() + "/plugins";
            case "letto_tomee_dir_projekte": return getLettopath() + "/projekte";
            case "letto_tomee_dir_js":       return getLettopath() + "/js";
            case "letto_lti_home":       return getLettopath() + "/lti";
            case "letto_local_maxima":   return defaultMaxima;
            case "letto_local_tex":      return defaultTex;
            case "letto_local_inkscape": return defaultInkscape;
            case "letto_database_url":   return "jdbc:mysql://localhost:3306/letto";
            case "lti_database_url":     return "jdbc:mysql://localhost:3306/lettolti";
            default:                     return "";
        }
    }

    public void setPropertyString(String key, String value) {
        properties.setProperty(key, value == null ? "" : value);
    }

    private boolean getBoolean(String key) {
        return getPropertyString(key).equalsIgnoreCase("true");
    }

    public boolean getSetupLettoDocker() { return getBoolean("setup_letto_docker"); }
    public void setSetupLettoDocker(boolean value) { setPropertyString("setup_letto_docker", "" + value); }

    public boolean getSetupLettoLocal() { return getBoolean("setup_letto_local"); }
    public void setSetupLettoLocal(boolean value) { setPropertyString("setup_letto_local", "" + value); }

    public boolean getSetupInit() { return getBoolean("setup_init"); }
    public void setSetupInit(boolean value) { setPropertyString("setup_init", "" + value); }

    public boolean getDatabaseConfigured() { return getBoolean("database_configured"); }

    public String getLinuxUser()  { return getPropertyString("linux_user"); }
    public String getLettopath()  { return getPropertyString("letto_path"); }
    public String getTomEEpath()  { return getPropertyString("letto_tomee_tomeedir"); }
    public String getLTIpath()    { return getPropertyString("letto_lti_home"); }
    public String getDockerpath() { return getPropertyString("letto_docker_home"); }
    public void setDockerpath(String path) { setPropertyString("letto_docker_home", path); }

    public String getLettoDatabaseUrl()          { return getPropertyString("letto_database_url"); }
    public String getLettoDatabaseUser()         { return getPropertyString("letto_database_user"); }
    public String getLettoDatabasePassword()     { return getPropertyString("letto_database_password"); }
    public String getLettoDatabaseRootPassword() { return getPropertyString("letto_database_root_password"); }
    public String getLtiDatabaseUrl()            { return getPropertyString("lti_database_url"); }
    public String getLtiDatabaseUser()           { return getPropertyString("lti_database_user"); }
    public String getLtiDatabasePassword()       { return getPropertyString("lti_database_password"); }
    public String getSicherungDatabaseUser()     { return getPropertyString("sicherung_database_user"); }
    public String getSicherungDatabasePassword() { return getPropertyString("sicherung_database_password"); }
}
