package at.letto.setupservice.beans;

import lombok.Data;

/**
 * Eine Instanz dieser Klasse wird in der Session gespeichert und enthält alle konfigurierbaren Parameter für einen
 * LDAP-Server und dessen User-Tabelle
 **/

@Data
public class LdapBean {

    /** Modus der Verwendung des LDAP Servers  **/
    private int ldapMode = 0;
    /**  Parameter für den Aufruf von LdapSearchUtil.getLdapServer( **/
    private String  adServer = null;
    /**  Parameter für den Aufruf von LdapSearchUtil.getLdapServer( **/
    private String ldapServer = "";
    /**  Parameter für den Aufruf von LdapSearchUtil.getLdapServer( **/
    private String domain = "";

    /**  logging des LDAP-Servers   **/
    private boolean doLogging = false;
    /**  Benutzerlogin auf LDAP anwenden / durchführen **/
    private boolean doLdapLogin = false;


}
