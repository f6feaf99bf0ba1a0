package at.letto.setupservice.docker;

import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.service.DockerStatsService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The container status page, the proxy page and the service status. */
class DockerPagesTest extends AppTestBase {

    @Autowired DockerStatsService dockerStatsService;

    static final RequestPostProcessor ADMIN = user("admin").authorities(new SimpleGrantedAuthority("admin"));

    private MvcResult statusPage(String action) throws Exception {
        return mvc.perform(post("/setup/session/admin/dockerlettostatus").with(ADMIN).with(csrf()).param("userAction", action))
                .andExpect(status().isOk()).andExpect(view().name("dockerlettostatus")).andReturn();
    }

    private MvcResult proxy(String action, String newFile) throws Exception {
        return mvc.perform(post("/setup/session/admin/dockerlettoproxy").with(ADMIN).with(csrf())
                        .param("userAction", action).param("newFile", newFile))
                .andExpect(status().isOk()).andExpect(view().name("dockerlettoproxy")).andReturn();
    }

    @Test
    void statusPageStopsAContainerAndRefusesANameWithASpace() throws Exception {
        File yml = new File(RUN, "pagetest/docker-compose.yml");
        yml.getParentFile().mkdirs();
        Files.write(yml.toPath(), List.of("services:", "  pagetest:", "    container_name: pagetest", "    image: busybox:latest"));
        docker("compose", "-f", yml.getPath(), "up", "-d");

        statusPage("Startpagetest");
        assertTrue(afterRefresh(() -> statusPage("reload").getResponse().getContentAsString().contains("Stoppagetest")));

        MvcResult r = statusPage("Stoppagetest x");
        assertEquals("", r.getModelAndView().getModel().get("msg"));
        assertTrue(docker("ps").contains("pagetest"));

        r = statusPage("Stoppagetest");
        assertEquals("container pagetest stopped!", r.getModelAndView().getModel().get("msg"));
        assertTrue(afterRefresh(() -> !dockerService.getDockerStatus().container("pagetest").running()));
        assertFalse(dockerService.isDockerContainerRunning("pagetest"));
    }

    @Test
    void proxyPageCreatesAndDeletesServerFileAndRefusesParentPath() throws Exception {
        File servers = new File(dockerService.getProxyPath(), "servers");
        proxy("createfile", "extra");
        assertTrue(new File(servers, "extra.conf").isFile());
        assertTrue(proxy("refresh", "").getResponse().getContentAsString().contains("SDelextra.conf"));

        proxy("SDelextra.conf", "");
        assertFalse(new File(servers, "extra.conf").exists());

        MvcResult r = proxy("createfile", "../evil");
        assertEquals("cannot create file ../evil.conf", r.getModelAndView().getModel().get("msg"));
        assertFalse(new File(dockerService.getProxyPath(), "evil.conf").exists());
    }

    @Test
    void serviceStatusReportsLicenceServerNotAvailable() throws Exception {
        mvc.perform(post("/setup/auth/admin/checkservicestatus").with(user("admin").roles("admin")).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.lettoLicenseHost").value(false));
    }

    @Test
    void averageCpuPercentIsTheContainersAverage() {
        // the stand-in's containers use no CPU, while the host's load is what cpuUsage reads
        double expected = dockerStatsService.cpuUsageAvg() / Runtime.getRuntime().availableProcessors();
        assertEquals(expected, dockerStatsService.cpuUsageAvgPercent(), 0.001);
    }
}
