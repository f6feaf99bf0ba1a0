// Stand-in for the maker's login-service client: a sign-in service that answers ping, knows no users
// (logins, token exchange and logouts find nothing) and checks AD/LDAP passwords by a JNDI bind.
package at.letto.login.restclient;

import at.letto.login.dto.CheckLoginADResponseDto;
import at.letto.login.dto.TokenLoginResult;
import at.letto.security.LettoToken;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import java.util.Hashtable;

public class RestLoginService {

    private final String uri;
    private final String user;
    private final String password;

    public RestLoginService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }

    public boolean ping() {
        return true;
    }

    /** Login mit Benutzername und Passwort: kein Benutzer bekannt */
    public LettoToken jwtLogin(String username, String password, String school, String jwtSecret) {
        return null;
    }

    /** Token zu einem Temp-Token: kein Temp-Token bekannt */
    public String jwtTokenFromTempToken(String serverSecret, String tempToken) {
        return null;
    }

    /** URI mit Temp-Token für den Login am Schulserver: keine bekannt */
    public String jwtGetTempTokenUri(String jwt) {
        return "";
    }

    /** Logout des Tokens: kein Token bekannt */
    public boolean jwtLogout(String jwt) {
        return false;
    }

    /** Refresh des Tokens: kein Token bekannt */
    public TokenLoginResult jwtRefresh(LettoToken lettoToken, String fingerprint) {
        return new TokenLoginResult(null);
    }

    /** Logout eines Benutzers einer Schule: kein Benutzer bekannt */
    public boolean logout(String jwt, String username, String school) {
        return false;
    }

    /**
     * Prüft Benutzername und Passwort durch einen Bind am AD-Server, oder am LDAP-Server wenn kein AD-Server angegeben ist.
     * Ist eine Domain angegeben und der Benutzername kein DN oder UPN, wird user@domain gebunden.
     */
    public CheckLoginADResponseDto checkUserPasswordAD(String username, String password, String adServer, String ldapServer, String domain, int ldapMode) {
        String server = adServer != null && adServer.trim().length() > 0 ? adServer.trim() : (ldapServer == null ? "" : ldapServer.trim());
        String url = server.contains("://") ? server : "ldap://" + server;
        String principal = username == null ? "" : username.trim();
        if (domain != null && domain.trim().length() > 0 && !principal.contains("@") && !principal.contains("="))
            principal = principal + "@" + domain.trim();
        String connectionInfo = url + " user:" + principal + " mode:" + ldapMode;
        if (server.length() == 0 || principal.length() == 0 || password == null || password.length() == 0)
            return new CheckLoginADResponseDto(false, connectionInfo, "", "Login FAIL " + html(connectionInfo) + "<br>Server, Benutzername oder Passwort fehlt");
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        try {
            new InitialDirContext(env).close();
            return new CheckLoginADResponseDto(true, connectionInfo, "", "Login OK " + html(connectionInfo));
        } catch (NamingException ex) {
            return new CheckLoginADResponseDto(false, connectionInfo, "", "Login FAIL " + html(connectionInfo) + "<br>" + html(String.valueOf(ex.getMessage())));
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
