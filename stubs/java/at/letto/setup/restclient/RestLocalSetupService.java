// Stand-in for the maker's setup-API library: REST client of the host command API (LocalAPIController), with Basic auth.
package at.letto.setup.restclient;

import at.letto.service.rest.BaseRestClient;
import at.letto.setup.dto.CmdResultDto;
import at.letto.setup.dto.CommandDto;

public class RestLocalSetupService extends BaseRestClient implements LocalSetupService {

    public RestLocalSetupService(String uri, String user, String password) {
        super(uri, user, password);
    }

    @Override
    public boolean ping() {
        return ping("/setup/ping");
    }

    @Override
    public CmdResultDto callCommand(CommandDto dto) {
        return post("/setup/auth/user/cmd", dto, CmdResultDto.class);
    }

    @Override
    public String setupDockerStart() {
        return get("/setup/auth/user/setupdockerstart", String.class);
    }

    @Override
    public String setupDockerRestart() {
        return get("/setup/auth/user/setupdockerrestart", String.class);
    }

    @Override
    public String setupDockerStop() {
        return get("/setup/auth/user/setupdockerstop", String.class);
    }

    @Override
    public String setupDockerUpdate() {
        return get("/setup/auth/user/setupdockerupdate", String.class);
    }

    @Override
    public String lettoDockerStart() {
        return get("/setup/auth/user/lettodockerstart", String.class);
    }

    @Override
    public String lettoDockerRestart() {
        return get("/setup/auth/user/lettodockerrestart", String.class);
    }

    @Override
    public String lettoDockerStop() {
        return get("/setup/auth/user/lettodockerstop", String.class);
    }

    @Override
    public String lettoDockerUpdate() {
        return get("/setup/auth/user/lettodockerupdate", String.class);
    }
}
