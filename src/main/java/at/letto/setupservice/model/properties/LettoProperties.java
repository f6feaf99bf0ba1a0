package at.letto.setupservice.model.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.Properties;

/**
 * Pfade des Setup-Services: ROOT_PATH ist das Verzeichnis, in dem lettosetup.jar liegt
 * (oder das als System-Property letto_setup_host_path bzw. letto.path.setup angegebene Setup-Verzeichnis),
 * daneben liegen application.properties und der Keystore.
 * ROOT_PATH ist schon vor set_ROOT_PATH gesetzt.
 */
public class LettoProperties {

    public static String ROOT_PATH = rootPath(LettoProperties.class);

    public static String PROPERTIES_FILE = ROOT_PATH + "/application.properties";

    public static String KESTORE_FILE = ROOT_PATH + "/keystore.p12";

    /** Inhalt von PROPERTIES_FILE nach loadApplicationProperties */
    public static Properties applicationProperties = new Properties();

    /**
     * Setup-Verzeichnis: System-Property letto_setup_host_path oder letto.path.setup, sonst das Verzeichnis des Jars,
     * aus dem mainClass geladen wurde, sonst das Arbeitsverzeichnis
     */
    private static String rootPath(Class<?> mainClass) {
        String path = System.getProperty("letto_setup_host_path", System.getProperty("letto.path.setup"));
        if (path != null && path.trim().length() > 0) return new File(path.trim()).getAbsolutePath();
        try {
            CodeSource codeSource = mainClass.getProtectionDomain().getCodeSource();
            String location = codeSource.getLocation().toString();
            // verschachtelte Jars (jar:file:/x/lettosetup.jar!/BOOT-INF/classes!/)
            if (location.startsWith("jar:")) location = location.substring(4);
            int i = location.indexOf(".jar!");
            if (i >= 0) location = location.substring(0, i + 4);
            if (location.endsWith(".jar")) {
                File jarFile = new File(new URL(location).toURI());
                return jarFile.getParentFile().getAbsolutePath();
            }
        } catch (Exception ignored) { }
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }

    /** setzt ROOT_PATH und die davon abhängigen Dateien */
    public static void set_ROOT_PATH(Class<?> mainClass) {
        ROOT_PATH = rootPath(mainClass);
        PROPERTIES_FILE = ROOT_PATH + "/application.properties";
        KESTORE_FILE = ROOT_PATH + "/keystore.p12";
    }

    /** lädt PROPERTIES_FILE, sofern vorhanden */
    public static void loadApplicationProperties() {
        Properties properties = new Properties();
        File f = new File(PROPERTIES_FILE);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                properties.load(in);
            } catch (Exception ex) {
                System.out.println("cannot read " + PROPERTIES_FILE);
            }
        }
        applicationProperties = properties;
    }
}
