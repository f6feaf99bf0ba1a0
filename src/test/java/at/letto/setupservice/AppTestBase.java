package at.letto.setupservice;

import at.letto.setupservice.service.DockerService;
import org.junit.jupiter.api.Tag;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.autoconfigure.web.servlet.MockMvcPrint;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;
import standin.mongo.MongoStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The real application context in host mode, on a fresh run folder target/test-run (docker folder, setup folder),
 * with the Mongo stand-in on 127.0.0.1:27017. MariaDB (13306) and Redis (6379) are started outside (stubs/services.sh).
 */
@SpringBootTest
@AutoConfigureMockMvc(print = MockMvcPrint.NONE)
@Tag("app")
public abstract class AppTestBase {

    public static final File RUN = new File("target/test-run").getAbsoluteFile();
    public static final File DOCKER = new File(RUN, "docker");
    public static final File SETUP = new File(RUN, "setup");
    public static final File LETTO_ENV = new File(DOCKER, "compose/letto/.env");

    static {
        FileSystemUtils.deleteRecursively(RUN);
        DOCKER.mkdirs();
        SETUP.mkdirs();
        System.setProperty("letto_setup_host_docker", DOCKER.getPath());
        System.setProperty("letto_setup_host_path", SETUP.getPath());
        System.setProperty("setup_docker", "false");
        try {
            MongoStandIn.start(LETTO_ENV, 27017);
        } catch (Exception e) {
            // port taken: a stand-in of another run answers
        }
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected DockerService dockerService;

    /**
     * The start's analysis and the minute jobs refresh the docker status in the background, and a refresh that finds
     * another one running returns at once, so what it shows may be older than the last command. Refreshes the status
     * until the check holds, at most 60 s, and returns the check's last answer.
     */
    protected boolean afterRefresh(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(200);
            dockerService.calcDockerStatus();
        }
        return true;
    }

    /** runs the docker stand-in, fails unless it ends with exit code 0, and returns its output */
    protected static String docker(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("docker"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
