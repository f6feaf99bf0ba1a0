package at.letto.databaseclient.repository.mongo.secondary;

import at.letto.setupservice.model.mongo.SetupTestMongoDto;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository für die Test-MongoDB für den lettoSetup Service
 */
@Repository
public interface SetupTestMongoRepository extends MongoRepository<SetupTestMongoDto, String> { }
