/*
 * Models a compose file as a version string plus lists of services, volumes and networks, and
 * finds a service by name, container name or image. Each lookup scans the services in list order,
 * compares trimmed values and returns the first match, or null when none fits.
 */
package at.letto.setupservice.model.docker;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DockerComposeDto {
    private String version = "";
    private List<DockerComposeServiceDto> services = new ArrayList<>();
    private List<DockerComposeVolumeDto> volumes = new ArrayList<>();
    private List<DockerComposeNetworkDto> networks = new ArrayList<>();

    public DockerComposeServiceDto serviceFromName(String name) {
        for (DockerComposeServiceDto dto : services) {
            if (dto.getName().trim().equals(name.trim())) return dto;
        }
        return null;
    }

    public DockerComposeServiceDto serviceFromContainername(String containername) {
        for (DockerComposeServiceDto dto : services) {
            if (dto.getContainername().trim().equals(containername.trim())) return dto;
        }
        return null;
    }

    /**
     * Accepts the bare name, the name with a lettohub/ prefix, or either followed by a colon and
     * tag; for example db matches lettohub/db:1.2, but not an image named db2.
     */
    public DockerComposeServiceDto serviceFromImage(String imagename) {
        String n = imagename.trim();
        for (DockerComposeServiceDto dto : services) {
            String im = dto.getImage().trim();
            if (im.equals(n)) return dto;
            if (im.equals("lettohub/" + n)) return dto;
            if (im.startsWith(n + ":")) return dto;
            if (im.startsWith("lettohub/" + n + ":")) return dto;
        }
        return null;
    }

}
