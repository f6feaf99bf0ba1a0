// Stand-in for the maker's database-client library: the users and login sessions kept in the Mongo database letto.
package at.letto.databaseclient.service;

import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.databaseclient.modelMongo.login.LeTToUser;
import at.letto.databaseclient.modelMongo.login.LeTToUserWithSessions;
import at.letto.security.LettoToken;
import at.letto.tools.Datum;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class LettoUserLoginService {

    @Autowired
    private DatabaseConnectionService databaseConnectionService;

    private MongoTemplate mongo() {
        return databaseConnectionService.lettoMongoTemplate();
    }

    /** fasst die Sessions je User zusammen */
    private List<LeTToUserWithSessions> withUsers(List<LeTToSession> sessions) {
        LinkedHashMap<String, LeTToUserWithSessions> map = new LinkedHashMap<>();
        for (LeTToSession s : sessions) {
            LeTToUserWithSessions u = map.get(s.getUserID());
            if (u == null) {
                LeTToUser user = s.getUserID() == null ? null : mongo().findById(s.getUserID(), LeTToUser.class);
                if (user == null) continue;
                u = new LeTToUserWithSessions(user.getId(), user, new ArrayList<>());
                map.put(s.getUserID(), u);
            }
            u.getSessions().add(s);
        }
        return new ArrayList<>(map.values());
    }

    /** alle User mit einer aktiven Session */
    public List<LeTToUserWithSessions> getLoggedInUsers() {
        return withUsers(mongo().find(Query.query(Criteria.where("active").is(true)), LeTToSession.class));
    }

    /** alle User, deren Sessions in den letzten seconds Sekunden beendet wurden */
    public List<LeTToUserWithSessions> lastLoggedOutUsersSessionsLastSeconds(int seconds) {
        long from = Datum.toDateInteger(new Date(System.currentTimeMillis() - seconds * 1000L));
        return withUsers(mongo().find(Query.query(Criteria.where("active").is(false).and("dateIntegerLogout").gte(from)), LeTToSession.class));
    }

    /** beendet eine Session */
    public void logout(LeTToSession session) {
        session.setActive(false);
        session.setDateIntegerLogout(Datum.nowDateInteger());
        mongo().save(session);
    }

    /** beendet alle Sessions, die das Token enthalten */
    public void logout(LettoToken token) {
        for (LeTToSession s : mongo().find(Query.query(Criteria.where("active").is(true).and("tokenList.token").is(token.getToken())), LeTToSession.class))
            logout(s);
    }

    /** löscht eine Session */
    public void delete(LeTToSession session) {
        mongo().remove(session);
    }

    /** alle Sessions des Users mit der Mongo-id userMongoId */
    public List<LeTToSession> getSessionsForUser(String userMongoId) {
        return new ArrayList<>(mongo().find(Query.query(Criteria.where("userID").is(userMongoId)), LeTToSession.class));
    }

    /** User einer Schule mit der User-id der Schule */
    public LeTToUser getUser(String school, long userId) {
        return mongo().findOne(Query.query(Criteria.where("school").is(school).and("userId").is(userId)), LeTToUser.class);
    }
}
