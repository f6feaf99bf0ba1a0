// Stand-in for the maker's Spring Boot base library: the in-memory service users of a service (gast, user, admin, ...).
package at.letto.basespringboot.security;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Service-User mit BCrypt-Passwörtern, ein User ohne gesetztes Passwort kann sich nicht anmelden.
 */
public abstract class BaseLettoUserDetailsService implements UserDetailsService {

    private final InMemoryUserDetailsManager users = new InMemoryUserDetailsManager();

    /**
     * legt einen User ohne Passwort an
     * @param username Benutzername
     * @param roles    Rollen ohne Prefix, werden als ROLE_rolle vergeben
     */
    protected void createUser(String username, String... roles) {
        users.createUser(User.withUsername(username).password("")
                .authorities(Arrays.stream(roles).map(r -> new SimpleGrantedAuthority("ROLE_" + r)).collect(Collectors.toList()))
                .build());
    }

    /** setzt das Passwort im Klartext, gespeichert wird der BCrypt-Hash */
    public void updateUserPassword(String username, String password) {
        updateUserEncryptedPassword(username, new BCryptPasswordEncoder().encode(password));
    }

    /** setzt den BCrypt-Hash des Passworts */
    public void updateUserEncryptedPassword(String username, String encryptedPassword) {
        UserDetails user = users.loadUserByUsername(username);
        users.updateUser(User.withUserDetails(user).password(encryptedPassword).build());
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        return users.loadUserByUsername(username);
    }
}
