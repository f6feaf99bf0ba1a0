/*
 * Supplies the service path for the security setup: "/config" when the setup service runs in
 * Docker, and "/setup" otherwise.
 */
package at.letto.setupservice.config;

import at.letto.restclient.endpoint.EndpointInterface;

public class EndpointConfiguration implements EndpointInterface {

    private boolean setupDocker = false;


    public EndpointConfiguration(boolean setupDocker) {
        this.setupDocker = setupDocker;
    }

    @Override
    public String servicepath() {
        if (setupDocker) return "/config";
        return "/setup";
    }
}
