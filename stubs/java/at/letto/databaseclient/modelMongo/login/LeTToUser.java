// Stand-in for the maker's database-client library: a user known to the login, document of letto.users.
package at.letto.databaseclient.modelMongo.login;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "users")
public class LeTToUser {
    @Id
    private String id;
    private String school;
    private long schoolId;
    private long userId;
    private String username;
    private String vorname;
    private String nachname;
    private String email;
    private String ldapName;
    private boolean admin;
    private boolean global;
    private boolean teacher;
    private boolean student;
}
