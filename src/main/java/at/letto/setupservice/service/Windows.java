/*
 * Locates Windows executables and reads Windows registry values. The three `find*` methods for
 * Maxima, pdflatex and Inkscape, and `findWindows`, all try the same sources in order: the first
 * line printed by the `where` command, then a depth-limited scan under the registry's program
 * directory, then scans under `C:\`. The recursive `find` overloads do the scanning, and the
 * optional masks narrow which directories are entered at each level. The registry readers all go
 * through `readHKLM`, which turns failures into an empty string.
 */
package at.letto.setupservice.service;

import at.letto.tools.Cmd;
import at.letto.tools.WinRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class Windows {
    /**
     * Searches `verz` for a file whose name equals `cmd`, ignoring case, descending at most
     * `rekursiv` directory levels. Each level uses the first mask to filter subdirectories and
     * passes the remaining masks down, so the masks act as a per-depth path pattern. Once the
     * masks run out, the search continues unfiltered through the plain overload. Example: with
     * masks "[pP]rog.*" and "[mM]axima.*" and depth 5, level one only enters "Program Files"-like
     * folders and level two only "maxima…" folders; the remaining three levels are unrestricted.
     */
    public  static File find(String cmd, File verz, int rekursiv, String... dirMask) {
        if (verz.exists() && verz.isDirectory()){
            File[] files = verz.listFiles();
            // The try sits inside the loop, so an error on one entry, such as an unreadable
            // subdirectory, skips only that entry and the scan goes on with its siblings.
            for (File file : files) try {
                // A match among the entries is returned before any subdirectory is descended, but
                // only in listing order, so the first hit found depth-first wins.
                if (file.isFile() && file.getName().equalsIgnoreCase(cmd)) {
                    return file;
                }
                if (file.isDirectory() && rekursiv > 0) {
                    if (dirMask.length > 0) {
                        if (file.getName().matches(dirMask[0])) {
                            File ret;
                            if (dirMask.length > 1) {
                                String[] dm = new String[dirMask.length - 1];
                                for (int i = 1; i < dirMask.length; i++) dm[i - 1] = dirMask[i];
                                if ((ret = find(cmd, file, rekursiv - 1, dm)) != null) return ret;
                            } else {
                                if ((ret = find(cmd, file, rekursiv - 1)) != null) return ret;
                            }
                        }
                    } else {
                        File ret;
                        if ((ret = find(cmd, file, rekursiv - 1)) != null) return  ret;
                    }
                }
            }catch (Exception e) {
            };
        }
        return null;
    }

    /**
     * Depth-first, unfiltered variant: a depth of 0 checks only the entries directly in `verz`,
     * and each recursion lowers the depth by one.
     */
    public  static File find(String cmd, File verz, int rekursiv) {
        if (verz.exists() && verz.isDirectory()){
            File[] files = verz.listFiles();
            for (File file : files) try {
                if (file.isFile() && file.getName().equalsIgnoreCase(cmd)) {
                    return file;
                }
                File ret;
                if (file.isDirectory() && rekursiv > 0) {
                    if ((ret = find(cmd, file, rekursiv - 1)) != null) return ret;
                }
            }catch (Exception e) {
            };
        }
        return null;
    }

    public  static File find(String cmd, String verz, int rekursiv) {
        return find(cmd, new File(verz), rekursiv);
    }

    public  static File find(String cmd, String verz, int rekursiv, String... dirMask) {
        return find(cmd, new File(verz), rekursiv, dirMask);
    }

    public static File findWindows(String cmd) {
        File ret = null;
        try {
            // Only the first output line of `where` is used, since `where` can list several
            // matches. `split` on an optional CR before LF handles Windows line endings.
            String path = at.letto.tools.Cmd.systemcall("where " + cmd).trim().split("\\r?\\n")[0];
            ret = new File(path);
            if (ret.exists()) return ret;
            // An empty program path from `readHKLM` gives a `File` that does not exist, so this
            // step then finds nothing and the `C:\` scan follows.
            if ((ret = find(cmd, getProgramPath(), 4)) != null) return ret;
            if ((ret = find(cmd, "C:\\", 5)) != null) return ret;
        } catch (Exception e) {};
        return ret;
    }

    /**
     * ermittelt üblicherweise C:\Windows
     */
    public static String getSystemRoot() {
        return readHKLM("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "SystemRoot");
    }

    public static String getPath() {
        return readHKLM("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "Path");
    }

    public static String getProgramPath() {
        return readHKLM("SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "ProgramFilesDir");
    }

    /**
     * Reads a string value below HKEY_LOCAL_MACHINE. The listed reflection exceptions and a null
     * result both yield "", so callers never receive null.
     */
    private static String readHKLM(String key, String name) {
        String value = "";
        try {
            // Read a value from the Windows Registry
            value = WinRegistry.readString(
                    WinRegistry.HKEY_LOCAL_MACHINE,
                    key, // Key
                    name);    // ValueName
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NullPointerException e) {}
        if (value==null) value="";
        return value;
    }

    public static String getWindowsVersion() {
        return readHKLM("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName");
    }


    public static File findMaxima() {
        File ret = null;
        try {
            String path = at.letto.tools.Cmd.systemcall("where maxima.bat").trim().split("\\r?\\n")[0];
            ret = new File(path);
            if (ret.exists()) return ret;
            // Falls back from the program directory to a masked scan of `C:\`, then to a deeper
            // scan limited to `Prog…` folders and then Maxima folders.
            if ((ret = find("maxima.bat", getProgramPath(), 4,"[mM]axima.*")) != null) return ret;
            if ((ret = find("maxima.bat", "C:\\", 4, "[mM]axima.*")) != null) return ret;
            if ((ret = find("maxima.bat", "C:\\", 5,"[pP]rog.*","[mM]axima.*")) != null) return ret;
        } catch (Exception e) {};
        return ret;
    }

    public static File findPdfLatex() {
        File ret = null;
        try {
            String path = at.letto.tools.Cmd.systemcall("where pdflatex.exe").trim().split("\\r?\\n")[0];
            ret = new File(path);
            if (ret.exists()) return ret;
            // The `(?i)` flag makes the TeX folder mask case-insensitive, unlike the
            // character-class masks used for Maxima.
            if ((ret = find("pdflatex.exe", getProgramPath(), 4,"(?i).*tex.*")) != null) return ret;
            if ((ret = find("pdflatex.exe", "C:\\", 4,"(?i).*tex.*")) != null) return ret;
            if ((ret = find("pdflatex.exe", "C:\\", 5,"[pP]rog.*","(?i).*tex.*")) != null) return ret;
        } catch (Exception e) {};
        return ret;
    }

    public static File findInkscape() {
        File ret = null;
        try {
            String path = at.letto.tools.Cmd.systemcall("where inkscape.exe").trim().split("\\r?\\n")[0];
            ret = new File(path);
            if (ret.exists()) return ret;
            if ((ret = find("inkscape.exe", getProgramPath(), 4,".*scape.*")) != null) return ret;
            if ((ret = find("inkscape.exe", "C:\\", 4,".*scape.*")) != null) return ret;
            if ((ret = find("inkscape.exe", "C:\\", 5,"[pP]rog.*",".*scape.*")) != null) return ret;
        } catch (Exception e) {};
        return ret;
    }

 }
