// Stand-in for the maker's service library: the information about a service instance only an admin may see.
package at.letto.service.microservice;

import at.letto.dto.ServiceInfoDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AdminInfoDto {
    private ServiceInfoDTO serviceInfo;
    private int httpPort;
    private int httpsPort;
    private int ajpPort;
}
