// Stand-in for the maker's base DTO library: the public information about a service instance.
package at.letto.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServiceInfoDTO {
    private String serviceName = "";
    private String author = "";
    private String version = "";
    private String mainClass = "";
}
