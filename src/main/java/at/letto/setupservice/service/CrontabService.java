package at.letto.setupservice.service;

import at.letto.setupservice.configFiles.SchuleEnv;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Tägliche Prüfungen: freier Speicherplatz und Datenbank-Dumps der Schulen
 */
@Service
public class CrontabService {

    private final Logger logger = LoggerFactory.getLogger(CrontabService.class);

    /** ein Dump, der älter ist, wird gemeldet */
    public static final long DUMP_MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private final DockerService dockerService;
    private final BackupService backupService;

    public CrontabService(DockerService dockerService, BackupService backupService) {
        this.dockerService = dockerService;
        this.backupService = backupService;
    }

    /** Warnung, wenn im Docker-Verzeichnis weniger Platz frei ist als das Backup mindestens braucht */
    public void checkHarddiskMemory() {
        int free = dockerService.freeDiskSpaceMB();
        int min = backupService.loadBackupModel().getMinFreeDiskspaceMB();
        if (free < min) {
            logger.warn("free disk space in " + dockerService.getDockerPath() + " is " + free + " MB, less than the backup minimum of " + min + " MB");
        } else {
            logger.info("free disk space in " + dockerService.getDockerPath() + ": " + free + " MB");
        }
    }

    /** Warnung für jede Schule, deren Datenbank-Dump fehlt oder älter als ein Tag ist */
    public void checkDatabaseDump() {
        for (SchuleEnv schule : dockerService.getSchulenEnv()) {
            String path = dockerService.getDatabaseDumpFilePath(schule.envID);
            if (path == null || path.length() == 0) {
                logger.warn("database dump of school " + schule.school + " is missing");
                continue;
            }
            File dump = new File(path);
            if (System.currentTimeMillis() - dump.lastModified() > DUMP_MAX_AGE_MS) {
                logger.warn("database dump of school " + schule.school + " is older than one day: " + path);
            }
        }
    }
}
