// Stand-in for the maker's LTI-service client library: RestTemplate client of the LTI service at the URI given.
package at.letto.lti.restclient;

import at.letto.service.rest.BaseRestClient;

public class RestLtiService extends BaseRestClient {

    public RestLtiService(String uri, String user, String password) {
        super(uri, user, password);
    }
}
