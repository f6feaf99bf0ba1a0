package at.letto.setupservice.docker;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.tools.threads.ThreadStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The first-run wizard of a docker installation, to its end. */
class DockerInitEnvTest extends AppTestBase {

    static final RequestPostProcessor ADMIN = user("admin").authorities(new SimpleGrantedAuthority("admin"));
    static final String DB = "jdbc:mariadb://127.0.0.1:13306/";

    @Autowired DockerConfiguration dockerConfiguration;

    private byte[] lettoEnvBefore;

    /** the wizard changes the MariaDB root password and the letto .env: both go back afterwards */
    @BeforeEach
    void saveState() throws Exception {
        lettoEnvBefore = LETTO_ENV.exists() ? Files.readAllBytes(LETTO_ENV.toPath()) : null;
        sql(rootPassword(), "DROP USER IF EXISTS 'lettolti'@'%'", "DROP USER IF EXISTS 'lettolti'@'localhost'",
                "DROP DATABASE IF EXISTS lettolti");
    }

    @AfterEach
    void restoreState() throws Exception {
        String pw = rootPassword();
        try (Connection con = DriverManager.getConnection(DB, "root", pw); Statement st = con.createStatement();
             ResultSet rs = con.createStatement().executeQuery("SELECT Host FROM mysql.user WHERE User='root'")) {
            while (rs.next()) st.execute("ALTER USER 'root'@'" + rs.getString(1) + "' IDENTIFIED BY ''");
        } catch (Exception ignored) {
        }
        if (lettoEnvBefore != null) Files.write(LETTO_ENV.toPath(), lettoEnvBefore);
        else LETTO_ENV.delete();
        dockerConfiguration.loadConfiguration();
    }

    private static String rootPassword() {
        String pw = new LettoEnvFile(LETTO_ENV).getMysqlRootPassword();
        try (Connection con = DriverManager.getConnection(DB, "root", pw)) {
            return pw;
        } catch (Exception e) {
            return "";
        }
    }

    private static void sql(String rootPw, String... sqls) throws Exception {
        try (Connection con = DriverManager.getConnection(DB, "root", rootPw); Statement st = con.createStatement()) {
            for (String s : sqls) st.execute(s);
        }
    }

    private CmdThread runWizard(String admin, String root, String lti, String dns, String email) throws Exception {
        MvcResult r = mvc.perform(post("/setup/session/admin/dockerinitenv").with(ADMIN).with(csrf())
                        .param("userAction", "ok").param("adminPassword", admin).param("mysqlRootPassword", root)
                        .param("mysqlLtiPassword", lti).param("dnsname", dns).param("email", email).param("serverinfo", "test"))
                .andExpect(status().isOk()).andReturn();
        CmdThread t = (CmdThread) r.getModelAndView().getModel().get("cmdThread");
        long end = System.currentTimeMillis() + 420000;
        while (!t.isFinished() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals(ThreadStatus.FINISHED, t.getThreadStatus(), t.getHtmlOutput());
        assertTrue(t.getHtmlOutput().contains("installation finished"));
        return t;
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    void wizardWritesEnvAndComposeFilesAndSetsUpDockerAndDatabase() throws Exception {
        // accounts of an earlier installation, with other passwords
        sql(rootPassword(), "CREATE USER 'lettolti'@'localhost' IDENTIFIED BY 'old-lti'",
                "CREATE OR REPLACE USER 'letto'@'localhost' IDENTIFIED BY 'old-letto'");
        runWizard("adminpw1", "rootpw1", "ltipw1", "letto.example.org", "admin@example.org");

        LettoEnvFile env = new LettoEnvFile(LETTO_ENV);
        assertEquals("adminpw1", env.getAdminPassword());
        assertEquals("rootpw1", env.getMysqlRootPassword());
        assertEquals("ltipw1", env.getMysqlLtiPassword());
        assertEquals("letto.example.org", env.getServerName());
        assertEquals("admin@example.org", env.getEmail());
        assertEquals("login", env.getRedirect());
        assertEquals(30, env.getServiceAdminPassword().length());

        File compose = new File(DOCKER, "compose/letto");
        String mysql = read(new File(compose, "docker-compose-mysql.yml"));
        assertTrue(mysql.contains("container_name: letto-mysql"));
        assertFalse(mysql.contains("#-Debug"), "markers are applied");
        for (String f : new String[]{"docker-compose-setup.yml", "docker-compose-proxy.yml", "docker-compose-mongo.yml",
                "docker-compose-redis.yml", "docker-compose.yml", "docker-service-question.yml"})
            assertTrue(new File(compose, f).isFile(), f);
        assertTrue(new File(DOCKER, "proxy/config.conf").isFile());

        String networks = docker("network", "list");
        assertTrue(networks.contains("nw-letto") && networks.contains("nw-proxy"), networks);
        String volumes = docker("volume", "list");
        assertTrue(volumes.contains("lettomysql") && volumes.contains("certs-data"), volumes);
        String ps = docker("ps");
        assertTrue(ps.contains("letto-mysql") && ps.contains("letto-login") && ps.contains("letto-question"), ps);

        try (Connection lti = DriverManager.getConnection(DB + "lettolti", "lettolti", "ltipw1");
             Connection letto = DriverManager.getConnection(DB, "letto", "rootpw1")) {
            assertNotNull(lti);
            assertNotNull(letto);
        }
    }

    @Test
    void wizardWithEmptyAdminPasswordStillEnds() throws Exception {
        runWizard("", "", "", "localhost", "");
    }
}
