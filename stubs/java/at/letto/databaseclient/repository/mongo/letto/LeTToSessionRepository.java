// Stand-in for the maker's database-client library: repository of the login sessions in letto.sessions.
package at.letto.databaseclient.repository.mongo.letto;

import at.letto.databaseclient.dto.SessionCountByUserId;
import at.letto.databaseclient.modelMongo.login.LeTToSession;

import java.util.List;

import org.springframework.data.mongodb.repository.Aggregation;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface LeTToSessionRepository extends MongoRepository<LeTToSession, String> {

    /** Anzahl der Sessions je User mit Login zwischen from und to (DateInteger, beide inklusive) */
    @Aggregation(pipeline = {
            "{ $match: { dateIntegerLogin: { $gte: ?0, $lte: ?1 } } }",
            "{ $group: { _id: '$userID', count: { $sum: 1 } } }"})
    List<SessionCountByUserId> countSessionsByUserIdBetween(long from, long to);
}
