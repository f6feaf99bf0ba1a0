package at.letto.setupservice.beans;

import at.letto.security.LettoToken;

import javax.servlet.http.HttpSession;

import java.util.Date;

import lombok.Data;

/**
 * Jede Instanz dieser Klasse enthält Daten zur Session eines Users
 */
@Data
public class SessionBean {

    /** ob das das Bean eine gültige Session beinhaltet  **/
    private boolean active = false;
    /** HttpSession wird in diesem Bean nur gespeichert um die Session deaktivieren zu können wenn nutwendig  **/
    private HttpSession httpSession = null;

    /** Token enthält alle Daten zu dieser Session **/
    private LettoToken lettoToken = null;
    /** Erzeugungsdatum  in millis **/
    private Date creationDate = new Date();
    private long creationMillis = System.currentTimeMillis();

    /**
     * Setze das letto Token.
     * @param token    LettoToken
     */
    public synchronized void setLettoToken(LettoToken token) {
        this.lettoToken = token;
    }

    /**
     * holt das lettoToken
     */
    public synchronized LettoToken getLettoToken() {
        return lettoToken;
    }

    /**
     * user name des token, oder "" wenn kein token oder kein name
     *
     * @return Username oder ""
     */
    public String getUsername() {
        try {
            LettoToken t = getLettoToken();
            return t!=null ? t.getUsername() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * deaktiviert das Sessionbean (löscht alle Referenzen)
     */
    public void deactivate() {
        this.active=false;
        this.httpSession = null;
        this.lettoToken = null;
        this.creationDate = null;
        this.creationMillis= 0;
    }

    /**
     * Überprüft ob das token nocht lange genug gültig ist
     *
     * @param token zu überprüfendes Token
     * @return true wenn das Token bald ungültig wird
     */
    private boolean tokenNeedsRefresh(LettoToken token) {
        try {
            long expiresAtMillis = token.getExpirationDate().getTime();
            long now = System.currentTimeMillis();
            // Falls noch <60 Sekunden bis Ablauf => Token erneuern
            return now > (expiresAtMillis - 60_000);
        } catch (Throwable t) {
            // Falls z. B. LettoToken oder expirationdate nicht verfügbar sind
            return false;
        }
    }

}
