package at.letto.setupservice.model.mongo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Test-Dokument in der Mongo-Datenbank des Setup-Services
 */
@Data
@NoArgsConstructor
@Document(collection = "test")
public class SetupTestMongoDto {
	@Id
	private String id;
}
