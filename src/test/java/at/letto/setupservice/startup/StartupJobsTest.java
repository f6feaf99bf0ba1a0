package at.letto.setupservice.startup;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.config.CrontabConfiguration;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.SetupConfiguration;
import at.letto.setupservice.config.StartupConfiguration;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.configFiles.SetupEnvFile;
import at.letto.setupservice.dto.DockerContainerStatusDto;
import at.letto.setupservice.dto.SystemStatusDto;
import at.letto.setupservice.model.LettoSetupConfigFile;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.CrontabService;
import at.letto.setupservice.service.LogFileService;
import at.letto.setupservice.service.WatchdogService;
import at.letto.tools.Cmd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Start sequence, minute job, system-status log, log archive, daily checks and watchdog. */
@ExtendWith(OutputCaptureExtension.class)
class StartupJobsTest extends AppTestBase {

    @Autowired AnalyzeService analyzeService;
    @Autowired MicroServiceConfiguration microServiceConfiguration;
    @Autowired DockerConfiguration dockerConfiguration;
    @Autowired StartupConfiguration startupConfiguration;
    @Autowired SetupConfiguration setupConfiguration;
    @Autowired CrontabConfiguration crontabConfiguration;
    @Autowired CmdService cmdService;
    @Autowired LogFileService logFileService;
    @Autowired CrontabService crontabService;
    @Autowired WatchdogService watchdogService;

    private void waitStartupFinished() throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!analyzeService.isStartupFinished() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(analyzeService.isStartupFinished(), "startup did not finish");
    }

    @Test
    void firstStartWritesSetupEnvWithHashAndLettoConfAndSecondStartKeepsHash() throws Exception {
        waitStartupFinished();
        File envFile = microServiceConfiguration.getSetupEnvFile();
        assertTrue(envFile.isFile());
        assertTrue(new File(SETUP, "letto.conf").isFile());
        SetupEnvFile env = new SetupEnvFile(envFile);
        String hash = env.getAdminPasswordEncrypted();
        assertTrue(hash.matches("^\\$2[aby]?\\$\\d\\d\\$.{53}$"), hash);
        assertTrue(env.getAdminPassword() == null || env.getAdminPassword().isEmpty());

        // second start: the env files are read again and the keys checked again
        dockerConfiguration.loadConfiguration();
        startupConfiguration.initializeKeys();
        assertEquals(hash, new SetupEnvFile(envFile).getAdminPasswordEncrypted());
    }

    @Test
    void minuteJobWritesCommandLogOfFinishedThread() throws Exception {
        CmdThread t = cmdService.cmdScriptForeground(10000, "echo minute-job-log");
        assertTrue(t.isFinished());
        File log = null;
        // a scheduled run of the job at the same moment makes the manual call return at once
        for (int i = 0; i < 30 && log == null; i++) {
            crontabConfiguration.everyMinuteAnalyseCronjob();
            File[] files = new File(dockerService.getLogDirectoryPath() + "/setup/cmd")
                    .listFiles((d, n) -> n.endsWith("_HOST_" + Cmd.renameFile(t.getCommand()) + ".html"));
            if (files != null && files.length > 0) log = files[0];
            else Thread.sleep(2000);
        }
        assertNotNull(log);
        String html = Files.readString(log.toPath());
        assertTrue(html.contains("ID: " + t.getId()));
        assertTrue(html.contains("minute-job-log"));
    }

    @Test
    void systemStatusLineIsReadBackToTheSameFigures() throws Exception {
        SystemStatusDto withContainer = new SystemStatusDto(1700000000000L, 1.25, 16000, 2000, 14000, 4000, 3000, 1000,
                500, 1800, 300, 2000, 100000, 40000, 38000,
                new java.util.ArrayList<>(List.of(new DockerContainerStatusDto("letto-x", true, false, 3, 4, "1GiB"))));
        SystemStatusDto noContainer = new SystemStatusDto(1700000060000L, 0.5, 16000, 2100, 13900, 4000, 3000, 1000,
                500, 1900, 310, 2000, 100000, 39000, 37000, new java.util.ArrayList<>());
        for (SystemStatusDto dto : List.of(withContainer, noContainer)) {
            dockerService.setSystemStatusDto(dto);
            logFileService.logSystemStatus();
            List<String> lines = Files.readAllLines(logFileService.getSystemStatusFile(new Date()).toPath());
            SystemStatusDto parsed = SystemStatusDto.parse(lines.get(lines.size() - 1));
            assertEquals(dto, parsed);
        }
    }

    @Test
    void archiveMovesYesterdaysLogsAndKeepsTodays() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String yesterday = f.format(new Date(System.currentTimeMillis() - 86400000L));
        File dir = logFileService.getSetupLogDir();
        File oldStatus = new File(dir, "systemstatus-" + yesterday + ".log");
        File oldCmd = new File(dir, "cmd/" + yesterday + "_23-59-00_HOST_echo.html");
        File today = logFileService.getSystemStatusFile(new Date());
        oldCmd.getParentFile().mkdirs();
        Files.writeString(oldStatus.toPath(), "old\n");
        Files.writeString(oldCmd.toPath(), "old\n");
        Files.writeString(today.toPath(), "today\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);

        logFileService.archiveLogFiles();

        assertFalse(oldStatus.exists());
        assertFalse(oldCmd.exists());
        assertTrue(new File(dir, "archiv/" + yesterday + "/" + oldStatus.getName()).isFile());
        assertTrue(new File(dir, "archiv/" + yesterday + "/cmd/" + oldCmd.getName()).isFile());
        assertTrue(today.isFile());
    }

    @Test
    void dumpCheckWarnsForMissingDumpOnly(CapturedOutput output) throws Exception {
        Vector<SchuleEnv> schulen = dockerConfiguration.getLettoEnvFile().getSchulen();
        SchuleEnv missing = new SchuleEnv(901);
        missing.school = "dumpmissing";
        SchuleEnv fresh = new SchuleEnv(902);
        fresh.school = "dumpfresh";
        File dump = new File(dockerService.getDatabaseDumpDirectoryPath(), "letto_dumpfresh.sql");
        dump.getParentFile().mkdirs();
        Files.writeString(dump.toPath(), "-- dump\n");
        schulen.add(missing);
        schulen.add(fresh);
        try {
            crontabService.checkDatabaseDump();
        } finally {
            schulen.remove(missing);
            schulen.remove(fresh);
            dump.delete();
        }
        assertTrue(output.getOut().contains("database dump of school dumpmissing is missing"));
        assertFalse(output.getOut().contains("school dumpfresh"));
    }

    @Test
    void watchdogNamesStoppedContainerAndLeavesItStopped(CapturedOutput output) throws Exception {
        File composeDir = new File(DOCKER, "compose/letto");
        composeDir.mkdirs();
        File yml = new File(composeDir, "docker-service-wdtest.yml");
        Files.writeString(yml.toPath(), "services:\n  wdtest:\n    container_name: letto-wdtest\n"
                + "    image: lettohub/letto-service-wdtest:stable-1.3\n");
        try {
            docker("compose", "-f", yml.getPath(), "up", "-d");
            docker("stop", "letto-wdtest");
            assertTrue(afterRefresh(() -> dockerService.getDockerStatus().container("letto-wdtest") != null
                    && !dockerService.getDockerStatus().container("letto-wdtest").running()));

            watchdogService.watchdog();

            assertTrue(output.getOut().contains("container letto-wdtest of docker-service-wdtest.yml is stopped"));
            assertFalse(docker("ps").contains("letto-wdtest"));
        } finally {
            docker("compose", "-f", yml.getPath(), "down");
            yml.delete();
        }
    }

    @Test
    void analysisFindsRunningTomee() throws Exception {
        waitStartupFinished();
        File tomee = new File(RUN, "tomee");
        Files.createSymbolicLink(tomee.toPath(), new File("/bin/sleep").toPath());
        Process p = new ProcessBuilder(tomee.getPath(), "60").start();
        try {
            analyzeService.searchLetto();
            assertTrue(analyzeService.isLettoRunning());
        } finally {
            p.destroy();
        }
    }

    @Test
    void analysisReportsOnlyTheTomeeScriptsThatExist() throws Exception {
        waitStartupFinished();
        LettoSetupConfigFile conf = setupConfiguration.getConf();
        String lettoPath = conf.getLettopath(), startScript = conf.getPropertyString("letto_tomee_script_start");
        File start = new File(RUN, "lettostart.sh");
        Files.writeString(start.toPath(), "#!/bin/sh\n");
        conf.setPropertyString("letto_path", RUN.getPath());
        conf.setPropertyString("letto_tomee_script_start", start.getPath());
        try {
            analyzeService.searchLocalInstallation();
            assertTrue(analyzeService.isLocal_tomee_startscript());
            assertFalse(analyzeService.isLocal_tomee_stopscript());
        } finally {
            conf.setPropertyString("letto_path", lettoPath);
            conf.setPropertyString("letto_tomee_script_start", startScript);
        }
    }

    @Test
    void localDatabaseAnalysisListsTables(CapturedOutput output) throws Exception {
        LettoSetupConfigFile conf = setupConfiguration.getConf();
        String[] keys = {"lti_database_url", "lti_database_user", "lti_database_password"};
        String[] values = {"jdbc:mariadb://127.0.0.1:13306/mysql", "root", dockerConfiguration.getLettoEnvFile().getMysqlRootPassword()};
        String[] before = new String[3];
        for (int i = 0; i < 3; i++) {
            before[i] = conf.getPropertyString(keys[i]);
            conf.setPropertyString(keys[i], values[i]);
        }
        try {
            analyzeService.loadDataFromLocalDatabase();
        } finally {
            for (int i = 0; i < 3; i++) conf.setPropertyString(keys[i], before[i]);
        }
        assertTrue(output.getOut().contains("columns_priv"));
    }
}
