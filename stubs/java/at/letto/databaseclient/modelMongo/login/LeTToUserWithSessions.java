// Stand-in for the maker's database-client library: a user together with his login sessions.
package at.letto.databaseclient.modelMongo.login;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LeTToUserWithSessions {
    /** id des LeTToUser */
    private String id;
    private LeTToUser user;
    private List<LeTToSession> sessions = new ArrayList<>();

    /** Sortierung der eingeloggten User nach Schule und Username */
    public String loggedInSortString() {
        return (user.getSchool() + "/" + user.getUsername()).toLowerCase();
    }

    /** Sortierung der ausgeloggten User: zuletzt ausgeloggt zuerst */
    public Long loggedOutSort() {
        long last = 0;
        for (LeTToSession s : sessions) last = Math.max(last, s.getDateIntegerLogout());
        return -last;
    }
}
