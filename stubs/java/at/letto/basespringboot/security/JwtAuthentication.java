// Stand-in for the maker's Spring Boot base library: its JwtAuthentication is the security library's one.
package at.letto.basespringboot.security;

import at.letto.security.LettoToken;

public class JwtAuthentication extends at.letto.security.JwtAuthentication {

    private static final long serialVersionUID = 1L;

    public JwtAuthentication(LettoToken lettoToken) {
        super(lettoToken);
    }
}
