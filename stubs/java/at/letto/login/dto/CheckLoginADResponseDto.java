// Stand-in for the maker's login-service library: the answer of an AD/LDAP password check.
package at.letto.login.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckLoginADResponseDto {
    /** true wenn der Bind mit Benutzer und Passwort gelungen ist */
    private boolean success;
    /** Server und Benutzer der Verbindung */
    private String connectionInfo;
    /** Schule des Benutzers */
    private String school;
    /** Ergebnis als HTML */
    private String htmlInfo;
}
