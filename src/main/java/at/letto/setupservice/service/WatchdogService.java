package at.letto.setupservice.service;

import at.letto.setupservice.model.docker.DockerComposeDto;
import at.letto.setupservice.model.docker.DockerComposeServiceDto;
import at.letto.setupservice.model.docker.DockerContainerDto;
import at.letto.setupservice.model.docker.DockerStatusDto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Watchdog: meldet die Container der installierten Compose-Dateien, die die letzte Analyse
 * gestoppt oder unhealthy gefunden hat. Er ändert nichts, ein vom Admin gestoppter Container
 * bleibt gestoppt.
 */
@Service
public class WatchdogService {

    private final Logger logger = LoggerFactory.getLogger(WatchdogService.class);

    private final DockerService dockerService;

    public WatchdogService(DockerService dockerService) {
        this.dockerService = dockerService;
    }

    /** Compose-Verzeichnis der installierten Services */
    private String composeDir() {
        return dockerService.isDockerRunning() ? "/opt/letto/docker/compose/letto" : dockerService.getLettoComposeDir();
    }

    /** Meldungen über gestoppte und unhealthy Container, leer wenn alle laufen */
    public List<String> checkContainers() {
        List<String> messages = new ArrayList<>();
        String dir = composeDir();
        if (dir == null) return messages;
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) return messages;
        DockerStatusDto status = dockerService.getDockerStatus();
        for (File f : files) {
            DockerComposeDto yml = dockerService.loadServiceYml(f);
            if (yml == null || yml.getServices() == null) continue;
            for (DockerComposeServiceDto service : yml.getServices()) {
                String name = service.getContainername();
                if (name == null || name.trim().length() == 0) continue;
                DockerContainerDto container = status == null ? null : status.container(name);
                if (container == null || !container.running())
                    messages.add("container " + name + " of " + f.getName() + " is stopped");
                else if (!container.healthy())
                    messages.add("container " + name + " of " + f.getName() + " is unhealthy");
            }
        }
        return messages;
    }

    public void watchdog() {
        for (String msg : checkContainers()) logger.warn(msg);
    }
}
