package at.letto.setupservice.cmd;

import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.config.MicroServiceConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import java.io.File;
import java.nio.file.Files;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The welcome page, its switch to the init wizard and its status AJAX. */
class WelcomeTest extends AppTestBase {

    static final RequestPostProcessor ADMIN = user("admin").authorities(new SimpleGrantedAuthority("admin"));

    @Autowired MicroServiceConfiguration microServiceConfiguration;

    @Test
    void newInstallOpensInitWizardElseWelcome() throws Exception {
        File setupEnv = microServiceConfiguration.getSetupEnvFile();
        File lettoEnv = microServiceConfiguration.getLettoEnvFile();
        boolean hadSetup = setupEnv.exists(), hadLetto = lettoEnv.exists();
        try {
            if (!hadSetup && !hadLetto) {
                mvc.perform(get("/setup/session/welcome").with(ADMIN))
                        .andExpect(view().name("dockerinitenv"))
                        .andExpect(model().attributeExists("dockerInitEnvDto"));
            }
            setupEnv.getParentFile().mkdirs();
            lettoEnv.getParentFile().mkdirs();
            if (!hadSetup) Files.writeString(setupEnv.toPath(), "");
            if (!hadLetto) Files.writeString(lettoEnv.toPath(), "");
            mvc.perform(get("/setup/session/welcome").with(ADMIN))
                    .andExpect(view().name("welcome"))
                    .andExpect(model().attributeExists("welcomeDto"))
                    .andExpect(content().string(containsString("welcomeinfo")));
        } finally {
            if (!hadSetup) setupEnv.delete();
            if (!hadLetto) lettoEnv.delete();
        }
    }

    @Test
    void welcomeInfoReportsContainersOfDockerStandIn() throws Exception {
        boolean had = docker("ps", "--all").contains("letto-mysql");
        File yml = new File(RUN, "welcometest/docker-compose.yml");
        yml.getParentFile().mkdirs();
        Files.writeString(yml.toPath(), "services:\n"
                + "  mysql:\n    container_name: letto-mysql\n    image: mariadb:11\n"
                + "  pma:\n    container_name: phpmyadmin\n    image: phpmyadmin:5\n");
        try {
            if (!had) docker("compose", "-f", yml.getPath(), "up", "-d");
            assertTrue(afterRefresh(() -> dockerService.isDockerContainerRunningHealthy("letto-mysql")
                    && dockerService.isDockerContainerRunningHealthy("phpmyadmin")));
            mvc.perform(get("/setup/session/admin/ajax/welcomeinfo").with(ADMIN))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.htmlInfoMysqlDocker", containsString("OK")))
                    .andExpect(jsonPath("$.services").isArray())
                    .andExpect(jsonPath("$.schulen").isArray());
        } finally {
            if (!had) docker("compose", "-f", yml.getPath(), "down");
        }
    }
}
