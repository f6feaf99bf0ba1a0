package at.letto.setupservice.model.docker;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerComposeVolumeDto {
    private String name;
    private String volumename;
}
