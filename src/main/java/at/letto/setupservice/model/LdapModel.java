package at.letto.setupservice.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Formular der LDAP-Konfiguration
 */
@Data
@NoArgsConstructor
public class LdapModel {
	private String userAction;
	/** Modus der Verwendung des LDAP Servers  **/
	private int ldapMode = 0;
	private String adServer = "";
	private String ldapServer = "";
	private String domain = "";
	/**  logging des LDAP-Servers   **/
	private boolean doLogging = false;
	/**  Benutzerlogin auf LDAP anwenden / durchführen **/
	private boolean doLdapLogin = false;
	/** Benutzer und Passwort für den Test-Login **/
	private String username = "";
	private String password = "";
}
