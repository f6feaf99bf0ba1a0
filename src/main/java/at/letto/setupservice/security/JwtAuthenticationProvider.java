package at.letto.setupservice.security;

import at.letto.security.JwtAuthentication;
import at.letto.security.LettoToken;
import at.letto.setupservice.config.MicroServiceConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Prüft die Signatur und das Ablaufdatum des LettoTokens einer JwtAuthentication
 */
@Component
public class JwtAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        LettoToken lettoToken;
        try {
            lettoToken = new LettoToken(((JwtAuthentication) authentication).getLettoToken().getToken(), microServiceConfiguration.getJwtSecret());
        } catch (Exception ex) {
            throw new BadCredentialsException("Token ungültig");
        }
        if (!lettoToken.isTokenNotExpired()) throw new CredentialsExpiredException("Token abgelaufen");
        return new JwtAuthentication(lettoToken);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return JwtAuthentication.class.isAssignableFrom(authentication);
    }
}
