/*
 * Registers as a Spring component a subclass of BaseJwtTokenService that adds nothing of its own
 * and only passes this service's MicroServiceConfiguration to the base constructor.
 */
package at.letto.setupservice.security;

import at.letto.basespringboot.service.BaseJwtTokenService;
import at.letto.setupservice.config.MicroServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class JwtTokenService extends BaseJwtTokenService {
    public JwtTokenService(MicroServiceConfiguration microServiceConfiguration) {
        super(microServiceConfiguration);
    }
}
