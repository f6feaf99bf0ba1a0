// Stand-in for the maker's tools library: text-file helpers, recursive delete, file-name cleanup
// and a plain synchronous system call.
package at.letto.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class Cmd {

    /** reads a text file (UTF-8, else ISO-8859-1) as lines; a missing or unreadable file gives an empty Vector */
    public static Vector<String> readfile(File file) {
        Vector<String> ret = new Vector<>();
        if (file == null || !file.isFile()) return ret;
        try {
            ret.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (MalformedInputException e) {
            try {
                ret.addAll(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        return ret;
    }

    public static Vector<String> readfile(String path) {
        return readfile(new File(path));
    }

    /** writes every element as one line (UTF-8), creates missing parent folders */
    public static boolean writelnfile(List<String> lines, File file) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines) sb.append(s).append("\n");
        return write(sb.toString(), file);
    }

    /** writes the elements as they are, without adding line ends */
    public static boolean writefile(List<String> data, File file) {
        StringBuilder sb = new StringBuilder();
        for (String s : data) sb.append(s);
        return write(sb.toString(), file);
    }

    private static boolean write(String text, File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** deletes a file or a folder with all its content */
    public static boolean removeFile(File file) {
        if (file == null || !file.exists() && !Files.isSymbolicLink(file.toPath())) return false;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] files = file.listFiles();
            if (files != null) for (File f : files) removeFile(f);
        }
        return file.delete();
    }

    /** turns any text into a part of a file name */
    public static String renameFile(String name) {
        if (name == null) return "";
        String s = name.replaceAll("[\\\\/:*?\"<>|\\s\\p{Cntrl}]+", "_");
        if (s.length() > 80) s = s.substring(0, 80);
        return s;
    }

    /** runs a command line (split at blanks), waits for its end and returns its standard output; "" on failure */
    public static String systemcall(String cmdline) {
        try {
            List<String> args = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(cmdline);
            while (st.hasMoreTokens()) args.add(st.nextToken());
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            p.getOutputStream().close();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(bos);
            }
            p.waitFor();
            return bos.toString();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
