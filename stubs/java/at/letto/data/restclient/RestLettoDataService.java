// Stand-in for the maker's data-service client library: RestTemplate client of the data service of one school
// at the URI given (short timeouts, so callers fall back when nothing answers); each call names its school.
package at.letto.data.restclient;

import at.letto.data.dto.user.UserDto;
import at.letto.data.dto.user.UserKeyDto;
import at.letto.service.rest.BaseRestClient;

import java.util.Arrays;
import java.util.List;

public class RestLettoDataService extends BaseRestClient {

    private final String school;

    public RestLettoDataService(String uri, String user, String password, String school) {
        super(uri, user, password);
        this.school = school;
    }

    /** Daten des Users mit der id */
    public UserKeyDto getUserById(int id) {
        return get("/auth/user/user/" + id + "?school=" + school, UserKeyDto.class);
    }

    /** speichert die Daten des Users */
    public boolean saveUser(UserKeyDto userKeyDto) {
        return Boolean.TRUE.equals(post("/auth/user/saveuser?school=" + school, userKeyDto, Boolean.class));
    }

    /** alle User der Schule */
    public List<UserDto> getUserList() {
        return Arrays.asList(get("/auth/user/userlist?school=" + school, UserDto[].class));
    }
}
