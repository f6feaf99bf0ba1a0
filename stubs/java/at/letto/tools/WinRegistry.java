// Stand-in for the maker's tools library: reads a string value from the Windows registry through "reg query".
package at.letto.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class WinRegistry {

    public static final int HKEY_CURRENT_USER  = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /** Liefert den Wert oder null, wenn er nicht gelesen werden kann */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String root;
        if (hkey == HKEY_LOCAL_MACHINE) root = "HKLM";
        else if (hkey == HKEY_CURRENT_USER) root = "HKCU";
        else throw new IllegalArgumentException("hkey=" + hkey);
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return null;
        try {
            Process p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName).redirectErrorStream(true).start();
            String value = null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] parts = line.trim().split("\\s{2,}|\\t", 3);
                    if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_"))
                        value = parts[2];
                }
            }
            p.waitFor();
            return value;
        } catch (Exception e) {
            return null;
        }
    }
}
