package at.letto.setupservice.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**Speichert hochgeladene Dateien in einem Verzeichnis.
 */
@Service
public class UploadService {

    /**Schreibt die hochgeladene(n) Datei(en) des Requests unter ihrem Namen in das Verzeichnis.
     * Ist das Verzeichnis leer, kommt es aus dem Formularfeld directoryName.
     *
     * @param request          Multipart-Request, von Spring schon gelesen
     * @param uploadDirectory  Zielverzeichnis oder ""
     * @return die zuletzt geschriebene Datei
     * @throws Exception wenn keine Datei gesendet wurde oder sie nicht geschrieben werden kann
     */
    public File handleUpload(HttpServletRequest request, String uploadDirectory) throws Exception {
        MultipartHttpServletRequest multipart = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (multipart == null) throw new IOException("no multipart request");
        if (uploadDirectory == null || uploadDirectory.trim().length() == 0) {
            uploadDirectory = request.getParameter("directoryName");
            if (uploadDirectory == null || uploadDirectory.trim().length() == 0) throw new IOException("no directory");
        }
        File directory = new File(uploadDirectory);
        directory.mkdirs();
        File result = null;
        for (MultipartFile part : multipart.getFileMap().values()) {
            if (part.isEmpty() || part.getOriginalFilename() == null) continue;
            String name = Paths.get(part.getOriginalFilename()).getFileName().toString();
            if (name.length() == 0) continue;
            File file = new File(directory, name);
            Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            result = file;
        }
        if (result == null) throw new IOException("no file uploaded");
        return result;
    }
}
