// Stand-in for the maker's edit-service client library: RestTemplate client of the edit service at the URI given.
package at.letto.edit.restclient;

import at.letto.service.rest.BaseRestClient;

public class EditService extends BaseRestClient {

    public EditService(String uri, String user, String password) {
        super(uri, user, password);
    }
}
