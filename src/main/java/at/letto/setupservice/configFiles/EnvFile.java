package at.letto.setupservice.configFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A docker-compose .env file: KEY=VALUE lines, comments and blank lines.
 * Lines are kept in their order, so comments and unknown keys survive a write.
 * A line is split at its first '=' (Base64 values contain '='). A value with '$' is written
 * single-quoted, so compose takes it literally; quotes are stripped when the value is read.
 */
public class EnvFile {

    protected File file;

    /** all lines of the file in their order */
    protected List<String> lines = new ArrayList<>();

    public EnvFile(File file) {
        this.file = file;
        loadFile();
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    /** reads the file again; a missing file gives an empty env */
    public void loadFile() {
        lines = new ArrayList<>();
        try {
            if (file != null && file.exists())
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                    lines.add(line.replace("\r", ""));
        } catch (Exception ex) {
            System.out.println("cannot read " + file);
        }
    }

    /** writes the file, creating it and its parent directories */
    public void writeFile() {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            System.out.println("cannot write " + file);
        }
    }

    /** index of the line that sets key, or -1 */
    private int indexOf(String key) {
        for (int i = 0; i < lines.size(); i++) {
            String k = keyOf(lines.get(i));
            if (k != null && k.equals(key)) return i;
        }
        return -1;
    }

    /** key of a KEY=VALUE line, null for comments and blank lines */
    protected static String keyOf(String line) {
        String l = line.trim();
        if (l.startsWith("#")) return null;
        int p = l.indexOf('=');
        if (p <= 0) return null;
        return l.substring(0, p).trim();
    }

    /** all keys in the order of the file */
    public List<String> keys() {
        List<String> ret = new ArrayList<>();
        for (String line : lines) {
            String k = keyOf(line);
            if (k != null) ret.add(k);
        }
        return ret;
    }

    public boolean containsKey(String key) {
        return indexOf(key) >= 0;
    }

    /** value of key without its quotes, null if the key is absent */
    public String getVar(String key) {
        int i = indexOf(key);
        if (i < 0) return null;
        String line = lines.get(i);
        String v = line.substring(line.indexOf('=') + 1).trim();
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\"")))
            v = v.substring(1, v.length() - 1);
        return v;
    }

    public Integer getVarInteger(String key) {
        try {
            return Integer.parseInt(getVar(key).trim());
        } catch (Exception ex) {
            return null;
        }
    }

    /** true/false, null if the key is absent or empty */
    public Boolean getVarBoolean(String key) {
        String v = getVar(key);
        if (v == null || v.trim().length() == 0) return null;
        return Boolean.parseBoolean(v.trim());
    }

    /** value of key, "" if the key is absent */
    public String getString(String key) {
        String v = getVar(key);
        return v == null ? "" : v;
    }

    /** sets key in its line, or appends a line; a null value removes the key */
    public void setVar(String key, String value) {
        int i = indexOf(key);
        if (value == null) {
            if (i >= 0) lines.remove(i);
            return;
        }
        String line = key + "=" + (value.contains("$") ? "'" + value + "'" : value);
        if (i >= 0) lines.set(i, line);
        else lines.add(line);
    }

    public void setVar(String key, int value) {
        setVar(key, Integer.toString(value));
    }

    public void setVarInteger(String key, Integer value) {
        setVar(key, value == null ? null : value.toString());
    }

    public void setVarBoolean(String key, Boolean value) {
        setVar(key, value == null ? null : value.toString());
    }

    public void removeVar(String key) {
        int i;
        while ((i = indexOf(key)) >= 0) lines.remove(i);
    }
}
