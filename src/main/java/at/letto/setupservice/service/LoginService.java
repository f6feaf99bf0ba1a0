/*
 * Keeps track of logged-in setup sessions. createSession binds a LettoToken to the Spring security
 * context, the session-scoped sessionBean and the HttpSession, and records a LeTToSetupSession in
 * the sessions map under the session ID. checkSessionsAlive walks that map: it logs out and drops
 * entries whose servlet session is gone or whose token has expired, and refreshes the tokens of
 * the rest. Tokens whose issuer is TOKEN_ISSUER are refreshed and logged out through local
 * services, all others through the remote login service. destroySession and destroySessionError
 * log the logout and then deactivate the current user's session, which also removes it from the
 * map.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.security.JwtAuthentication;
import at.letto.basespringboot.security.WebSecurityConfig;
import at.letto.databaseclient.service.LettoUserLoginService;
import at.letto.login.restclient.RestLoginService;
import at.letto.security.LettoToken;
import at.letto.setupservice.beans.SessionBean;
import at.letto.setupservice.config.LoggingConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.dto.LeTToSetupSession;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class LoginService {

    /**
     * Used only for the debug line about live sessions; login, logout and refresh events go to the
     * login logger of loggingConfiguration instead.
     */
    private Logger logger = LoggerFactory.getLogger(LoginService.class);

    /**
     * Issuer value that marks a token as created by this setup service; logoutToken and
     * updateSessionToken compare the token issuer against it to choose the local or the remote
     * path.
     */
    public static final String TOKEN_ISSUER   = "LeTTo-Setup";
    public static final String TOKEN_AUDIENCE = "LeTTo";


    @Autowired
    private SetupUserDetailsService setupUserDetailsService;

    @Autowired
    private LoggingConfiguration loggingConfiguration;

    @Autowired
    private LettoService lettoService;

    @Autowired
    private DockerService dockerService;

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    private LettoUserLoginService lettoUserLoginService;

    @Autowired
    private WebSecurityConfig webSecurityConfig;

    /**
     * Scoped proxy for the current request's bean, used by the methods without a SessionBean
     * argument; checkSessionsAlive instead reads each session's own bean from its attributes.
     */
    @Resource(name = "sessionBean")
    SessionBean sessionBean;

    /**
     * Registry of the sessions opened through createSession, keyed by HttpSession ID. It is a
     * concurrent map, so checkSessionsAlive can iterate the key set while entries are removed in
     * the same loop or by other requests, without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, LeTToSetupSession> sessions = new ConcurrentHashMap<>();


    /**
     * Überprüft alle Aktiven Sessions:
     * ----------------------------------------------------------------------------
     * es wird geschaut ob der Session-Context noch vorhanden ist
     * ansonsten wird die Session gelöscht und aus der sessions-Liste entfernt
     */
    public void checkSessionsAlive() {
        try {
            for (String sessionID : sessions.keySet()) {
                // Each entry has its own try, so one broken entry does not stop the check of the
                // remaining sessions.
                try {
                    LeTToSetupSession leTToSetupSession = sessions.get(sessionID);
                    try {
                        HttpSession session = leTToSetupSession.session;
                        // The bean is read under the attribute name Spring uses for session-scoped
                        // beans; an invalidated session or a missing bean makes these calls throw,
                        // and the catch below treats that as an expired session.
                        SessionBean sb = (SessionBean) session.getAttribute("scopedTarget.sessionBean");
                        boolean isActive = sb.isActive();
                        // A session without servlet context counts as ended: its token is logged
                        // out and the entry is removed.
                        if (session.getServletContext() == null) {
                            //Session ist nicht mehr aktiv, wir müssen sie löschen
                            loggingConfiguration.getLoginLogger().logMessage("LOGOUT(Session Context expired) - user: " + leTToSetupSession.username + " Session-ID:" + leTToSetupSession.sessionID);
                            logoutToken(leTToSetupSession.lettoToken);
                            sessions.remove(sessionID);
                            leTToSetupSession = null;
                        }
                    } catch (Exception ex) {
                        //Session ist nicht mehr aktiv, wir müssen sie löschen
                        loggingConfiguration.getLoginLogger().logMessage("LOGOUT(Session expired) - user: " + leTToSetupSession.username + " Session-ID:" + leTToSetupSession.sessionID);
                        logoutToken(leTToSetupSession.lettoToken);
                        sessions.remove(sessionID);
                        leTToSetupSession = null;
                    }
                    // A null here means the entry was already removed above, so the token check
                    // and the refresh are skipped.
                    if (leTToSetupSession != null) {
                        LettoToken lettoToken = leTToSetupSession.lettoToken;
                        // An expired token ends the entry even though the HttpSession itself is
                        // not invalidated here; only the map entry and the token are dropped.
                        if (!lettoToken.isTokenNotExpired()) {
                            //Session ist nicht mehr aktiv, wir müssen sie löschen
                            loggingConfiguration.getLoginLogger().logMessage("LOGOUT(Token expired) - user: " + leTToSetupSession.username + " Session-ID:" + leTToSetupSession.sessionID);
                            sessions.remove(sessionID);
                            logoutToken(lettoToken);
                            leTToSetupSession = null;
                        }
                    }
                    if (leTToSetupSession != null) {
                        HttpSession session = leTToSetupSession.session;
                        SessionBean sb = (SessionBean) session.getAttribute("scopedTarget.sessionBean");
                        // Refreshes the token only when it is close to expiry; updateSessionToken
                        // makes that decision and returns false otherwise.
                        updateSessionToken(sb);
                        logger.debug("Session still active: User: " + leTToSetupSession.username + " Session-ID: " + leTToSetupSession.sessionID +
                                " Creation-Date: " + leTToSetupSession.creationDate + " Creation-Millis: " + leTToSetupSession.creationMillis +
                                " Client-IP: " + leTToSetupSession.clientIP + " Client-Host: " + leTToSetupSession.clientHost + " Client-Port: " + leTToSetupSession.clientPort +
                                " Initial-Request-URI: " + leTToSetupSession.initialRequestURI + " Token-Valid-Millis: " + leTToSetupSession.lettoToken.getValidMillis());
                    }
                } catch (Exception ex1) {
                    //Wir dürfen den Prozess nicht abbrechen, wenn ein Token nicht mehr vorhanden ist
                    ex1.printStackTrace();
                }
            }
        } catch (Exception ex) {
            //Wir dürfen den Prozess nicht abbrechen, wenn ein Token nicht mehr vorhanden ist
            ex.printStackTrace();
        }
    }

    /**
     * Logout eines Tokens
     */
    public void logoutToken(LettoToken lettoToken) {
        if (lettoToken==null) return;
        // Tokens from this setup service are logged out through the local user-login service. All
        // others go through the remote login service, and that step is skipped when lettoService
        // has none.
        if (lettoToken.getIssuer().equals(TOKEN_ISSUER)) {
            lettoUserLoginService.logout(lettoToken);
        } else {
            RestLoginService restLoginService = lettoService.getLoginService();
            if (restLoginService != null) restLoginService.jwtLogout(lettoToken.getToken());
       }
    }

    /**
     * Liefert eine neue Session für den übergebenen User
     */
    public HttpSession createSession(HttpServletRequest request, LettoToken lettoToken ) {
        // The same context object is set on the current thread here and stored in the session
        // below under SPRING_SECURITY_CONTEXT, the key Spring Security's session-based context
        // repository reads on later requests.
        JwtAuthentication jwtAuthentication = new JwtAuthentication(lettoToken);
        SecurityContext securityContext = SecurityContextHolder.getContext();
        securityContext.setAuthentication(jwtAuthentication);

        // Reuses the request's existing session or creates one.
        HttpSession session = request.getSession(true);
        sessionBean.setHttpSession(session);
        sessionBean.setLettoToken(lettoToken);
        sessionBean.setActive(true);
        sessionBean.setCreationDate(new Date());
        sessionBean.setCreationMillis(System.currentTimeMillis());

        if (session != null ) {
            session.setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
            loggingConfiguration.getLoginLogger().logMessage("LOGIN OK user: " + lettoToken.getUsername() + " Session-ID:" + session.getId());
            // Registering the session here is what makes it visible to checkSessionsAlive and
            // updateSessionToken.
            sessions.put(session.getId(), new LeTToSetupSession(session,lettoToken,request));
        }

        return session;
    }

    /**
     * Deaktiviert die Session. Wir loggen den Logout & loggen das Zeug aus
     */
    public void destroySession() {
        String username = sessionBean.getUsername();
        // Only a non-blank user name is logged; the session is deactivated in any case.
        if (username != null && username.trim().length() > 0) {
            loggingConfiguration.getLoginLogger().logMessage("LOGOUT - user: " + username + " Session-ID:" + sessionBean.getHttpSession().getId());
        }
        deactivateSession(sessionBean);
    }
    /**
     * Works like destroySession, but the log line tells whether the token was still valid (an
     * error logout) or had already expired.
     */
    public void destroySessionError() {
        String username = sessionBean.getUsername();
        if (username != null && username.trim().length() > 0) {
            if (sessionBean.getLettoToken().isTokenNotExpired())
                loggingConfiguration.getLoginLogger().logMessage("ERROR-LOGOUT - user: " + username + " Session-ID:" + sessionBean.getHttpSession().getId());
            else
                loggingConfiguration.getLoginLogger().logMessage("Token expired - user: " + username + " Session-ID:" + sessionBean.getHttpSession().getId());
        }
        deactivateSession(sessionBean);
    }
    /**
     * Removes the session from the registry before invalidating it, so checkSessionsAlive no
     * longer visits it. Exceptions, such as from an already invalidated session, are swallowed so
     * that the bean is still deactivated afterwards.
     */
    private void deactivateSession(SessionBean sessionBean) {
        try {
            //Deaktivieren der Session
            HttpSession session = sessionBean.getHttpSession();
            if (session!=null) {
                String id = session.getId();
                if (sessions.containsKey(id)) sessions.remove(id);
                session.invalidate();
            }
        } catch (Exception e ) {
        }
        sessionBean.deactivate(); // ist redundant aber besser als nichts
    }

    /**
     * Sessiontoken Refresh
     */
    public boolean updateSessionToken() {
        // Acts on the current request's session bean.
        return updateSessionToken(sessionBean);
    }

    /* If the Token is still valid, we refresh it */
    public boolean updateSessionToken(SessionBean sessionBean) {
        try {
            if (sessionBean==null || !sessionBean.isActive()) return false;
            // get Token and validtime
            LettoToken lettoToken = sessionBean.getLettoToken();
            if (lettoToken==null || !lettoToken.isTokenNotExpired()) return false;
            // A refresh happens only when the remaining validity is below the configured refresh
            // time. For example, with a refresh time of 300000 a token with 120000 left is
            // refreshed, while one with 600000 left returns false.
            if (lettoToken.getValidMillis()>=microServiceConfiguration.getJwtRefreshTime()) return false;
            // now ask for a refresh from JWT-Service
            LettoToken newLettoToken = null;
            // Same issuer split as in logoutToken: setup tokens are renewed locally, all others by
            // the remote login service.
            if (lettoToken.getIssuer().equals(TOKEN_ISSUER)) {
                newLettoToken = setupUserDetailsService.updateToken(lettoToken);
                if (newLettoToken!=null) {
                    loggingConfiguration.getLoginLogger().logMessage("REFRESH(setup) OK user: " + newLettoToken.getUsername() + " Session-ID:" + sessionBean.getHttpSession().getId());
                }
            } else {
                RestLoginService restLoginService = lettoService.getLoginService();
                newLettoToken = restLoginService.jwtRefresh(lettoToken, "").getLettoToken();
                if (newLettoToken!=null){
                    loggingConfiguration.getLoginLogger().logMessage("REFRESH(login) OK user: " + newLettoToken.getUsername() + " Session-ID:" + sessionBean.getHttpSession().getId());
                }
            }
            if (newLettoToken ==null)  return false;
            // A fresh security context holding the new token replaces the one stored in the
            // session, so later requests of this session authenticate with the new token.
            JwtAuthentication jwtAuthentication = new JwtAuthentication(newLettoToken);
            SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
            securityContext.setAuthentication(jwtAuthentication);
            sessionBean.setLettoToken(newLettoToken);
            sessionBean.getHttpSession().setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
            String sessionID = sessionBean.getHttpSession().getId();
            // The registry entry gets the new token too, so checkSessionsAlive checks expiry
            // against it and not the old one.
            if (sessions.containsKey(sessionID)) {
                LeTToSetupSession leTToSetupSession = sessions.get(sessionID);
                leTToSetupSession.lettoToken = newLettoToken;
            }
            return true;
        } catch (Exception ex) {
            // Any failure yields false. The nested try keeps a failing logger, or a missing token
            // or session, from escaping as an exception.
            try {
                loggingConfiguration.getLoginLogger().logMessageCritical("Error during Token-Refresh! User:" + sessionBean.getLettoToken().getUsername() + " Session-ID:" + sessionBean.getHttpSession().getId());
                return false;
            } catch (Exception ex1) {
                System.out.println("Login-Logger fehlerhaft! Cannot refresh Token!");
                return false;
            }
        }
    }
}
