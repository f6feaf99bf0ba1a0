package at.letto.setupservice.security;

import at.letto.security.JwtAuthentication;
import at.letto.security.LettoToken;
import at.letto.setupservice.config.MicroServiceConfiguration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Liest das JWT aus dem Header "Authorization: Bearer ..." und setzt bei gültigem, nicht abgelaufenem
 * Token die JwtAuthentication. Läuft nur in der Security-Kette für /config/api/**.
 */
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            try {
                LettoToken lettoToken = new LettoToken(header.substring(7).trim(), microServiceConfiguration.getJwtSecret());
                if (lettoToken.isTokenNotExpired())
                    SecurityContextHolder.getContext().setAuthentication(new JwtAuthentication(lettoToken));
            } catch (Exception ex) { }
        }
        chain.doFilter(request, response);
    }

    /**
     * Der Filter ist ein Bean, Spring Boot würde ihn sonst zusätzlich als Servlet-Filter für alle URLs eintragen
     */
    @Configuration
    public static class Registration {
        @Bean
        public FilterRegistrationBean<JwtAuthenticationTokenFilter> jwtAuthenticationTokenFilterRegistration(JwtAuthenticationTokenFilter filter) {
            FilterRegistrationBean<JwtAuthenticationTokenFilter> registration = new FilterRegistrationBean<>(filter);
            registration.setEnabled(false);
            return registration;
        }
    }
}
