// Stand-in for the maker's data-service library: a user of a school as listed by the data service, with his
// departments and his classes per school year ("schuljahr_klasse") and the number of assessments in each.
package at.letto.data.dto.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserDto {
    private long id;
    private String name;
    private String vorname;
    private String nachname;
    private String email;
    private String activeDirectoryName;
    private boolean admin;
    private boolean teacher;
    private boolean student;
    private boolean global;
    private boolean extern;
    private boolean mann;
    private boolean payingStudent;
    private List<String> abteilungen = new ArrayList<>();
    private List<String> sjKlassen = new ArrayList<>();
    private HashMap<String, Integer> sjKlasseCountBeurteilung = new HashMap<>();
    private HashMap<String, Integer> sjKlasseCountTestBeurteilung = new HashMap<>();
}
