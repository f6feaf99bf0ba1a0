package at.letto.setupservice.startup;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.model.UpdateDto;
import at.letto.setupservice.model.UpdateServiceDto;
import at.letto.setupservice.model.docker.DockerContainerDto;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.SetupUpdateService;
import at.letto.setupservice.service.UpdateService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Update information from a distribution server, and the task resumed after a restart. */
class UpdateInfoTest extends AppTestBase {

    @Autowired UpdateService updateService;
    @Autowired CmdService cmdService;
    @Autowired SetupUpdateService setupUpdateService;

    /** serves the folder dist over HTTP on a free port of 127.0.0.1 */
    private static HttpServer serve(File dist) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(dist, exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    private UpdateDto reload(String downloadUrl) {
        Object old = ReflectionTestUtils.getField(updateService, "download");
        ReflectionTestUtils.invokeMethod(updateService, "setDownload", downloadUrl);
        try {
            dockerService.analyzeSecond();
        } finally {
            ReflectionTestUtils.invokeMethod(updateService, "setDownload", old);
        }
        return updateService.getUpdateDto();
    }

    @Test
    void showsOfferedSetupRevisionAndMarksOlderContainer() throws Exception {
        File dist = new File(RUN, "dist-updatetest");
        new File(dist, "setup/stable").mkdirs();
        new File(dist, "install").mkdirs();
        Files.writeString(new File(dist, "setup/stable/lettosetup.rev").toPath(), "4711\n");
        Files.writeString(new File(dist, "install/docker-rev-info.txt").toPath(),
                "letto-service-revtest-stable-1.3=200\nletto-service-revtest-daily-1.3=201\n");
        File yml = new File(DOCKER, "compose/letto/docker-service-revtest.yml");
        yml.getParentFile().mkdirs();
        Files.writeString(yml.toPath(), "services:\n  revtest:\n    container_name: letto-revtest\n"
                + "    image: lettohub/letto-service-revtest:stable-1.3\n");
        HttpServer server = serve(dist);
        try {
            docker("compose", "-f", yml.getPath(), "up", "-d");
            assertTrue(afterRefresh(() -> dockerService.getDockerStatus().container("letto-revtest") != null));
            DockerContainerDto container = dockerService.getDockerStatus().container("letto-revtest");
            container.setRevision("150");

            UpdateDto dto = reload("http://127.0.0.1:" + server.getAddress().getPort());

            assertEquals("4711", dto.getSetupRevStable());
            UpdateServiceDto service = dto.getServiceFromContainerName("letto-revtest");
            assertEquals("150", service.getRevision());
            assertEquals("200", service.getStableVersion());
            assertTrue(updateService.availableUpdate("letto-revtest"));

            container.setRevision("200");
            reload("http://127.0.0.1:" + server.getAddress().getPort());
            assertFalse(updateService.availableUpdate("letto-revtest"));
        } finally {
            server.stop(0);
            docker("compose", "-f", yml.getPath(), "down");
            yml.delete();
        }
    }

    @Test
    void absentServerLeavesInformationEmptyAndAnalysisEnds() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        long start = System.currentTimeMillis();
        UpdateDto dto = reload("http://127.0.0.1:" + port);
        assertTrue(System.currentTimeMillis() - start < 60000);
        assertEquals("", dto.getSetupRevStable());
        assertEquals("", dto.getSetupRevDaily());
        for (UpdateServiceDto s : dto.getServices()) assertEquals("", s.getStableVersion());
    }

    @Test
    void restartInfoWithUpdateTaskIsResumedAndRemoved() throws Exception {
        File info = new File(RUN, "restart-setup-info");
        String old = updateService.restartSetupInfoFile;
        updateService.restartSetupInfoFile = info.getPath();
        try {
            Files.writeString(info.toPath(), "thread=UpdateThread\ncmd=resume_test_task\ndto=\n");
            updateService.checkRestartSetupInfo();
            updateService.startTaskAfterRestart();
            assertFalse(info.exists());
            assertTrue(cmdService.getThreads().stream().map(CmdThread::getCommand).anyMatch("resume_test_task"::equals));

            int threads = cmdService.getThreads().size();
            Files.writeString(info.toPath(), "thread=OtherThread\ncmd=other_task\ndto=\n");
            updateService.checkRestartSetupInfo();
            updateService.startTaskAfterRestart();
            assertFalse(info.exists());
            assertEquals(threads, cmdService.getThreads().size());
        } finally {
            updateService.restartSetupInfoFile = old;
            info.delete();
        }
    }

    @Test
    void loadsUpdateInformationWithoutComposeFolder() {
        Object old = ReflectionTestUtils.getField(dockerService.microServiceConfiguration, "lettoSetupHostDocker");
        ReflectionTestUtils.setField(dockerService.microServiceConfiguration, "lettoSetupHostDocker", new File(RUN, "no-docker").getPath());
        try {
            ReflectionTestUtils.setField(updateService, "updateDto", null);
            assertNotNull(updateService.getUpdateDto());
        } finally {
            ReflectionTestUtils.setField(dockerService.microServiceConfiguration, "lettoSetupHostDocker", old);
        }
    }

    @Test
    void updateOfAnUnknownServiceStartsNothing() {
        UpdateServiceDto service = new UpdateServiceDto();
        service.setComposePath(new File(DOCKER, "compose/other").getPath());
        service.setYmlFilename("docker-compose-other.yml");
        assertNull(updateService.serviceUpdate(service, null));
    }

    @Test
    void schoolRestartStartsTheDataServiceAgain() throws Exception {
        File dir = new File(DOCKER, "compose/letto");
        File server = new File(dir, "docker-lettoserver-rst.yml"), data = new File(dir, "docker-data-rst.yml");
        Files.writeString(server.toPath(), "services:\n  server:\n    container_name: letto-server-rst\n    image: lettohub/lettoserver:stable\n");
        Files.writeString(data.toPath(), "services:\n  data:\n    container_name: letto-data-rst\n    image: lettohub/letto-service-data:stable\n");
        SchuleEnv school = new SchuleEnv(97);
        school.school = "rst";
        dockerService.getSchulenEnv().add(school);
        try {
            docker("compose", "-f", server.getPath(), "up", "-d");
            docker("compose", "-f", data.getPath(), "up", "-d");
            CmdThread t = setupUpdateService.dockerSchoolRestart(null, "rst");
            for (int i = 0; i < 600 && !t.isFinished(); i++) Thread.sleep(100);
            assertTrue(docker("ps").contains("letto-data-rst"));
        } finally {
            dockerService.getSchulenEnv().remove(school);
            docker("compose", "-f", server.getPath(), "down");
            docker("compose", "-f", data.getPath(), "down");
            server.delete();
            data.delete();
        }
    }
}
