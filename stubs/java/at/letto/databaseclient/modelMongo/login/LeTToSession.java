// Stand-in for the maker's database-client library: a login session of a user, document of letto.sessions.
package at.letto.databaseclient.modelMongo.login;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "sessions")
public class LeTToSession {
    @Id
    private String id;
    /** id des LeTToUser */
    private String userID;
    private String school;
    private boolean active;
    /** Login- und Logout-Zeitpunkt als DateInteger, 0 solange nicht ausgeloggt */
    private long dateIntegerLogin;
    private long dateIntegerLogout;
    private List<ActiveLeTToToken> tokenList = new ArrayList<>();

    /** Sortierschlüssel: neueste Session zuerst */
    public Long sortTime() {
        return -dateIntegerLogin;
    }
}
