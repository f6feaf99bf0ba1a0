package at.letto.setupservice.service;

import at.letto.security.LettoToken;
import at.letto.setupservice.security.JwtTokenService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import io.jsonwebtoken.Claims;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Der Administrator des Setup-Services: sein Passwort steht als BCrypt-Hash im Setup-.env
 * und wird vom DockerService hier gesetzt.
 */
@Service
public class SetupUserDetailsService implements UserDetailsService {

    public static final String SETUP_ADMIN = "admin";
    /** Gültigkeit eines Tokens des Setup-Services in Millisekunden */
    public static final long TOKEN_VALID_MILLIS = 60 * 60 * 1000L;

    /** Passwort im Klartext, meist leer, da nur der Hash gespeichert bleibt */
    @Getter @Setter
    private String setupAdminPassword = "";

    /** BCrypt-Hash des Passworts */
    @Getter @Setter
    private String setupAdminPasswordEncrypted = "";

    /** Passwort des Administrators einer Installation am Host (nicht im Docker) */
    @Getter
    @Value("${setup_admin_password:}")
    private String setupLocalAdminPassword;

    @Autowired
    private JwtTokenService jwtTokenService;

    /** prüft das Passwort gegen den Hash, ohne Hash gegen das Klartext-Passwort */
    private boolean checkPassword(String username, String password) {
        if (!SETUP_ADMIN.equals(username) || password == null || password.length() == 0) return false;
        if (setupAdminPasswordEncrypted != null && setupAdminPasswordEncrypted.trim().length() > 0)
            return new BCryptPasswordEncoder().matches(password, setupAdminPasswordEncrypted);
        return setupAdminPassword != null && setupAdminPassword.length() > 0 && setupAdminPassword.equals(password);
    }

    /**
     * Prüft Benutzername und Passwort des Setup-Administrators
     * @return Token mit den Rollen admin und global oder null
     */
    public LettoToken checkSetupUsernamePassword(String username, String password) {
        if (!checkPassword(username, password)) return null;
        HashMap<String, Object> claims = new HashMap<>();
        claims.put(Claims.SUBJECT, SETUP_ADMIN);
        claims.put(Claims.ISSUER, LoginService.TOKEN_ISSUER);
        claims.put(Claims.AUDIENCE, LoginService.TOKEN_AUDIENCE);
        claims.put("roles", List.of("admin", "global"));
        claims.put("serversession", UUID.randomUUID().toString());
        return jwtTokenService.createToken(claims, TOKEN_VALID_MILLIS);
    }

    /**
     * Prüfung für das Login-Service
     * @return Token mit den Rollen admin und global oder null
     */
    public LettoToken checkSetupUsernamePassword(String username, String password, String fingerprint, String ipaddress, String service, String infos, String userAgent) {
        return checkSetupUsernamePassword(username, password);
    }

    /**
     * @return Token mit den gleichen Daten und neuer Gültigkeit
     */
    public LettoToken updateToken(LettoToken lettoToken) {
        return jwtTokenService.createToken(lettoToken.getClaims(), TOKEN_VALID_MILLIS);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        if (!SETUP_ADMIN.equals(username)) throw new UsernameNotFoundException(username);
        String hash = setupAdminPasswordEncrypted;
        if (hash == null || hash.trim().length() == 0) {
            if (setupAdminPassword == null || setupAdminPassword.length() == 0) throw new UsernameNotFoundException(username);
            hash = new BCryptPasswordEncoder().encode(setupAdminPassword);
        }
        return User.withUsername(SETUP_ADMIN).password(hash).authorities("admin", "global").build();
    }
}
