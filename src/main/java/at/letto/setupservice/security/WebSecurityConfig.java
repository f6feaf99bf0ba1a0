/*
 * Builds the service's Spring Security setup as a series of filter chains, one per nested adapter,
 * tried in ascending @Order so that the first chain whose request matcher fits a request handles
 * it alone. The chains at orders 15 to 30 let the setup and open paths through without login or
 * CSRF checks. The chains at 40 and 45 guard the auth paths with HTTP Basic and role checks and
 * keep no session, and the chain at 50 guards the api paths with a JWT filter. The chain at 60 has
 * no path matcher and takes every remaining request with session-based login. The user-facing
 * adapters share the BCrypt encoder from passwordEncoder and register their user-details service
 * on the global authentication manager builder.
 */
package at.letto.setupservice.security;

import at.letto.basespringboot.config.BaseRestWebSecurityConfigurerAdapter;
import at.letto.basespringboot.security.WebSecurityRootConfigurerAdapter;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.service.CustomUserDetailsService;
import at.letto.setupservice.service.SetupUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Die Websecurity Config für den SetupService deckt folgende Fälle ab:
 * - Authentifizierung über Benutzername / Passwort im Browser
 * - Authentifizierung über Jwt für REST-Requests
 * - OpenServices
 * - rootService für administrative Zwecke
 *
 * folgende Dateipfade sind relevant:
 * - /config/api/** zur Ansteuerung der lettoKonfiguration aus Clientsoftware (REST)
 * - /config/open/** offene ServiceSchnittstellen (REST)
 * - /config/open/login zum Anmelden über Benutzername mit dem Browser (auf diese Seite wird umgeleitet wenn Authorizierung nötig)
 * - /config/auth/** authentifikation über Benutzername / Passwort (REST)
 * - /config/auth/gast Rolle gast
 * - /config/auth/user Rolle user
 * - /config/auth/admin Rolle admin
 * - /config/auth/global Rolle global
 * - /config/auth/letto Rolle letto
 *
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Passwort-Encoder für Spring-Security-Lokal
     * @return PasswordEncoder BCryptPasswordEncoder
     */
    @Bean
    public PasswordEncoder passwordEncoder(){
        // BCrypt hashes carry their own salt and cost factor, so a stored hash is all that is
        // needed to check a password; the inner adapters fetch this bean through
        // WebSecurityConfig.this, so they all use the same encoder.
        return new BCryptPasswordEncoder();
    }

    /**
     * Root-Path
     * @order(10)
     */
    @Order(10)
    @Configuration
    public static class RootConfigurerAdapter extends WebSecurityRootConfigurerAdapter {}

    /**
     * Frei zugängliche Seiten für den Setup-Prozess
     * @order(15)
     */
    @Order(15)
    @Configuration
    public static class LocalServicePathConfigurerAdapter extends WebSecurityConfigurerAdapter {
        /**
         * Spring calls this once while building the chain at order 15, which comes before every
         * chain except the root one.
         */
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // The pattern has no wildcard, so this chain matches only the exact path /setup and
            // anything below it falls through to later chains. Every request here is allowed, no
            // CSRF token is required and X-Frame-Options is not sent, so the page can be shown
            // inside a frame.
            http.antMatcher("/setup")
                    .authorizeRequests()
                    .anyRequest()
                    .permitAll()
                    .and()
                    .csrf()
                    .disable()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable();


        }
    }

    /**
     * Frei zugängliche SeitenPfade /config für den Setup-Prozess im Docker
     * @order(20)
     */
    @Order(20)
    @Configuration
    public static class ServicePathConfigurerAdapter extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Same rules as the /setup chain, here for the exact path /config used when the
            // service runs in Docker; subpaths such as /config/open/login do not match this chain.
            http.antMatcher("/config")
                    .authorizeRequests()
                    .anyRequest()
                    .permitAll()
                    .and()
                    .csrf()
                    .disable()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable();
        }
    }

    /**
     * Frei zugängliche offene Services im Docker
     * @order(25)
     */
    @Order(25)
    @Configuration
    public static class DockerOpenConfigurerAdapter extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http
                    .antMatcher("/config/open/**")
                    .authorizeRequests()
                    .anyRequest()
                    .permitAll()
                    .and()
                    .csrf()
                    .disable()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable();
        }
    }

    /**
     * Frei zugängliche offene Services für den LocalServer
     * @order(30)
     */
    @Order(30)
    @Configuration
    public static class LocalOpenConfigurerAdapter extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http
                    .antMatcher("/setup/open/**")
                    .authorizeRequests()
                    .anyRequest()
                    .permitAll()
                    .and()
                    .csrf()
                    .disable()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable();
        }
    }

    /**
     * Rest-Services für den Benutzername / Passwort
     * @order(40)
     */
    @Order(40)
    @Configuration
    public class WebSecurityUserConfig extends BaseRestWebSecurityConfigurerAdapter {
        /**
         * Injected through the constructor and kept for configureGlobal, which Spring calls after
         * the object exists.
         */
        private final MicroServiceConfiguration             microServiceConfiguration;
        private final CustomUserDetailsService               customUserDetailsService;

        public WebSecurityUserConfig( CustomUserDetailsService customUserDetailsService, MicroServiceConfiguration microServiceConfiguration) {
            super();
            this.microServiceConfiguration = microServiceConfiguration;
            this.customUserDetailsService = customUserDetailsService;
            // Hands both objects to the base adapter's two-argument configure during construction,
            // before Spring asks for the HttpSecurity setup below.
            this.configure(this.customUserDetailsService, this.microServiceConfiguration);
        }
        @Autowired
        public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
            // Spring calls this with the global AuthenticationManagerBuilder; it adds a user
            // lookup through customUserDetailsService and checks submitted passwords against the
            // stored BCrypt hashes.
            auth.userDetailsService(customUserDetailsService).passwordEncoder(WebSecurityConfig.this.passwordEncoder());
        }
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.httpBasic().and()
                    .csrf()
                    .disable()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable()
                    .cacheControl()
                    .disable()
                    .and()
                    .antMatcher("/config/auth/**")
                        .authorizeRequests()
                        .antMatchers("/config/auth/gast/**").hasRole("gast")
                        .antMatchers("/config/auth/user/**").hasRole("user")
                        .antMatchers("/config/auth/admin/**").hasRole("admin")
                        .antMatchers("/config/auth/global/**").hasRole("global")
                        .antMatchers("/config/auth/letto/**").hasRole("letto")
                        .anyRequest().hasRole("gast")
                    .and()
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS);

        }
    }

    /**
     * Rest-Services für den LocalServer für den Setup-Prozess
     * @order(45)
     */
    @Order(45)
    @Configuration
    public class WebSecurityUserConfigLOCAL extends BaseRestWebSecurityConfigurerAdapter {
        private final MicroServiceConfiguration             microServiceConfiguration;
        private final CustomUserDetailsService               customUserDetailsService;

        public WebSecurityUserConfigLOCAL( CustomUserDetailsService customUserDetailsService, MicroServiceConfiguration microServiceConfiguration) {
            super();
            this.microServiceConfiguration = microServiceConfiguration;
            this.customUserDetailsService = customUserDetailsService;
            // Same hand-over as in the /config/auth adapter, done in the constructor so that the
            // base adapter has the services before the chain is built.
            this.configure(this.customUserDetailsService, this.microServiceConfiguration);
        }
        @Autowired
        public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
            // Registers the same user source and encoder on the global builder a second time, from
            // this local-server adapter.
            auth.userDetailsService(customUserDetailsService).passwordEncoder(WebSecurityConfig.this.passwordEncoder());
        }
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.httpBasic().and()
                    .csrf()
                    .disable()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable()
                    .cacheControl()
                    .disable()
                    .and()
                    .antMatcher("/setup/auth/**")
                        .authorizeRequests()
                        .antMatchers("/setup/auth/gast/**").hasRole("gast")
                        .antMatchers("/setup/auth/user/**").hasRole("user")
                        .antMatchers("/setup/auth/admin/**").hasRole("admin")
                        .antMatchers("/setup/auth/global/**").hasRole("global")
                        .antMatchers("/setup/auth/letto/**").hasRole("letto")
                        .anyRequest().hasRole("gast")
                    .and()
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        }
    }

    /**
     * Rest-Services mit JWT-Authentication
     * @order(50)
     */
    @Configuration
    @Order(50)
    public class WebSecurityJWTConfig extends WebSecurityConfigurerAdapter {
        @Autowired
        private JwtAuthenticationEntryPoint unauthorizedHandler;
        @Autowired
        private JwtAuthenticationProvider jwtAuthenticationProvider;

        @Autowired
        public void configureAuthentication(AuthenticationManagerBuilder authenticationManagerBuilder) {
            // Adds jwtAuthenticationProvider to the global AuthenticationManagerBuilder, next to
            // the user-details lookups that the other adapters register there.
            authenticationManagerBuilder.authenticationProvider(this.jwtAuthenticationProvider);
        }

        @Bean
        public JwtAuthenticationTokenFilter authenticationTokenFilterBean() {
            // Exposed as a bean so that Spring creates and wires the filter; configure below
            // obtains it by calling this method.
            return new JwtAuthenticationTokenFilter();
        }

        @Override
        protected void configure(HttpSecurity httpSecurity) throws Exception {
            httpSecurity.antMatcher("/**")
                    .csrf().disable().exceptionHandling().authenticationEntryPoint(unauthorizedHandler)
                    .and().
                    sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                    .and()
                    .antMatcher("/config/api/**")
                        .authorizeRequests()
                        .antMatchers("/config/api/open/**").permitAll()
                        .antMatchers("/config/api/student/**").hasAuthority("student")
                        .antMatchers("/config/api/teacher/**").hasAuthority("teacher")
                        .antMatchers("/config/api/admin/**").hasAuthority("admin")
                        .antMatchers("/config/api/global/**").hasAuthority("global")
                        .anyRequest().authenticated();
            // Custom JWT based authentication
            httpSecurity.addFilterBefore(authenticationTokenFilterBean(), UsernamePasswordAuthenticationFilter.class);
            // Keeps Spring's no-cache response headers on for api responses, unlike the Basic and
            // session chains, which switch them off.
            httpSecurity.headers().cacheControl();
        }
    }

    /**
     * Session-Authentifizierung in Browser
     * @order(60)
     */
    @Configuration
    @Order(60)
    public class WebSecuritySessionConfig extends BaseRestWebSecurityConfigurerAdapter {
        private final MicroServiceConfiguration             microServiceConfiguration;
        /**
         * Unlike the other user-facing adapters, this chain takes its users from
         * setupUserDetailsService.
         */
        private final SetupUserDetailsService               setupUserDetailsService;

        public WebSecuritySessionConfig(SetupUserDetailsService setupUserDetailsService, MicroServiceConfiguration microServiceConfiguration) {
            super();
            this.microServiceConfiguration = microServiceConfiguration;
            this.setupUserDetailsService = setupUserDetailsService;
            // Passes the setup user source and the configuration to the base adapter during
            // construction.
            this.configure(this.setupUserDetailsService, this.microServiceConfiguration);
        }
        @Autowired
        public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
            // Adds the setup user lookup with BCrypt checking to the global builder shared with
            // the other adapters.
            auth.userDetailsService(setupUserDetailsService).passwordEncoder(WebSecurityConfig.this.passwordEncoder());
        }
        /**
         * Its signature matches the adapter's configure(AuthenticationManagerBuilder), so it
         * overrides that method and gives this chain its own authentication manager backed by
         * setupUserDetailsService.
         */
        public void configure(AuthenticationManagerBuilder auth) throws Exception {
            auth.userDetailsService(setupUserDetailsService).passwordEncoder(WebSecurityConfig.this.passwordEncoder());
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.httpBasic().and()
                    .headers()
                    // allow the site to be framed
                    .frameOptions()
                    .disable()
                    .cacheControl()
                    .disable()
                    .and()
                    .authorizeRequests()
                    .antMatchers("/").permitAll()
                    .antMatchers("/config").permitAll()
                    .antMatchers("/setup").permitAll()
                    .antMatchers("/config/").permitAll()
                    .antMatchers("/setup/").permitAll()
                    .antMatchers("/config/open/**").permitAll()
                    .antMatchers("/setup/open/**").permitAll()
                    .antMatchers("/config/session/teacher/**").hasAnyAuthority("teacher", "admin")
                    .antMatchers("/config/session/student/**").hasAnyAuthority("student", "teacher", "admin")
                    .antMatchers("/config/session/admin/**").hasAnyAuthority("admin")
                    .antMatchers("/config/session/global/**").hasAnyAuthority("global")
                    .antMatchers("/setup/session/teacher/**").hasAnyAuthority("teacher", "admin")
                    .antMatchers("/setup/session/student/**").hasAnyAuthority("student", "teacher", "admin")
                    .antMatchers("/setup/session/admin/**").hasAnyAuthority("admin")
                    .antMatchers("/setup/session/global/**").hasAnyAuthority("global")
                    .anyRequest().authenticated()
                    .and()
                    .formLogin().loginPage(microServiceConfiguration.isSetupDocker() ? "/config/open/login" : "/setup/open/login").and()
                    .logout().invalidateHttpSession(true).logoutUrl(microServiceConfiguration.isSetupDocker() ? "/config/open/logout" : "/setup/open/logout").and()
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                    .sessionFixation().newSession();
        }
    }

}
