package at.letto.setupservice.rest;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setup.dto.CmdResultDto;
import at.letto.setup.dto.CommandDto;
import at.letto.setup.dto.ServiceStatusDto;
import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setup.restclient.RestLocalSetupService;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.ImpSetupService;
import at.letto.setupservice.service.setupStorage.SetupStorageService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockMvcClientHttpRequestFactory;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The REST API for the other services and the other setup instance, with the service users of the setup .env. */
class RestApiTest extends AppTestBase {

    @Autowired DockerConfiguration dockerConfiguration;
    @Autowired CmdService cmdService;
    @Autowired ImpSetupService impSetupService;

    private byte[] lettoEnvBefore;

    @BeforeEach
    void addSchool() throws Exception {
        lettoEnvBefore = LETTO_ENV.exists() ? Files.readAllBytes(LETTO_ENV.toPath()) : null;
        LETTO_ENV.getParentFile().mkdirs();
        LettoEnvFile env = dockerConfiguration.getLettoEnvFile();
        Vector<SchuleEnv> schulen = env.getSchulen();
        SchuleEnv s = new SchuleEnv(91);
        s.school = "rt1";
        s.schulname = "Rest-Schule";
        schulen.add(s);
        env.setSchulen(schulen);
        env.writeFile();
    }

    @AfterEach
    void restoreEnv() throws Exception {
        if (lettoEnvBefore != null) Files.write(LETTO_ENV.toPath(), lettoEnvBefore);
        else LETTO_ENV.delete();
        dockerConfiguration.loadConfiguration();
    }

    private String pw(String user) {
        switch (user) {
            case "gast": return dockerConfiguration.getSetupEnvFile().getServiceGastPassword();
            case "user": return dockerConfiguration.getSetupEnvFile().getServiceUserPassword();
            default: return dockerConfiguration.getSetupEnvFile().getServiceAdminPassword();
        }
    }

    /** a client of the given class talking to the application of this test through MockMvc */
    private <T> T client(T client) {
        ((RestTemplate) ReflectionTestUtils.getField(client, "restTemplate")).setRequestFactory(new MockMvcClientHttpRequestFactory(mvc));
        return client;
    }

    @Test
    void schoolsOfLettoEnvAreListedAndFoundByShortName() throws Exception {
        mvc.perform(get("/config/auth/user/getschulen").with(httpBasic("user", pw("user"))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.schulen[?(@.shortname=='rt1')]").exists());
        mvc.perform(post("/config/auth/user/postschule").with(httpBasic("user", pw("user"))).content("rt1"))
                .andExpect(jsonPath("$.shortname").value("rt1"));
        mvc.perform(post("/setup/auth/user/postschule").with(httpBasic("user", pw("user"))).content("unbekannt"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void schoolLicenseIsWrittenToLettoEnvInDockerOnly() throws Exception {
        String body = "{\"school\":\"rt1\",\"license\":\"lic-rest-1\"}";
        mvc.perform(post("/config/auth/user/setschoollicense").with(httpBasic("user", pw("user")))
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("Docker-Container")));
        MicroServiceConfiguration real = dockerService.microServiceConfiguration;
        MicroServiceConfiguration docker = Mockito.mock(MicroServiceConfiguration.class);
        Mockito.when(docker.isSetupDocker()).thenReturn(true);
        try {
            dockerService.microServiceConfiguration = docker;
            mvc.perform(post("/config/auth/user/setschoollicense").with(httpBasic("user", pw("user")))
                            .contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(status().isOk()).andExpect(content().string(""));
            mvc.perform(post("/config/auth/user/setschoollicense").with(httpBasic("user", pw("user")))
                            .contentType(MediaType.APPLICATION_JSON).content("{\"school\":\"xx9\",\"license\":\"l\"}"))
                    .andExpect(content().string("Schule xx9 kann nicht gefunden werden!"));
        } finally {
            dockerService.microServiceConfiguration = real;
        }
        assertEquals("lic-rest-1", new LettoEnvFile(LETTO_ENV).getSchule("rt1").licence);
    }

    /** the part of the minute job that reads the containers and the service compose files, until the question
     *  service shows the expected state */
    private boolean refreshServices(boolean questionRunning) throws Exception {
        return afterRefresh(() -> {
            dockerService.calcAvailableServices();
            dockerService.calcInstalledServices();
            return Boolean.valueOf(questionRunning).equals(dockerService.getServiceStatus(null).getServiceOk().get("question"));
        });
    }

    @Test
    void serviceStatusShowsContainersOfDockerAndClientGetsTheSame() throws Exception {
        File yml = new File(DOCKER, "compose/letto/docker-service-question.yml");
        Files.write(yml.toPath(), List.of("services:", "  question:", "    container_name: letto-question",
                "    image: lettohub/letto-service-question:daily"));
        docker("compose", "-f", yml.getPath(), "up", "-d");
        try {
            assertTrue(refreshServices(true));
            mvc.perform(post("/config/auth/admin/checkservicestatus").with(httpBasic("admin", pw("admin"))))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.serviceInstalled.question").value(true))
                    .andExpect(jsonPath("$.serviceOk.question").value(true))
                    .andExpect(jsonPath("$.serviceInstalled.edit").value(false));
            ServiceStatusDto dto = client(new RestSetupService("http://localhost", "admin", pw("admin"))).checkServiceStatusLocal();
            assertEquals(dockerService.getServiceStatus(null).getServiceOk(), dto.getServiceOk());
            mvc.perform(post("/config/auth/admin/checkservicestatus").with(httpBasic("gast", pw("gast")))).andExpect(status().isForbidden());
            mvc.perform(post("/config/auth/admin/checkservicestatus").with(httpBasic("admin", "falsch"))).andExpect(status().isUnauthorized());
        } finally {
            docker("compose", "-f", yml.getPath(), "down");
            yml.delete();
            refreshServices(false);
        }
    }

    @Test
    void commandApiRunsInForegroundAndInBackground() throws Exception {
        RestLocalSetupService local = client(new RestLocalSetupService("http://localhost", "user", pw("user")));
        CmdResultDto fg = local.callCommand(new CommandDto(20000, "", new String[]{"echo vorne-$((40+2))"}));
        assertTrue(fg.isFinished());
        assertTrue(fg.getHtmlOutput().contains("vorne-42"), fg.getHtmlOutput());

        CmdResultDto bg = local.callCommand(new CommandDto(0, "", new String[]{"sleep 1", "echo hinten-$((40+3))"}));
        assertFalse(bg.isFinished());
        CmdThread t = cmdService.getThread(bg.getId());
        long end = System.currentTimeMillis() + 20000;
        while (!t.isFinished() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(t.getHtmlOutput().contains("hinten-43"), t.getHtmlOutput());
    }

    @Test
    void pingAnswersPongWithoutLogin() throws Exception {
        mvc.perform(get("/setup/ping")).andExpect(status().isOk()).andExpect(content().string("pong"));
        mvc.perform(get("/config/ping")).andExpect(content().string("pong"));
    }

    @Test
    void registeredServiceIsReadBackAfterRestartAndAfterFileChange() throws Exception {
        File file = new File("/opt/letto/docker/storage/setup/services.json");
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        File created = file.getParentFile();
        while (!created.getParentFile().exists()) created = created.getParentFile();
        try {
            ConfigServiceDto dto = new ConfigServiceDto("resttest", "letto-resttest", "", "http://letto-resttest:8080", "user", "pw", false);
            impSetupService.registerService(dto);
            assertEquals("http://letto-resttest:8080", new SetupStorageService().getServiceByDockerName("letto-resttest").getUriIntern());

            Thread.sleep(1100);
            List<String> lines = Files.readAllLines(file.toPath());
            lines.replaceAll(l -> l.replace("http://letto-resttest:8080", "http://letto-resttest:9090"));
            Files.write(file.toPath(), lines);
            file.setLastModified(System.currentTimeMillis() + 5000);
            assertEquals("http://letto-resttest:9090", impSetupService.getService("resttest").getUriIntern());
        } finally {
            if (before != null) Files.write(file.toPath(), before);
            else if (created.exists()) FileSystemUtils.deleteRecursively(created);
            else file.delete();
        }
    }
}
