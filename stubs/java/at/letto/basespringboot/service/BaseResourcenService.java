// Stand-in for the maker's spring-boot base library: reads and copies text files from the classpath.
package at.letto.basespringboot.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.springframework.core.io.ClassPathResource;

public class BaseResourcenService {

    /** Liefert die Zeilen der Textdatei aus dem Classpath oder null, wenn sie fehlt */
    public Vector<String> loadTextFileFromResource(String path) {
        try (InputStream in = new ClassPathResource(path).getInputStream();
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Vector<String> ret = new Vector<>();
            String line;
            while ((line = r.readLine()) != null) ret.add(line);
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /** Kopiert die Datei aus dem Classpath nach target und liefert eine Meldungszeile */
    public String copyTextFileFromResource(String path, String target) {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            File f = new File(target);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "copied " + path + " to " + target + "\n";
        } catch (Exception e) {
            return "cannot copy " + path + " to " + target + "\n";
        }
    }
}
