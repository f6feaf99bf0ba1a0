// Stand-in for the maker's Spring Boot base library: holds the service configuration and service path for the security set-up.
package at.letto.basespringboot.security;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.restclient.endpoint.EndpointInterface;

import org.springframework.stereotype.Component;

/**
 * Einstellungen der Security des Services, eigener Bean-Name, damit er neben der
 * WebSecurityConfig des Services bestehen kann.
 */
@Component("baseWebSecurityConfig")
public class WebSecurityConfig {

    private BaseMicroServiceConfiguration microServiceConfiguration;
    private EndpointInterface endpoint;
    private boolean useSecret = false;

    public void init(BaseMicroServiceConfiguration microServiceConfiguration, EndpointInterface endpoint) {
        this.microServiceConfiguration = microServiceConfiguration;
        this.endpoint = endpoint;
    }

    public void setUseSecret(boolean useSecret) {
        this.useSecret = useSecret;
    }
}
