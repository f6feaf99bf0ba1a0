package at.letto.setupservice.model.docker;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerComposeNetworkDto {
    private String name;
    private boolean external;
}
