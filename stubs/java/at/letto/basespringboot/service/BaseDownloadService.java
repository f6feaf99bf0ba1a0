// Stand-in for the maker's spring-boot base library: sends a file as a download.
package at.letto.basespringboot.service;

import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

public class BaseDownloadService {

    /** Schickt die Datei als Anhang mit dem Namen filename, dem Typ nach der Endung und ihrer Länge */
    public void download(HttpServletResponse response, File file, String filename) throws IOException {
        MediaType type = MediaTypeFactory.getMediaType(filename).orElse(MediaType.APPLICATION_OCTET_STREAM);
        response.setContentType(type.toString());
        response.setContentLengthLong(file.length());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "") + "\"");
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
            out.flush();
        }
    }
}
