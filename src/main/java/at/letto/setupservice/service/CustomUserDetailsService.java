package at.letto.setupservice.service;

import at.letto.basespringboot.security.BaseLettoUserDetailsService;

import org.springframework.stereotype.Service;

/**
 * Die Service-User für die REST-Schnittstellen: admin hat auch die Rollen user und gast, user auch gast.
 * Die Passwörter setzt DockerService.updateUserPasswords aus dem Setup-.env.
 */
@Service
public class CustomUserDetailsService extends BaseLettoUserDetailsService {

    public CustomUserDetailsService() {
        createUser("gast", "gast");
        createUser("user", "user", "gast");
        createUser("admin", "admin", "user", "gast");
    }
}
