// Stand-in for the maker's database-client library: enables the Mongo repositories of the database client,
// those of the database letto on lettoMongoTemplate and those of the default database on secondaryMongoTemplate.
package at.letto.databaseclient.config.mongo;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

public class MongoRepositoryConfiguration {

    @Configuration
    @EnableMongoRepositories(basePackages = "at.letto.databaseclient.repository.mongo.letto", mongoTemplateRef = "lettoMongoTemplate")
    public static class LettoRepositories { }

    @Configuration
    @EnableMongoRepositories(basePackages = "at.letto.databaseclient.repository.mongo.secondary", mongoTemplateRef = "secondaryMongoTemplate")
    public static class SecondaryRepositories { }
}
