package at.letto.tools;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the maker's tools library: HTTP GET of text and binary files with
 * short timeouts, so that an absent server costs little.
 */
public class WebGet {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Liest die URL als Bytes; RuntimeException wenn sie nicht gelesen werden kann */
    public static byte[] getUrlByteArray(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(REQUEST_TIMEOUT).GET().build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
            return response.body();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted: " + url, ex);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("cannot read " + url + ": " + ex.getMessage(), ex);
        }
    }

    /** Liest die URL als Text (UTF-8) */
    public static String getUrlString(String url) {
        return new String(getUrlByteArray(url), StandardCharsets.UTF_8);
    }

    /** Liest die URL als Text-Zeilen */
    public static Vector<String> getUrlStringVector(String url) {
        String s = getUrlString(url);
        Vector<String> lines = new Vector<>(Arrays.asList(s.split("\\r?\\n", -1)));
        if (lines.size() > 0 && lines.lastElement().isEmpty()) lines.remove(lines.size() - 1);
        return lines;
    }

    /** Liest die URL als Text-Zeilen, null wenn sie nicht gelesen werden kann */
    public static Vector<String> readURL(String url) {
        try {
            return getUrlStringVector(url);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Speichert die URL in der Datei target, true bei Erfolg */
    public static boolean readFileFromURL(String url, File target) {
        try {
            byte[] data = getUrlByteArray(url);
            Files.write(target.toPath(), data);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
