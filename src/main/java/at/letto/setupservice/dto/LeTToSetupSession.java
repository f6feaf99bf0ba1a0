/*
 * Captures one setup-service login: the servlet session, its LettoToken, the client's address,
 * host and port, and the first request URI, stamped with the creation time. All fields are public
 * and are set once in the constructor.
 */
package at.letto.setupservice.dto;

import at.letto.security.LettoToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import java.util.Date;

/**
 * SetupSession
 */
public class LeTToSetupSession {
    public String username = "";
    public String sessionID = "";
    public HttpSession session;
    public LettoToken lettoToken;
    public Date creationDate;
    public long creationMillis;
    public String clientIP = "";
    public String clientHost = "";
    public int clientPort;
    public String initialRequestURI = "";
    public LeTToSetupSession(HttpSession session, LettoToken lettoToken, HttpServletRequest request) {
        this.session = session;
        this.lettoToken = lettoToken;
        creationDate = new Date();
        creationMillis = System.currentTimeMillis();
        // Failures while reading the token or the request are swallowed. Because the assignments
        // run in order, an exception at one step leaves that field and all later ones at their
        // defaults of "" or 0.
        try {
            username = lettoToken.getUsername();
            sessionID = session.getId();
            clientIP = request.getRemoteAddr();
            clientHost = request.getRemoteHost();
            clientPort = request.getRemotePort();
            initialRequestURI = request.getRequestURI();
        } catch (Exception ex) { }
    }
}
