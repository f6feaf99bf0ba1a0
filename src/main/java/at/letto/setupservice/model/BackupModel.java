/*
 * Form model for backup settings with preset defaults, plus the dump file and backup directory
 * lists to show.
 */
package at.letto.setupservice.model;

import at.letto.setupservice.dto.BackupDirectoryInfoDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BackupModel {

    private String userAction;

    private boolean localBackup = true;
    /**
     * Daily backup time kept as hour:minute text, defaulting to half past midnight.
     */
    private String timeDailyBackup = "0:30";
    private boolean stopLetto = true;
    /**
     * Threshold in megabytes; the default of 10000 MB is 10 GB in decimal units.
     */
    private int minFreeDiskspaceMB = 10000;

    /**
     * Of the three backup groups, only database backup starts enabled; every day-of-week and
     * monthly flag starts off.
     */
    private boolean databaseBackup = true;
    private boolean databaseDayofWeekBackup = false;
    private boolean databaseMonthlyImage = false;

    private boolean imagesBackup = false;
    private boolean imagesDayofWeekBackup = false;
    private boolean imagesMonthlyImage = false;

    private boolean projekteBackup = false;
    private boolean projekteDayofWeekBackup = false;
    private boolean projekteMonthlyImage = false;

    private boolean refreshLetsEncryptAuto = true;
    private boolean checkLicenseAuto = true;

    private String uploadFilename = "";

    private List<FileInfoDto> databaseDumpFileList = new ArrayList<>();

    // Liste mit Inhalt der Backup Verzeichnisse
    private List<BackupDirectoryInfoDto> backupDirectoryInfoDtoList = new ArrayList<>();
}
