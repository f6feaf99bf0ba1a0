package at.letto.setupservice.model.docker;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerNetworkDto {
    private String id;
    private String name;
    private String driver;
    private String scope;
}
