package at.letto.setupservice.service;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Log-Dateien des Setup-Services im Verzeichnis setup des Log-Verzeichnisses:
 * Systemstatus-Log je Tag (systemstatus-yyyy-MM-dd.log), Archivierung der Logs vergangener Tage
 * in archiv/yyyy-MM-dd
 */
@Service
public class LogFileService {

    private final Logger logger = LoggerFactory.getLogger(LogFileService.class);

    private final DockerService dockerService;

    /** Datum im Namen einer Log-Datei: am Anfang (Befehls-Logs) oder nach "systemstatus-" */
    private static final Pattern DATED_LOG = Pattern.compile("^(?:systemstatus-)?(\\d{4}-\\d{2}-\\d{2})[_.].*");

    public LogFileService(DockerService dockerService) {
        this.dockerService = dockerService;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Verzeichnis der Logs des Setup-Services */
    public File getSetupLogDir() {
        return new File(dockerService.getLogDirectoryPath() + "/setup");
    }

    /** Systemstatus-Log des Tages */
    public File getSystemStatusFile(Date date) {
        return new File(getSetupLogDir(), "systemstatus-" + day(date) + ".log");
    }

    /**
     * Hängt den Systemstatus der letzten Analyse als Zeile im Format von SystemStatusDto an das
     * Systemstatus-Log des Tages an.
     */
    public void logSystemStatus() {
        File file = getSystemStatusFile(new Date());
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            writer.write(dockerService.getSystemStatusDto().toString() + "\n");
        } catch (IOException ex) {
            logger.error("cannot write " + file.getAbsolutePath());
        }
    }

    /**
     * Verschiebt alle Logs vergangener Tage (Systemstatus-Logs und Befehls-Logs) in das
     * Archiv-Verzeichnis archiv/yyyy-MM-dd ihres Tages
     */
    public void archiveLogFiles() {
        String today = day(new Date());
        File setupLogDir = getSetupLogDir();
        for (File dir : new File[]{setupLogDir, new File(setupLogDir, "cmd")}) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                Matcher m = DATED_LOG.matcher(f.getName());
                if (!f.isFile() || !m.matches()) continue;
                String date = m.group(1);
                if (date.compareTo(today) >= 0) continue;
                File archiv = new File(setupLogDir, "archiv/" + date + (dir.equals(setupLogDir) ? "" : "/" + dir.getName()));
                archiv.mkdirs();
                try {
                    Files.move(f.toPath(), new File(archiv, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    logger.error("cannot archive " + f.getAbsolutePath());
                }
            }
        }
    }
}
