// Stand-in for the maker's setup-API library: REST client of the other setup instance (host <-> container),
// talking to the paths SetupRestController maps, with Basic auth.
package at.letto.setup.restclient;

import at.letto.service.rest.BaseRestClient;
import at.letto.setup.dto.ServiceStatusDto;

public class RestSetupService extends BaseRestClient {

    public RestSetupService(String uri) {
        super(uri);
    }

    public RestSetupService(String uri, String user, String password) {
        super(uri, user, password);
    }

    /** ping der Setup-Instanz am Host (/setup) oder im Docker-Container (/config) */
    @Override
    public boolean ping() {
        return pingDocker() || pingHost();
    }

    /** ping der Setup-Instanz am Host */
    public boolean pingHost() {
        return ping("/setup/ping");
    }

    /** ping der Setup-Instanz im Docker-Container */
    public boolean pingDocker() {
        return ping("/config/ping");
    }

    public ServiceStatusDto checkServiceStatus() {
        return post("/config/auth/admin/checkservicestatus", null, ServiceStatusDto.class);
    }

    public ServiceStatusDto checkServiceStatusLocal() {
        return post("/setup/auth/admin/checkservicestatus", null, ServiceStatusDto.class);
    }

    /** Revision des Containers mit der angegebenen URI */
    public String getContainerVersion(String uri) {
        try {
            String version = post("/config/auth/admin/getContainerVersion", uri, String.class);
            return version != null ? version : "";
        } catch (Exception e) {
            return "";
        }
    }

    public String deactivatemain() {
        return get("/config/auth/admin/deactivatemain", String.class);
    }
}
