package at.letto.setupservice.files;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.model.BackupModel;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.setupservice.service.BackupService;
import at.letto.setupservice.service.CmdService;
import at.letto.tools.Datum;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The backup page, its dump upload and delete, a backup run and the minute job. */
class BackupTest extends AppTestBase {

    static final RequestPostProcessor ADMIN = user("admin").authorities(new SimpleGrantedAuthority("admin"));

    @Autowired BackupService backupService;
    @Autowired CmdService cmdService;

    /** the settings form as the page posts it: every field, unchecked boxes only as their "_" marker */
    private MockHttpServletRequestBuilder settings(String userAction, String time, String... checked) {
        MockHttpServletRequestBuilder r = post("/setup/session/admin/backup").with(ADMIN).with(csrf())
                .param("userAction", userAction).param("timeDailyBackup", time).param("minFreeDiskspaceMB", "1");
        for (String box : new String[]{"localBackup", "stopLetto", "databaseBackup", "databaseDayofWeekBackup",
                "databaseMonthlyImage", "imagesBackup", "imagesDayofWeekBackup", "imagesMonthlyImage", "projekteBackup",
                "projekteDayofWeekBackup", "projekteMonthlyImage", "refreshLetsEncryptAuto", "checkLicenseAuto"})
            r.param("_" + box, "on");
        for (String box : checked) r.param(box, "true");
        return r;
    }

    private static void waitFinished(CmdThread t) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!t.isFinished() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(t.isFinished());
    }

    @Test
    void savedSettingsGoToSetupEnvAndReload() throws Exception {
        mvc.perform(settings("ok", "3:17 22:05", "localBackup", "databaseBackup", "databaseDayofWeekBackup"))
                .andExpect(redirectedUrl(dockerService.welcomeEP()));
        String env = Files.readString(dockerService.microServiceConfiguration.getSetupEnvFile().toPath());
        assertTrue(env.contains("3:17 22:05"), env);
        MvcResult r = mvc.perform(get("/setup/session/admin/backup").with(ADMIN))
                .andExpect(view().name("backup"))
                .andExpect(content().string(containsString("value=\"3:17 22:05\""))).andReturn();
        BackupModel m = (BackupModel) r.getModelAndView().getModel().get("backupModel");
        assertEquals(1, m.getMinFreeDiskspaceMB());
        assertTrue(m.isDatabaseDayofWeekBackup());
        assertFalse(m.isCheckLicenseAuto());
        assertFalse(m.isStopLetto());
    }

    @Test
    @SuppressWarnings("unchecked")
    void uploadedDumpIsListedAndDeleteStaysInDumpFolder() throws Exception {
        MvcResult r = mvc.perform(multipart("/setup/session/admin/backupupload").file(
                        new MockMultipartFile("file", "uploaded.sql", "application/sql", "-- dump".getBytes()))
                        .with(ADMIN).with(csrf()))
                .andExpect(view().name("backup"))
                .andExpect(model().attribute("msg", ""))
                .andExpect(content().string(containsString("dump-delete-uploaded.sql"))).andReturn();
        File dumpDir = new File(dockerService.getDatabaseDumpDirectoryPath());
        File uploaded = new File(dumpDir, "uploaded.sql");
        assertEquals("-- dump", Files.readString(uploaded.toPath()));
        List<FileInfoDto> list = ((BackupModel) r.getModelAndView().getModel().get("backupModel")).getDatabaseDumpFileList();
        assertTrue(list.stream().anyMatch(f -> f.getFilename().equals("uploaded.sql")));

        File outside = new File(dumpDir.getParentFile(), "x");
        Files.writeString(outside.toPath(), "keep");
        mvc.perform(post("/setup/session/admin/backup").with(ADMIN).with(csrf()).param("userAction", "dump-delete-../x"))
                .andExpect(view().name("backup"));
        assertTrue(outside.exists());
        mvc.perform(post("/setup/session/admin/backup").with(ADMIN).with(csrf()).param("userAction", "dump-delete-uploaded.sql"))
                .andExpect(view().name("backup"));
        assertFalse(uploaded.exists());
    }

    @Test
    void backupRunLeavesSchoolDumpAndLogWithItsDuration() throws Exception {
        LettoEnvFile env = dockerService.dockerConfiguration.getLettoEnvFile();
        Vector<SchuleEnv> before = new Vector<>(env.getSchulen());
        String pw = env.getMysqlRootPassword();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:13306/", "root", pw == null ? "" : pw);
             Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS letto_bkt");
            st.execute("CREATE TABLE IF NOT EXISTS letto_bkt.marker (id INT)");
        }
        SchuleEnv s = new SchuleEnv(97);
        s.school = "bkt";
        s.mysqlDatabase = "letto_bkt";
        Vector<SchuleEnv> schulen = new Vector<>(before);
        schulen.add(s);
        env.setSchulen(schulen);
        try {
            MvcResult r = mvc.perform(settings("startbackup", "", "databaseBackup", "databaseDayofWeekBackup"))
                    .andExpect(view().name("cmdoutput")).andReturn();
            CmdThread t = (CmdThread) r.getModelAndView().getModel().get("cmdThread");
            waitFinished(t);
            File backup = new File(dockerService.getBackupDirectoryPath());
            String weekday = Datum.dayOfWeekString(new Date()).toLowerCase();
            for (String dir : new String[]{"latest", weekday}) {
                assertTrue(Files.readString(new File(backup, dir + "/letto_bkt.sql").toPath()).contains("CREATE TABLE `marker`"), dir);
                assertTrue(Files.readString(new File(backup, dir + "/log.html").toPath()).contains("Backup finished"), dir);
            }
            Matcher duration = Pattern.compile("Dauer: (\\S+)s").matcher(Files.readString(new File(backup, "latest/log.html").toPath()));
            assertTrue(duration.find());
            double seconds = Double.parseDouble(duration.group(1));
            assertTrue(seconds >= 0 && seconds < 60, duration.group(1));
            assertFalse(backupService.isBackupRunning());
        } finally {
            env.setSchulen(before);
        }
    }

    private List<CmdThread> backupThreads() {
        return cmdService.getThreads().stream().filter(t -> t instanceof BackupService.Backup).collect(Collectors.toList());
    }

    @Test
    void minuteJobRunsOnlyAtConfiguredTime() throws Exception {
        if (LocalTime.now().getSecond() > 55) Thread.sleep(6000);
        LocalTime now = LocalTime.now();
        LocalTime other = now.plusMinutes(30);
        mvc.perform(settings("ok", other.getHour() + ":" + String.format("%02d", other.getMinute()), "localBackup"));
        int runs = backupThreads().size();
        backupService.cronEveryMinute();
        assertEquals(runs, backupThreads().size());

        mvc.perform(settings("ok", "1:00, " + now.getHour() + ":" + String.format("%02d", now.getMinute()) + ":30", "localBackup"));
        backupService.cronEveryMinute();
        List<CmdThread> after = backupThreads();
        assertTrue(after.size() > runs);
        waitFinished(after.get(after.size() - 1));
        mvc.perform(settings("ok", "", "localBackup"));
    }

    @Test
    void dumpUploadReportsSuccessOnlyWhenStored() throws Exception {
        String msg = (String) mvc.perform(multipart("/setup/session/uploadlettosql")
                        .file(new MockMultipartFile("file", "dump.sql", "text/plain", "select 1;".getBytes())).with(ADMIN).with(csrf()))
                .andExpect(redirectedUrl("/setup/session/sicherunglocal")).andReturn().getFlashMap().get("message");
        // the backup folder of the container, missing on a host
        assertEquals(new File("/sicherung/letto-upload.sql").isFile(), msg.contains("successfully"), msg);
    }
}
