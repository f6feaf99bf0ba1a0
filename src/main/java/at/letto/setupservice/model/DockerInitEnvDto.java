/*
 * Holds the values for an initial Docker environment setup as a mutable bean; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package at.letto.setupservice.model;

import lombok.Data;

@Data
public class DockerInitEnvDto {
    private String userAction;
    private String adminPassword     = "";
    private String mysqlRootPassword = "";
    private String mysqlLtiPassword  = "";
    private String dnsname           = "";
    private String email             = "";
    private String serverinfo        = "";
}
