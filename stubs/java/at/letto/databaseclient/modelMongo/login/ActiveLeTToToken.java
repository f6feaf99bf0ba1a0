// Stand-in for the maker's database-client library: a token handed out in a login session.
package at.letto.databaseclient.modelMongo.login;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActiveLeTToToken {
    /** JWT */
    private String token;
    /** Ablaufzeitpunkt als DateInteger (Datum.nowDateInteger()) */
    private long expiration;
}
