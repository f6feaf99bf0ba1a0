/*
 * Describes one compose service: its name, hostname, container name, image and restart policy, its
 * list-valued compose entries, and running and healthy flags.
 */
package at.letto.setupservice.model.docker;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerComposeServiceDto {
    private String name;                                            // Bezeichnung für Service
    private String hostname;                                        // Docker DNS-Hostname
    private String containername;                                   // Docker Containername
    private String image;
    private String restart;

    /**
     * Each list starts empty, so entries can be added without a null check unless a setter or the
     * all-args constructor replaces it.
     */
    private List<String> networks = new ArrayList<>();
    private List<String> ports = new ArrayList<>();
    private List<String> environment = new ArrayList<>();
    private List<String> volumes = new ArrayList<>();
    private List<String> dependsOn = new ArrayList<>();
    private List<String> securityOpt = new ArrayList<>();

    /**
     * Status flags start false until set.
     */
    private boolean running = false;
    private boolean healthy = false;
}
