// Stand-in for the maker's REST-client library: gives the service path of a service ("/config", "/setup", ...).
package at.letto.restclient.endpoint;

public interface EndpointInterface {
    String servicepath();
}
