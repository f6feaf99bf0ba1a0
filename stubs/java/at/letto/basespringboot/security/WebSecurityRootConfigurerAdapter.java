// Stand-in for the maker's Spring Boot base library: the security chain of the root path "/" of a service.
package at.letto.basespringboot.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Der Root-Pfad "/" ist frei zugänglich, die Kette passt nur auf genau diesen Pfad.
 */
public abstract class WebSecurityRootConfigurerAdapter extends WebSecurityConfigurerAdapter {

    public WebSecurityRootConfigurerAdapter() {
        super();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.antMatcher("/")
                .authorizeRequests()
                .anyRequest()
                .permitAll()
                .and()
                .csrf()
                .disable();
    }
}
