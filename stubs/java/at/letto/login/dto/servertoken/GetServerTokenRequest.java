// Stand-in for the maker's login-service library: the request for a server token.
package at.letto.login.dto.servertoken;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetServerTokenRequest {
    private String serverDomainName;
    private String checkEndpoint;
    private String school;
    private String username;
    private boolean nocheck;
    private boolean teacher;
    private boolean student;
    private boolean admin;
    private boolean global;
    private String serviceEndpoint;
    private boolean create;
    private boolean refresh;
    private long expirationMillis;
}
