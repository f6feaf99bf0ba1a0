// Stand-in for the maker's security library: a signed JSON Web Token (HMAC-SHA with the JWT secret) and its claims.
package at.letto.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LettoToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /** JWT-String */
    private final String token;
    /** Claims des Tokens */
    private final HashMap<String, Object> claims = new HashMap<>();
    /** true wenn die Signatur mit dem Secret geprüft wurde */
    private boolean valid = false;

    /**
     * Token mit Prüfung der Signatur, ungültige Signaturen oder fehlerhafte Tokens werfen eine JwtException
     * @param token  JWT-String
     * @param secret JWT-Secret
     */
    public LettoToken(String token, String secret) {
        this.token = token;
        try {
            claims.putAll(Jwts.parserBuilder().setSigningKey(key(secret)).build().parseClaimsJws(token).getBody());
        } catch (ExpiredJwtException ex) {
            // die Signatur wurde vor dem Ablaufdatum geprüft
            claims.putAll(ex.getClaims());
        }
        valid = true;
    }

    /**
     * Token ohne Prüfung der Signatur (nur zur Anzeige)
     * @param token JWT-String
     */
    @SuppressWarnings("unchecked")
    public LettoToken(String token) {
        this.token = token;
        try {
            String payload = token.split("\\.")[1];
            claims.putAll(new ObjectMapper().readValue(Base64.getUrlDecoder().decode(payload), Map.class));
        } catch (Exception ex) { }
    }

    /** Schlüssel aus dem JWT-Secret */
    public static SecretKey key(String secret) {
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    public String getToken() { return token; }

    public boolean isValid() { return valid; }

    private String str(String key) {
        Object o = claims.get(key);
        return o == null ? null : o.toString();
    }

    private Integer integer(String key) {
        Object o = claims.get(key);
        return o instanceof Number ? ((Number) o).intValue() : null;
    }

    private Date date(String key) {
        Object o = claims.get(key);
        return o instanceof Number ? new Date(((Number) o).longValue() * 1000) : null;
    }

    public String getUsername()            { return str(Claims.SUBJECT); }
    public String getIssuer()              { return str(Claims.ISSUER); }
    public String getAudience()            { return str(Claims.AUDIENCE); }
    public Date getCreatedDate()           { return date(Claims.ISSUED_AT); }
    public Date getExpirationDate()        { return date(Claims.EXPIRATION); }
    public Integer getIdUser()             { return integer("idUser"); }
    public Integer getIdSchule()           { return integer("idSchule"); }
    public String getVorname()             { return str("vorname"); }
    public String getNachname()            { return str("nachname"); }
    public String getActiveDirectoryName() { return str("activeDirectoryName"); }
    public String getEmail()               { return str("email"); }
    public String getSprache()             { return str("sprache"); }
    public String getSchool()              { return str("school"); }
    public String getLettoUri()            { return str("lettoUri"); }
    public String getServerRestkey()       { return str("serverRestkey"); }
    public String getServersession()       { return str("serversession"); }
    public String getOriginUser()          { return str("originUser"); }

    /** Rollen des Tokens */
    public List<String> getRoles() {
        List<String> roles = new ArrayList<>();
        Object o = claims.get("roles");
        if (o instanceof List) for (Object r : (List<?>) o) roles.add(r.toString());
        return roles;
    }

    public boolean isGlobal() {
        return getRoles().contains("global");
    }

    /** frei definierbare Zusatzdaten */
    public HashMap<String, String> getPayload() {
        HashMap<String, String> payload = new HashMap<>();
        Object o = claims.get("payload");
        if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
            payload.put(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
        return payload;
    }

    public String getPayload(String key) {
        return getPayload().get(key);
    }

    /** verbleibende Gültigkeit in Millisekunden */
    public long getValidMillis() {
        Date exp = getExpirationDate();
        return exp == null ? 0 : exp.getTime() - System.currentTimeMillis();
    }

    public boolean isTokenNotExpired() {
        return getValidMillis() > 0;
    }

    /** alle Claims, um ein Token mit neuem Ablaufdatum auszustellen */
    public HashMap<String, Object> getClaims() {
        return new HashMap<>(claims);
    }
}
