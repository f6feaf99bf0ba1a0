package at.letto.tools;

import java.io.InputStream;
import java.util.Locale;
import java.util.jar.Manifest;

/**
 * Stand-in for the maker's tools library: static facts about the running server
 * (operating system, local/debug flags, own build revision).
 */
public class ServerStatus {

    /** Läuft der Service lokal (Entwicklung) */
    public static boolean isLocal = "true".equalsIgnoreCase(System.getProperty("letto.local", System.getenv("LETTO_LOCAL")));

    /** Läuft der Service im Debug-Modus */
    public static boolean isDebug = "true".equalsIgnoreCase(System.getProperty("letto.debug", System.getenv("LETTO_DEBUG")));

    private static String os() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isLinux() {
        String os = os();
        return os.contains("linux") || os.contains("nux") || os.contains("nix");
    }

    public static boolean isWindows() {
        return os().startsWith("windows");
    }

    public static boolean isMac() {
        return os().contains("mac");
    }

    /**
     * Eigene Build-Revision: erste Zeile von revision.txt im Classpath, sonst
     * Implementation-Version des Manifests, sonst ""
     */
    public static String getRevision() {
        try (InputStream in = ServerStatus.class.getClassLoader().getResourceAsStream("revision.txt")) {
            if (in != null) {
                String s = new String(in.readAllBytes(), "UTF-8").trim();
                if (s.length() > 0) return s.split("\\r?\\n")[0].trim();
            }
        } catch (Exception ignored) { }
        try (InputStream in = ServerStatus.class.getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF")) {
            if (in != null) {
                String v = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
                if (v != null) return v.trim();
            }
        } catch (Exception ignored) { }
        return "";
    }
}
