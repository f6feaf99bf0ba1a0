/*
 * Runs the setup service's periodic jobs on an eight-thread Spring scheduler, so jobs that fall
 * due at the same moment can run in parallel. Each job hands its work to a service: CPU sampling
 * every second, analysis, backup, watchdog and session checks every minute, an env-file backup at
 * 4:00, and disk and dump checks at 5:00. The minute job also archives log files once the time of
 * day wraps past midnight. It writes each background command's output to an HTML file and
 * remembers which finished commands were already saved. Volatile flags make the minute job and the
 * session check skip a run while their previous run is still marked as running.
 */
package at.letto.setupservice.config;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.service.BackupService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.CrontabService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.DockerStatsService;
import at.letto.setupservice.service.LogFileService;
import at.letto.setupservice.service.LoginService;
import at.letto.setupservice.service.WatchdogService;
import at.letto.tools.Cmd;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class CrontabConfiguration {
    @Autowired
    private DockerService dockerService;

    @Autowired
    private CmdService cmdService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private LogFileService logFileService;

    @Autowired
    private WatchdogService watchdogService;

    @Autowired
    private DockerStatsService dockerStatsService;
    
    @Autowired
    private LoginService loginService;


    @Autowired
    private CrontabService crontabService;

    private Logger logger = LoggerFactory.getLogger(CrontabConfiguration.class);
    
    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        // Wir erstellen einen ThreadPoolTaskScheduler, da dieser parallele Ausführungen unterstützt
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(8); // Wir legen die Anzahl der Threads für die parallele Ausführung fest
        scheduler.setThreadNamePrefix("ScheduledTask-");
        scheduler.initialize();
        return scheduler;
    }
    

    // Cronjob alle 30 Minunten Beispiel
    @Scheduled(cron = "0 0/30 * * * ?")
    public void every30Minutes() {
    }

    // Cronjob einmal am Tag um 5:00 am Morgen
    @Scheduled(cron = "0 0 5 * * ?")
    public void everyMorning() {
        // Logged once a day at 5:00, so the log shows which setup role this instance had on that
        // morning.
        logger.info(dockerService.isMainSetupService()?"Running as MAIN-Setup":"Running as SLAVE-Setup");

        logger.info("Check Harddisk and Database-Dump");
        crontabService.checkHarddiskMemory();
        crontabService.checkDatabaseDump();
    }
    
    // jeden Tag um 4:00 Env-Files sichern
    @Scheduled(cron = "0 0 4 * * ?")
    public void backEnvFilesCronjob() {
        // When isDockerRunning is false, no env-file backup happens that day.
        if (dockerService.isDockerRunning()) backupService.backupEnvFiles();
    }
    
    /********************************************************************************************************
     * Cronjob jede Sekunde durchführen
     */
    @Scheduled(cron = "0/1 * * * * ?")
    public void everySecond() {
    	// Runs every second on the shared pool, so a slow calcCpuUsage keeps one of the eight
    	// threads busy.
    	dockerService.calcCpuUsage();
    }

    /********************************************************************************************************
     * Cronjob minütlich
     */
    private volatile boolean everyMinuteRunning = false;
    
    /**
     * Minute of the day from the previous minute-job run, from 0 to 1439, or -1 before the first
     * run; it is compared with the current value to detect midnight.
     */
    private int lastMinute = -1;
    @Scheduled(cron = "0 0/1 * * * ?")
    public void everyMinuteAnalyseCronjob() {
        try {
	         // A run that finds the flag set returns before the try ends, so it does not reach the
	         // reset at the end and does not clear the flag of the run still in progress.
	         if (everyMinuteRunning) {
	            logger.info("every-minute cronjob still running - job not started");
	            return;
	         }
	         everyMinuteRunning = true;
	
	         var actualDate = new Date();
	 
	    	 // Analyze First (jede Minute)
	         dockerService.analyzeFirst();
	         // The main-setup check runs every minute, right after analyzeFirst, so that
	         // isMainSetupService in the 5:00 job reflects a recent check.
	         dockerService.checkMainSetupService();
	         // Zeit Berechnung
	         Calendar cal = Calendar.getInstance();
	         cal.setTime(actualDate);
        	 int m = cal.get(Calendar.MINUTE);
	         // The offset moves the ten-minute trigger below. In Docker, minute 05 gives m=10 and
	         // minute 55 gives m=60, so analyzeSecond runs at 05, 15 and so on. Without Docker, it
	         // runs at 00, 10 and so on.
	         if (dockerService.isDockerRunning()) m += 5; // um 5 Minuten versetzen
	     	 // Alle 10 Minuten Größen synchronisieren
             if (m%10==0) {
                 // analyzeSecond runs on its own thread, so the rest of the minute job (log
                 // archiving and command saving) goes on without waiting for it.
                 Thread thread = new Thread(new Runnable() {
                 	@Override
                     public void run() {
                 		dockerService.analyzeSecond();
                 		};
                 	});
                 thread.start();
             }
             //  Logs von gestern archivieren falls Mitternacht überschritten wurde
             int timeMinute = cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR_OF_DAY)*60;
	         // The first run after startup has no previous value and therefore never archives.
	         if (lastMinute>-1) {
	        	 if (timeMinute < lastMinute) {
	        		// Log-Files Archivieren
		        	try {
		        		// archivieren das letzte Logfile vom letzten Tagen
		        		logFileService.archiveLogFiles();
		        	} catch (Exception e) {
		        		logger.error("Exception beim Archivieren der Logfiles");
		        		e.printStackTrace();
		        	} catch (Error er) {
		        		logger.error("ERROR beim Archivieren der Logfiles");
		        		er.printStackTrace();
		        	}
	        	 }
	         }
	         // Updated on every run, including the one that archived, so the archive happens only
	         // once per midnight.
	         lastMinute = timeMinute;
	         // Logs / Report sichern
	         try {
	        	 // Command logs are saved every minute while the commands run, so the HTML files
	        	 // show output that is at most about a minute old.
	        	 saveCmdLogFiles();
	         } catch (Exception e) {
	             logger.error("Exception beim Speichern der Logfiles");
	        	 e.printStackTrace();
	         } catch (Error er) {
	             logger.error("ERROR beim Speichern der Logfiles");
	        	 er.printStackTrace();
	         }	
	         // Report / last-snapshot nur wenn Docker läuft
	         try {
	        	 // The status report is written only when isDockerRunning is true, and any failure
	        	 // of it is silently dropped.
	        	 if (dockerService.isDockerRunning()) logFileService.logSystemStatus();
	         } catch (Exception |Error e) {
	        	 // ignore
	         }	
         
        } catch (Exception e) {
            logger.error("Exception beim Start minütlichen Cronjob");
       	 	e.printStackTrace();
        } catch (Error er) {
            logger.error("ERROR beim Start des minütlichen Cronjob");
            er.printStackTrace();
        }
        // Reached after normal completion and after any caught Exception or Error, so a failing
        // run does not block later runs.
        everyMinuteRunning = false;
    }
 
    
    /********************************************************************************************************
     * Cronjob jede Minute des BackUp-Managers
     */
    @Scheduled(cron = "0 0/1 * * * ?")
    public void backupCronjob() {
        try {
            // Failures are logged and swallowed here, so the trace appears in this service's log
            // and the job is started again at the next minute.
            backupService.cronEveryMinute();
        } catch (Exception e) {
            logger.error("Exception beim Start des Backup-Services");
            e.printStackTrace();
        } catch (Error er) {
            logger.error("ERROR beim Start des Backup-Services");
            er.printStackTrace();
        }
    }

    /********************************************************************************************************
     * Cronjob jede Minute des Watchdogs
     */
    @Scheduled(cron = "0 0/1 * * * ?")
    public void watchdogCronjob() {
        try {
            // Same handling as the backup job: the failure is logged with its stack trace, and the
            // watchdog is tried again at the next minute.
            watchdogService.watchdog();
        } catch (Exception e) {
            logger.error("Exception beim Start des Watchdog-Services");
            e.printStackTrace();
        } catch (Error er) {
            logger.error("ERROR beim Start des Watchdog-Services");
            er.printStackTrace();
        }
    }

    /********************************************************************************************************
     * Cronjob jede Minute um alle Sessions am Leben zu halten
     */
    private volatile boolean checkSessionsRunning = false;
    
    @Scheduled(cron = "0 0/1 * * * ?")
    public void checkSessionsAlive() {
    	try {
	    	// Same skip-if-running guard as the minute job. Here any Exception or Error from
	    	// loginService is dropped without logging, and the flag is then cleared.
	    	if (checkSessionsRunning) {
	            logger.info("check sessions alive cronjob still running - job not started");
	            return;
	    	}
	    	checkSessionsRunning = true;
	    	loginService.checkSessionsAlive();
		} catch (Exception|Error e) {
		}
    	checkSessionsRunning = false;
    }
    
    /********************************************************************************************************
     * Befehle sichern
     */

    
    private HashMap<CmdThread,Boolean> cmdFinished = new HashMap<>();
    
    /**
     * Writes one command's log to an HTML file named from its start time as yyyy-MM-dd_HH-mm-ss,
     * then DOCKER_ or HOST_, then the command after Cmd.renameFile, then .html. The file holds a
     * header with the command, status, time info and ID, followed by the HTML output. Any
     * exception is logged and reported as false.
     */
    private boolean saveCmdThread(CmdThread cmdThread){
    	try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String filename = simpleDateFormat.format(cmdThread.getStartdate())+"_"+(dockerService.isDockerRunning() ? "DOCKER_" : "HOST_")+ Cmd.renameFile(cmdThread.getCommand()) + ".html";
            File file = new File(dockerService.getLogDirectoryPath() + "/setup/cmd");
            // Creates the setup/cmd folder, with any missing parents, under the log directory the
            // first time it is needed.
            if(!file.exists()) file.mkdirs();
            file = new File(dockerService.getLogDirectoryPath() + "/setup/cmd/"+filename);
            // FileWriter without the append flag replaces the file, so each save of the same
            // command overwrites it with the complete current output.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write("<h1>Background-Command</h1>command: "+cmdThread.getCommand()+"<br>\n" );
            fileWriter.write("Status: <strong>"+cmdThread.getThreadStatus()+"</strong> "+cmdThread.getTimeInfoHTML()+"<br>\n" );
            fileWriter.write("ID: "+cmdThread.getId()+"<br>\n<hr>\n" );
            fileWriter.write(cmdThread.getHtmlOutput());
            fileWriter.close();
    		return true;
    	} catch (Exception e) {
    		logger.error("cannot save command log: " + e.getMessage());
    		return false;
    	}
    }

    /**
     * Saves logs for the threads that cmdService currently lists. A thread never seen before is
     * saved and recorded with its finished state. A thread recorded as true is skipped. A thread
     * recorded as false is saved again and recorded as true only if it has finished by now.
     */
    public void saveCmdLogFiles() {
    	HashMap<CmdThread,Boolean> finished = new HashMap<>();
    	for (var cmdThread : cmdService.getThreads()) {
    		if (cmdFinished.containsKey(cmdThread)) {
    			if (cmdFinished.get(cmdThread)) continue; // bereits gespeichert
    			saveCmdThread(cmdThread);
    			if (cmdThread.isFinished()) finished.put(cmdThread,true);
    		} else {
    			// neuen Cmd-Thread zum ersten Mal speichern
    			saveCmdThread(cmdThread);
    			finished.put(cmdThread,cmdThread.isFinished());
    		}
    	}
    	// The map is rebuilt on every call, so threads that getThreads no longer returns drop out
    	// of it.
    	this.cmdFinished = finished;
    }
    

}
