// Stand-in for the maker's tools library: reading and writing simple key=value config files and text files.
package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FileMethods {

    /** Liest eine Konfigurationsdatei mit Zeilen "key=value"; Leerzeilen und Zeilen mit # werden übergangen */
    public static HashMap<String,String> loadConfigFile(File file) throws IOException {
        HashMap<String,String> ret = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            int i = l.indexOf('=');
            if (i < 0) continue;
            ret.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
        }
        return ret;
    }

    /** Schreibt die Werte als "key=value"-Zeilen, nach dem Schlüssel sortiert */
    public static void writeConfigFile(Map<String,String> data, File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String,String> e : new TreeMap<>(data).entrySet())
            lines.add(e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    public static List<String> readFileInList(String path) throws IOException {
        return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    }
}
