/*
 * Runs and schedules backups of a Docker-based installation, keeping rotating copies of the
 * database dumps and a run log in subdirectories of the backup path. loadBackupModel reads the
 * schedule and option flags from the setup env file and scans the dump and backup directories, and
 * saveBackupModel writes the flags back. cronEveryMinute checks the current minute of the day
 * against the configured times and, on a match, calls backup, which starts a Backup thread and
 * registers it with the command service. Backup.task clears the latest, weekday and month
 * directories, frees disk space, dumps and copies the databases, checks licences, renews the
 * certificate and writes an HTML log. The backupRunning flag, set under a lock on this service,
 * keeps a second task from starting while one is active.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.configFiles.SetupEnvFile;
import at.letto.setupservice.dto.BackupDirectoryInfoDto;
import at.letto.setupservice.model.BackupModel;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupService {

    @Autowired
    private DockerService dockerService;

    @Autowired
    private CmdService cmdService;

    @Autowired
    private AnalyzeService analyzeService;

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private SetupUpdateService setupUpdateService;

    @Autowired
    private LizenzService lizenzService;

    /**
     * Set only by Backup.task inside a block synchronized on this service, and cleared in that
     * task's finally block or by Backup.stop; isBackupRunning reports it.
     */
    private boolean backupRunning = false;

    public BackupService() {
    }

    /*************************************************************
     *                     backup			                     *
     ************************************************************/

    public BackupModel loadBackupModel() {
        // Each setting is copied only when the env file holds a value, so a null entry leaves the
        // model's own default in place.
        BackupModel backupModel = new BackupModel();
        SetupEnvFile setupEnvFile = dockerService.dockerConfiguration.getSetupEnvFile();

        if ( setupEnvFile.getLocalBackup() != null ) backupModel.setLocalBackup( setupEnvFile.getLocalBackup() );
        if ( setupEnvFile.getRefreshLetsEncryptAuto() != null ) backupModel.setRefreshLetsEncryptAuto(setupEnvFile.getRefreshLetsEncryptAuto() );
        if ( setupEnvFile.getCheckLicenseAuto() != null ) backupModel.setCheckLicenseAuto( setupEnvFile.getCheckLicenseAuto() );

        if ( setupEnvFile.getTimeDailyBackup() != null ) backupModel.setTimeDailyBackup( setupEnvFile.getTimeDailyBackup() );
        if ( setupEnvFile.getBackupStopLetto() != null ) backupModel.setStopLetto( setupEnvFile.getBackupStopLetto() );
        if ( setupEnvFile.getBackupMinFreeDiskspaceMB() != null ) backupModel.setMinFreeDiskspaceMB( setupEnvFile.getBackupMinFreeDiskspaceMB() );

        if ( setupEnvFile.getDatabaseBackup() != null ) backupModel.setDatabaseBackup( setupEnvFile.getDatabaseBackup() );
        if ( setupEnvFile.getDatabaseDayofWeekBackup() != null ) backupModel.setDatabaseDayofWeekBackup( setupEnvFile.getDatabaseDayofWeekBackup() );
        if ( setupEnvFile.getDatabaseMonthlyImage() != null ) backupModel.setDatabaseMonthlyImage( setupEnvFile.getDatabaseMonthlyImage() );

        if ( setupEnvFile.getImageBackup() != null ) backupModel.setImagesBackup( setupEnvFile.getImageBackup() );
        if ( setupEnvFile.getImageDayofWeekBackup() != null ) backupModel.setImagesDayofWeekBackup( setupEnvFile.getImageDayofWeekBackup() );
        if ( setupEnvFile.getImageMonthlyImage() != null ) backupModel.setImagesMonthlyImage( setupEnvFile.getImageMonthlyImage() );

        if ( setupEnvFile.getProjekteBackup() != null ) backupModel.setProjekteBackup( setupEnvFile.getProjekteBackup() );
        if ( setupEnvFile.getProjekteDayofWeekBackup() != null ) backupModel.setProjekteDayofWeekBackup( setupEnvFile.getProjekteDayofWeekBackup() );
        if ( setupEnvFile.getProjekteMonthlyImage() != null ) backupModel.setProjekteMonthlyImage( setupEnvFile.getProjekteMonthlyImage() );

        String databaseDumpDirectoryName = dockerService.getDatabaseDumpDirectoryPath();
        File databaseDumpDirectory = new File( databaseDumpDirectoryName );

        // Only regular files directly inside the dump directory are listed; subdirectories are
        // skipped, and a missing or unreadable directory gives an empty list.
        List<FileInfoDto> files = new ArrayList<>();
        File folder = new File( databaseDumpDirectoryName );
        if (folder.exists()) {
            File[] listOfFiles = folder.listFiles();
            // where listOfFiles == null the directoy does not exist
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        files.add(new FileInfoDto(file));
                    }
                }
            }
        }
        backupModel.setDatabaseDumpFileList( files );

        // One entry is built per subdirectory of the backup path, such as latest or the weekday
        // and month directories that Backup.task creates; plain files at that level are ignored.
        backupModel.setBackupDirectoryInfoDtoList( new ArrayList<>() );
        List<BackupDirectoryInfoDto> backupDirectoryInfoDtoList = backupModel.getBackupDirectoryInfoDtoList();
        String backupDirectoryName = dockerService.getBackupDirectoryPath();
        File backupDirectory = new File( backupDirectoryName );
        if (backupDirectory.exists()) {
            File[] listOfFiles = backupDirectory.listFiles();
            // where listOfFiles == null the directoy does not exist
            if (listOfFiles != null) {
                // read all directorys
                for (File file : listOfFiles) {
                    if (file.isDirectory()) {
                        BackupDirectoryInfoDto dto = new BackupDirectoryInfoDto();
                        String name = file.getName();
                        String parent = file.getParentFile().getAbsolutePath();
                        dto.setDirectoryName( name );
                        dto.setParentDirectory( parent );
                        dto.setDirectory( file );
                        // Size sums only the files directly inside the subdirectory; nested
                        // directories are listed but their contents are not counted.
                        long size = 0;
                        Date date = null;
                        File[] dateien = file.listFiles();
                        if ( dateien != null ) {
                            // fill directory and files in directory
                            for ( File datei : dateien ) {
                                if ( datei.isDirectory() ) {
                                    dto.getDirectoryList().add( new FileInfoDto( datei ) );
                                } else if ( datei.isFile() ) {
                                    FileInfoDto info = new FileInfoDto( datei );
                                    dto.getFileList().add( info );
                                    size += info.getSize();
                                    // Keeps the newest file date, so files dated at times 3 and 5
                                    // give 5; with no files the date stays null.
                                    if ( date == null ) date = info.getDate();
                                    else if ( date.getTime() < info.getDate().getTime() ) date = info.getDate();
                                }
                            }
                        }
                        dto.setDate( date );
                        dto.setSize( size );
                        backupDirectoryInfoDtoList.add( dto );
                    } else if (file.isFile()) {
                    }
                }
            }
        }
        return backupModel;
    }

    public void saveBackupModel( BackupModel backupModel ) {
        // Every field is copied without null checks, unlike loadBackupModel, and writeFile then
        // persists the whole setup env file.
        SetupEnvFile setupEnvFile = dockerService.dockerConfiguration.getSetupEnvFile();

        setupEnvFile.setLocalBackup( backupModel.isLocalBackup() );
        setupEnvFile.setRefreshLetsEncryptAuto( backupModel.isRefreshLetsEncryptAuto() );
        setupEnvFile.setCheckLicenseAuto( backupModel.isCheckLicenseAuto() );

        setupEnvFile.setTimeDailyBackup( backupModel.getTimeDailyBackup() );
        setupEnvFile.setBackupStopLetto( backupModel.isStopLetto() );
        setupEnvFile.setBackupMinFreeDiskspaceMB(  backupModel.getMinFreeDiskspaceMB() );

        setupEnvFile.setDatabaseBackup( backupModel.isDatabaseBackup() );
        setupEnvFile.setDatabaseDayofWeekBackup( backupModel.isDatabaseDayofWeekBackup() );
        setupEnvFile.setDatabaseMonthlyImage( backupModel.isDatabaseMonthlyImage() );

        setupEnvFile.setImageBackup( backupModel.isImagesBackup() );
        setupEnvFile.setImageDayofWeekBackup( backupModel.isImagesDayofWeekBackup() );
        setupEnvFile.setImageMonthlyImage( backupModel.isImagesMonthlyImage() );

        setupEnvFile.setProjekteBackup( backupModel.isProjekteBackup() );
        setupEnvFile.setProjekteDayofWeekBackup( backupModel.isProjekteDayofWeekBackup() );
        setupEnvFile.setProjekteMonthlyImage( backupModel.isProjekteMonthlyImage() );

        setupEnvFile.writeFile();
    }

    public CmdThread backup( BackupModel backupModel ) {
        // The thread is started before it is registered with cmdService, and is returned so the
        // caller can follow its output.
        CmdThread cmdThread = new Backup( backupModel );
        cmdThread.start();
        cmdService.addThread( cmdThread );
        return cmdThread;
    }

    /**
     * Meant to run once per minute; all exceptions and errors are swallowed so a bad setting or
     * failed check never breaks the scheduler.
     */
    public void cronEveryMinute() {
        try {
            BackupModel backupModel = loadBackupModel();

            // Aktuelle Zeit ausrechnen
            Date actualDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime( actualDate );
            // Minute of the day in local time, so 14:05 gives 5 + 14*60 = 845.
            int timeMinute = cal.get( Calendar.MINUTE ) + cal.get( Calendar.HOUR_OF_DAY ) * 60;

            // DailyTime ausrechnen
            String[] backuptimesString = backupModel.getTimeDailyBackup().split( "[\\s\\,; ]+" );

            boolean makeBackup = false;
            for ( String t : backuptimesString ) {
                int minute = -1;
                Matcher m;
                // "02:30" gives 2*60 + 30 = 150 and matches when timeMinute is 150; any token that
                // fits neither pattern keeps -1 and never matches.
                if ( ( m = Pattern.compile("^(\\d+):(\\d+)$").matcher( t ) ).find() ) {
                    minute = Integer.parseInt( m.group(1) ) * 60 + Integer.parseInt( m.group(2) );
                }
                else if ( ( m = Pattern.compile("^(\\d+):(\\d+):(\\d+)$").matcher( t ) ).find() ) {
                    // For an hh:mm:ss token the seconds group is ignored, so "02:30:45" also gives
                    // 150.
                    minute = Integer.parseInt( m.group(1) ) * 60 + Integer.parseInt( m.group(2) );
                }
                if ( minute == timeMinute ) {
                    makeBackup = true;
                }
            }
            if ( makeBackup ) {
                CmdThread cmdThread = null;
                // Backup-Thread starten, abhängig vom Backup-Modus und davon, ob Docker läuft.
                if ( backupModel.isLocalBackup() && !dockerService.isDockerRunning() ) {
                    cmdThread = backup( backupModel );
                } else if ( !backupModel.isLocalBackup() && dockerService.isDockerRunning() ) {
                    cmdThread = backup( backupModel );
                }
            }
        } catch ( Exception | Error e ) {}
    }

    public boolean isBackupRunning() {
        return backupRunning;
    }

    /** Sichert die .env-Dateien von letto, setup und mysql mit Datum im Namen nach backup/env, wirft nie */
    public void backupEnvFiles() {
        try {
            File dir = new File( dockerService.getBackupDirectoryPath() + "/env" );
            dir.mkdirs();
            // Second-resolution stamp, so two calls within the same second write to the same names
            // and the second call overwrites the first through REPLACE_EXISTING.
            String stamp = new java.text.SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss" ).format( new Date() );
            File[] envFiles = {
                    dockerService.microServiceConfiguration.getLettoEnvFile(),
                    dockerService.microServiceConfiguration.getSetupEnvFile(),
                    dockerService.microServiceConfiguration.getMysqlEnvFile() };
            String[] names = { "letto", "setup", "mysql" };
            // Each copy has its own try block, so a missing or failing file is skipped without
            // affecting the others; names[i] must line up with envFiles[i].
            for ( int i = 0; i < envFiles.length; i++ ) {
                try {
                    if ( envFiles[i] != null && envFiles[i].isFile() )
                        Files.copy( envFiles[i].toPath(), new File( dir, stamp + "_" + names[i] + ".env" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
                } catch ( Exception e ) {}
            }
        } catch ( Exception | Error e ) {}
    }

    /**
     * An inner class, so it can use the service's injected services, the backupRunning flag and
     * the service instance as its lock.
     */
    public class Backup extends CmdThread {
        public BackupModel backupModel;

        public Backup( BackupModel backupModel ) {
            // The command interpreter mode follows the operating system reported by
            // analyzeService: batch on Windows, bash elsewhere.
            super( analyzeService.getRootPath(), analyzeService.getCmdCharset(), analyzeService.isWindows() ? CmdMode.BATCH : CmdMode.BASH, new String[]{ "import database-dump" });
            this.backupModel = backupModel;
        }

        /**
         * Logs the message to the thread's HTML error output and then throws, which unwinds task;
         * its finally block still clears backupRunning.
         */
        public void error( String msg ) {
            htmlErr( msg );
            throw new RuntimeException( msg );
        }

        /**
         * Clears the backup flag, and the database dump flag if it is set, before delegating to
         * the base stop.
         */
        @Override
        public void stop() {
            if ( backupRunning ) {
                backupRunning = false;
                if ( databaseService.isDumpRunning() ) {
                    databaseService.setDumpRunning( false );
                }
            }
            super.stop();
        }

        public void task() {
            // Checking and setting the flag inside one synchronized block keeps two tasks from
            // both seeing false and both starting.
            synchronized ( BackupService.this ) {
            if ( backupRunning ) {
                htmlErr( "Backup is already running! Backup stopped!" );
                // These early returns lie outside the try, so the finally block does not clear the
                // flag that belongs to the backup already running.
                return;
            }
            if ( databaseService.isDumpRunning() ) {
                htmlErr( "Database Dump is already running. Backup is stopped!" );
                return;
            }
            backupRunning = true;
            }
            try {

            htmlOut( "Backup started at " + Datum.formatDateTime( new Date() ) );

            long totalMemory;
            long freeMemory;
            long usableMemory;
            String databaseDumpDirectoryName = dockerService.getDatabaseDumpDirectoryPath();
            File databaseDumpDirectory = new File( databaseDumpDirectoryName );
            String backupDirectoryName = dockerService.getBackupDirectoryPath();
            File backupDirectory = new File( backupDirectoryName );

            // clean backup/latest
            htmlOut( "clear directory " + backupDirectoryName + "/latest" );
            String latestdir = backupDirectoryName + "/latest";
            File latest = new File( latestdir );
            // A failed removal is only reported; the run continues and mkdirs recreates the
            // directory if it is gone.
            Cmd.removeFile( latest );
            if ( latest.exists() ) {
                htmlErr( "cannot clear directory " + latest.getAbsolutePath() + " but backup is not stopped" );
            }
            try {
                latest.mkdirs();
            } catch ( Exception e ) {}

            // clean backup/weekday
            String weekdaydir = backupDirectoryName + "/" + Datum.dayOfWeekString( new Date() ).toLowerCase();
            File weekday = new File( weekdaydir );
            Cmd.removeFile( weekday );
            if ( weekday.exists() ) {
                htmlErr( "cannot clear directory " + weekday.getAbsolutePath() + " but backup is not stopped" );
            }
            try {
                weekday.mkdirs();
            } catch ( Exception e ) {}

            // clean backup/month if older than one month
            String monthdir = backupDirectoryName + "/" + Datum.monthString( new Date() ).toLowerCase();
            // Decides whether the month directory is refilled in this run; when it is kept, month
            // is set to null, which later skips the monthly dump copies and log.
            File month = new File( monthdir );
            if ( month.exists() ) {
                boolean remove = false;
                // On the first day of the month an existing directory is always wiped and
                // refilled, so every run on that day replaces the monthly copy.
                if ( Datum.day( new Date() ) == 1 ) {
                    remove = true;
                } else {
                    FileInfoDto fileInfoDto = new FileInfoDto( month );
                    // On other days the directory is kept if the date FileInfoDto reports for it
                    // falls in the current month and year, and wiped otherwise, for example when
                    // it is left from the same month of an earlier year.
                    if ( Datum.month( fileInfoDto.getDate() ) == Datum.month( new Date() ) && Datum.year( fileInfoDto.getDate() ) == Datum.year( new Date() ) ) {
                        remove = false;
                    } else {
                        remove = true;
                    }
                }
                if ( remove ) {
                    Cmd.removeFile( month );
                    if ( month.exists() ) {
                        htmlErr( "cannot clear directory " + month.getAbsolutePath() + " but backup is not stopped" );
                    }
                    try {
                        month.mkdirs();
                    } catch ( Exception e ) {
                    }
                } else month = null;
            } else {
                try {
                    // A missing month directory is created and month stays non-null, so this run
                    // fills it.
                    month.mkdirs();
                } catch ( Exception e ) {
                }
            }

            // check free memory
            // remove the oldest month first, then weekdays
            totalMemory = latest.getTotalSpace();
            freeMemory = latest.getFreeSpace();
            usableMemory = latest.getUsableSpace();
            boolean memoryok = true;
            // The setting is in MB, so 2000 MB needs 2000 * 1024 * 1024 = 2,097,152,000 usable
            // bytes; the 1024L keeps the product in long arithmetic.
            while ( usableMemory < backupModel.getMinFreeDiskspaceMB() * 1024L * 1024 && memoryok ) {
                File oldestDir = null;
                int m = Datum.month( new Date() );
                // Months are 1-based here, read through MONTH[i-1]; the search starts at the month
                // after the current one and wraps from 12 to 1, so in month 3 it checks 4, 5, ...,
                // 12, 1, 2, and the first existing directory is the oldest. The current month is
                // never deleted.
                for ( int i = ( m < 12 ? m+1 : 1 ); i!=m && oldestDir==null; i = ( i < 12 ? i+1:1 ) ) {
                    oldestDir = new File( backupDirectoryName + "/" + Datum.MONTH[i-1].toLowerCase() );
                    if ( !oldestDir.exists() || !oldestDir.isDirectory() ) oldestDir = null;
                }
                if ( oldestDir == null ) {
                    int w = Datum.dayOfWeek( new Date() );
                    // Weekdays run from 0 to 6 with the same wrap, so for w = 2 the order is 3, 4,
                    // 5, 6, 0, 1, and today's directory is never deleted.
                    for (int i = (w < 6 ? w + 1 : 0); i != w && oldestDir == null; i = (i < 6 ? i + 1 : 0)) {
                        oldestDir = new File(backupDirectoryName + "/" + Datum.WEEKDAYS[i].toLowerCase());
                        if (!oldestDir.exists() || !oldestDir.isDirectory()) oldestDir = null;
                    }
                }
                // When nothing is left to delete, or a deletion fails, memoryok turns false, which
                // ends the loop and skips the database dump.
                if ( oldestDir == null ) {
                    memoryok = false;
                } else {
                    Cmd.removeFile( oldestDir );
                    if ( oldestDir.exists() ) memoryok = false;
                }
                // Space is measured again after each deletion so the loop stops as soon as the
                // threshold is met.
                totalMemory = latest.getTotalSpace();
                freeMemory = latest.getFreeSpace();
                usableMemory = latest.getUsableSpace();
            }

            // The schools from the letto env file drive the per-school dumps, copies and licence
            // checks below.
            LettoEnvFile envFile = dockerService.dockerConfiguration.getLettoEnvFile();
            Vector<SchuleEnv> schulen = envFile.getSchulen();

            // Database Dump
            if ( backupModel.isDatabaseBackup() && memoryok ) {
                try {
                    databaseService.createDatabaseLtiDump( this, backupModel.isStopLetto() );
                } catch (Exception ex) {
                    htmlErr( "exception during LTI-database-dump! Dump is possible corrupt!" );
                }
                for (SchuleEnv schule : schulen) {
                    try {
                        databaseService.createDatabaseDump( this, schule.envID, backupModel.isStopLetto() );
                    } catch (Exception ex) {
                        htmlErr( "Exception during school-database-dump from school " + schule.school + "! Dump is possible corrupt!" );
                    }
                }

                htmlOut( "SQL-Dump finished at " + Datum.formatDateTime( new Date() ) );

                // copy all database-dumps in all backup-/directories
                htmlOut( "copy all database-dumps to backup/latest" );
                // Copies read lettolti.sql and letto_<school>.sql from the dump directory, and a
                // failed copy is logged without stopping the run.
                try {
                    Files.copy( new File( databaseDumpDirectoryName + "/lettolti.sql" ).toPath(), new File( latestdir + "/lettolti.sql" ).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    htmlErr( "cannot copy lettolti.sql to backup/latest" );
                }
                for (SchuleEnv schule : schulen) {
                    try {
                        Files.copy( new File( databaseDumpDirectoryName + "/letto_" + schule.school + ".sql" ).toPath(), new File( latestdir + "/letto_" + schule.school + ".sql" ).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        htmlErr( "cannot copy letto_" + schule.school + ".sql to backup/latest" );
                    }
                }
                if ( backupModel.isDatabaseDayofWeekBackup() ) {
                    try {
                        Files.copy( new File( databaseDumpDirectoryName + "/lettolti.sql" ).toPath(), new File( weekdaydir + "/lettolti.sql" ).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        htmlErr( "cannot copy lettolti.sql to " + weekdaydir );
                    }
                    for (SchuleEnv schule : schulen) {
                        try {
                            Files.copy( new File( databaseDumpDirectoryName + "/letto_" + schule.school + ".sql" ).toPath(), new File( weekdaydir + "/letto_" + schule.school + ".sql" ).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            htmlErr( "cannot copy letto_" + schule.school + ".sql to " + weekdaydir );
                        }
                    }
                }
                // Monthly copies are made only when the month directory was created or wiped in
                // this run, that is, when month is not null.
                if ( backupModel.isDatabaseMonthlyImage() && month!=null ) {
                    try {
                        Files.copy( new File( databaseDumpDirectoryName + "/lettolti.sql" ).toPath(), new File( monthdir + "/lettolti.sql" ).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        htmlErr( "cannot copy lettolti.sql to " + monthdir );
                    }
                    for (SchuleEnv schule : schulen) {
                        try {
                            Files.copy( new File( databaseDumpDirectoryName + "/letto_" + schule.school + ".sql" ).toPath(), new File( monthdir + "/letto_" + schule.school + ".sql" ).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            htmlErr( "cannot copy letto_" + schule.school + ".sql to " + monthdir );
                        }
                    }
                }
            }

            if ( !memoryok ) {
                // Reports the last measured usable space, whole megabytes by integer division.
                htmlErr( "cannot make backup because there is too less disk-space! useable memory: " + (usableMemory / 1024 / 1024) + " MB" );
            }

            // Lizenz updaten
            if ( backupModel.isCheckLicenseAuto() ) {
                // Licence checks run even when the dump was skipped for lack of disk space.
                for ( SchuleEnv schule : schulen ) {
                    htmlOut( "Lizenzcheck: " + schule.school );
                    String lizAlt = schule.licence;
                    String msg = lizenzService.updateLicenseSchool(schule, true);
                    if (msg.startsWith("OK:")) {
                        htmlOut(msg);
                        // The school's licence after updateLicenseSchool is compared with the
                        // value saved before; only a non-blank value that differs from it restarts
                        // that school's container.
                        if ( schule.licence != null && schule.licence.trim().length() > 0 && !schule.licence.trim().equals( lizAlt ) ) {
                            // Lizenz geändert: die Instanz muss aktualisiiert werden
                            setupUpdateService.schuleDockerStartAndWait( this, schule.school, true, false );
                        }
                    } else {
                        htmlErr( msg );
                    }
                }
            }

            // Zertifikat aktualisieren
            if ( backupModel.isRefreshLetsEncryptAuto() ) {
                // Renewal is skipped for the server name localhost and needs the letto-proxy
                // container running healthy; otherwise an error is logged.
                if ( !dockerService.getServerName().equals( "localhost" ) ) {
                    if ( !dockerService.isDockerContainerRunningHealthyLive("letto-proxy") ) htmlErr("cannot actualize letsencrypt certifacte because letto-proxy is not correct running!");
                    else setupUpdateService.renewCert( this );
                }
            }

            // Images Backup
            if ( backupModel.isImagesBackup() ) {
                // These two options only write guidance messages; no image or project files are
                // copied.
                htmlOut( "Image Backup is not implemente yet, please copy the whole directory /opt/letto/docker to backup all data." );
                htmlOut( "/opt/letto/docker/storage/images includes all images from questions." );
                htmlOut( "/opt/letto/docker/storage/photos includes all student-images from all schools for the catalogue." );
            }

            // Projekte Backup
            if ( backupModel.isProjekteBackup() ) {
                htmlOut( "Project Backup is not implemente yet, please copy the whole directory /opt/letto/docker to backup all data." );
                htmlOut( "/opt/letto/docker/storage/projekte includes all student-projects from all schools." );
            }

            htmlOut( "Backup finished at " + Datum.formatDateTime( new Date() ) );

            // Backup-Log in den Backup-Verzeichnissen speichern
            String html = "<h1>Backup-Log</h1>\n";
            // The log combines start time, duration in seconds, thread status and all HTML output
            // so far.
            html += "<div>Start: " + Datum.formatDateTime( getStartdate() ) + "</div>\n";
            html += "<div>Dauer: " + ( getStoptime() - getStarttime() ) / 1000.0d + "s</div>\n";
            html += "<div>Status: " + getThreadStatus() + "</div>\n";
            html += "<hr>\n";
            html += getHtmlOutput();
            // The log always goes to latest, and to the weekday and month directories under the
            // same conditions as the dump copies; write failures are ignored.
            File file = new File( latestdir + "/log.html" );
            try ( FileWriter fileWriter = new FileWriter( file ) ) {
                fileWriter.write( html );
            } catch (IOException e) {
            }
            if ( backupModel.isDatabaseDayofWeekBackup() ) {
                file = new File( weekdaydir + "/log.html" );
                try ( FileWriter fileWriter = new FileWriter(file) ) {
                    fileWriter.write(html);
                } catch (IOException e) {}
            }
            if ( backupModel.isDatabaseMonthlyImage() && month!=null ) {
                file = new File( monthdir + "/log.html" );
                try ( FileWriter fileWriter = new FileWriter(file) ) {
                    fileWriter.write(html);
                } catch (IOException e) {}
            }

            } finally {
            // Runs on every exit from the try, including an exception thrown by error, so a failed
            // backup does not block later runs.
            backupRunning = false;
            }
        }
    }
}
