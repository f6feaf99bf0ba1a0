// Stand-in for the maker's database-client library: number of sessions of one user (result of a $group).
package at.letto.databaseclient.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;

@Data
@NoArgsConstructor
public class SessionCountByUserId {
    /** userID */
    @Id
    private String id;
    private long count;
}
