// Stand-in for the maker's security library: a Spring Security authentication that holds a LettoToken.
package at.letto.security;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Authentifizierung über ein LettoToken, die Authorities sind die Rollen des Tokens ohne Prefix.
 * Authentifiziert ist sie nur solange das Token gültig und nicht abgelaufen ist.
 */
public class JwtAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final LettoToken lettoToken;

    public JwtAuthentication(LettoToken lettoToken) {
        super(authorities(lettoToken));
        this.lettoToken = lettoToken;
        setAuthenticated(true);
    }

    private static List<GrantedAuthority> authorities(LettoToken lettoToken) {
        return lettoToken.getRoles().stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    public LettoToken getLettoToken() {
        return lettoToken;
    }

    @Override
    public Object getCredentials() {
        return lettoToken.getToken();
    }

    @Override
    public Object getPrincipal() {
        return lettoToken.getUsername();
    }

    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated() && lettoToken.isValid() && lettoToken.isTokenNotExpired();
    }
}
