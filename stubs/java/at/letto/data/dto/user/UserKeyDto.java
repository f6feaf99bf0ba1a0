// Stand-in for the maker's data-service library: the editable data of a user of a school.
package at.letto.data.dto.user;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserKeyDto {
    private Integer id;
    private String name;
    private String vorname;
    private String nachname;
    private Integer idAbteilung;
    private String activeDirectoryName;
    private Date birthdate;
    private Boolean changeAbosPossible;
    private Boolean disabled;
    private String email;
    private Integer htlID;
    private Boolean admin;
    private Boolean extern;
    private Boolean global;
    private Boolean mann;
    private Boolean student;
    private Boolean teacher;
    private String licence;
    private Boolean useSchoolLicence;
    private Boolean multipleLogin;
    private Boolean payingStudent;
    private String persNo;
    private Long sassID;
    private String sokratesID;
    private String svnPasswort;
    private String svNr;
    private String tel;
    private String sprache;
    private Boolean useAbosCategory;
    private Boolean useAbosUsers;
    private Boolean useCurrentYear;
}
