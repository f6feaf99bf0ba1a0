// Stand-in for the maker's Spring Boot base library: base of the security chains with HTTP Basic against a UserDetailsService.
package at.letto.basespringboot.config;

import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Die Benutzer der Kette kommen aus dem übergebenen UserDetailsService (BCrypt-Passwörter),
 * der globale AuthenticationManager ist der Parent.
 */
public abstract class BaseRestWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

    private UserDetailsService userDetailsService;

    public BaseRestWebSecurityConfigurerAdapter() {
        super();
    }

    public void configure(UserDetailsService userDetailsService, BaseMicroServiceConfiguration microServiceConfiguration) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        auth.userDetailsService(userDetailsService).passwordEncoder(new BCryptPasswordEncoder());
    }
}
