// Stand-in for the maker's plugin client library: RestTemplate client of a plugin service at the URI given
// (short timeouts, so callers fall back when nothing answers).
package at.letto.plugins.restclient;

import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.service.rest.BaseRestClient;

import java.util.Arrays;
import java.util.List;

public class RestPluginConnectionService extends BaseRestClient {

    public RestPluginConnectionService(String uri, String user, String password) {
        super(uri, user, password);
    }

    /** Liste der Plugins des Services */
    public List<PluginGeneralInfo> getPluginGeneralInfoList() {
        return Arrays.asList(get("/auth/user/plugingeneralinfolist", PluginGeneralInfo[].class));
    }
}
