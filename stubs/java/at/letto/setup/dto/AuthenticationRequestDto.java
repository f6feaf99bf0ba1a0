// Stand-in for the maker's setup-API library: the body of the setup-admin password check of the login service.
package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationRequestDto {
    private String username;
    private String password;
    private String fingerprint;
    private String ipaddress;
    private String service;
    private String infos;
    private String userAgent;
}
