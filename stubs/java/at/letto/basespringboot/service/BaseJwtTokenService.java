// Stand-in for the maker's Spring Boot base library: issues LettoTokens signed with the JWT secret of the service.
package at.letto.basespringboot.service;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.security.LettoToken;

import io.jsonwebtoken.Jwts;

import java.util.Date;
import java.util.Map;

public class BaseJwtTokenService {

    private final BaseMicroServiceConfiguration microServiceConfiguration;

    public BaseJwtTokenService(BaseMicroServiceConfiguration microServiceConfiguration) {
        this.microServiceConfiguration = microServiceConfiguration;
    }

    /**
     * stellt ein neues Token aus
     * @param claims      Claims des Tokens (Benutzername als Subject, Rollen als "roles", ...)
     * @param validMillis Gültigkeit in Millisekunden ab jetzt
     * @return signiertes Token
     */
    public LettoToken createToken(Map<String, Object> claims, long validMillis) {
        long now = System.currentTimeMillis();
        String secret = microServiceConfiguration.getJwtSecret();
        String jwt = Jwts.builder()
                .setClaims(claims)
                .setIssuedAt(new Date(now))
                .setExpiration(new Date(now + validMillis))
                .signWith(LettoToken.key(secret))
                .compact();
        return new LettoToken(jwt, secret);
    }
}
