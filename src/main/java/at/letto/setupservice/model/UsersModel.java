/*
 * Holds one user's account data as a mutable bean whose Lombok-generated accessors let callers
 * read and edit it. The full constructor turns boxed, possibly null arguments into primitive
 * fields with fixed defaults and stores the birthdate as formatted text. The empty constructor
 * leaves the field initializers in place for a caller that fills the bean through setters.
 */
package at.letto.setupservice.model;

import at.letto.tools.Datum;

import java.util.Date;

import lombok.Data;

@Data
public class UsersModel {
    private String userAction;
    private String username = "";
    private String vorname = "";
    private String nachname = "";
    private int idAbteilung = 0;
    private String activeDirectoryName = "";
    private String birthdate = "";
    private boolean changeAbosPossible = false;
    private boolean disabled = false;
    private String email = "";
    private int htlID = 0;
    private boolean admin = false;
    private boolean extern = false;
    private boolean globalFlag = false;
    private boolean mann = false;
    private boolean student = false;
    private boolean teacher = false;
    private String licence = "";
    private boolean useSchoolLicence = true;
    private boolean multipleLogin = false;
    private String password = "";
    private boolean payingStudent = false;
    private String persNo = "";
    private long sassID = 0L;
    private String sokratesID = "";
    private String svnPasswort = "";
    private String svNr = "";
    private String tel = "";
    /**
     * sprache and userAction have no initializer, so they stay null unless set.
     */
    private String sprache;
    private boolean useAbosCategory = true;
    private boolean useAbosUsers = true;
    private boolean useCurrentYear = true;


    /**
     * Boxed parameters let callers pass null for missing values, and each null maps to the same
     * default as its field initializer. A null flag becomes false, except useSchoolLicence,
     * useAbosCategory, useAbosUsers and useCurrentYear, which become true, and null numbers become
     * 0.
     */
    public UsersModel(String userAction, String username, String vorname, String nachname, Integer idAbteilung, String activeDirectoryName, Date birthdate, Boolean changeAbosPossible, Boolean disabled, String email, Integer htlID, Boolean admin, Boolean extern, Boolean global, Boolean mann, Boolean student, Boolean teacher, String licence, Boolean useSchoolLicence, Boolean multipleLogin, String password, Boolean payingStudent, String persNo, Long sassID, String sokratesID, String svnPasswort, String SVNr, String tel, String sprache, Boolean useAbosCategory, Boolean useAbosUsers, Boolean useCurrentYear) {
        this.userAction = userAction;
        // String arguments are copied without a null check, so passing null replaces the
        // empty-string default with null.
        this.username = username;
        this.vorname = vorname;
        this.nachname = nachname;
        this.idAbteilung = idAbteilung == null ? 0 : idAbteilung;
        this.activeDirectoryName = activeDirectoryName;
        // The Date is converted to Datum's integer form and formatted back to text; if either step
        // throws, birthdate becomes an empty string instead of failing construction.
        try {
            this.birthdate = Datum.formatDate(Datum.toDateInteger(birthdate));
        } catch (Exception e) {
            this.birthdate = "";
        }

        this.changeAbosPossible = changeAbosPossible == null ? false : changeAbosPossible;
        this.disabled = disabled == null ? false : disabled;
        this.email = email;
        this.htlID = htlID == null ? 0 : htlID;
        this.admin = admin == null ? false : admin;
        this.extern = extern == null ? false : extern;
        this.globalFlag = global == null ? false : global;
        this.mann = mann == null ? false : mann;
        this.student = student == null ? false : student;
        this.teacher = teacher == null ? false : teacher;
        this.licence = licence;
        this.useSchoolLicence = useSchoolLicence == null ? true : useSchoolLicence;
        this.multipleLogin = multipleLogin == null ? false : multipleLogin;
        this.password = password;
        this.payingStudent = payingStudent == null ? false : payingStudent;
        this.persNo = persNo;
        this.sassID = sassID == null ? 0L : sassID;
        this.sokratesID = sokratesID;
        this.svnPasswort = svnPasswort;
        this.svNr = SVNr;
        this.tel = tel;
        this.sprache = sprache;
        this.useAbosCategory = useAbosCategory == null ? true : useAbosCategory;
        this.useAbosUsers = useAbosUsers == null ? true : useAbosUsers;
        this.useCurrentYear = useCurrentYear == null ? true : useCurrentYear;
    }


    /**
     * Keeps every field initializer, including the true defaults for the licence and abo flags.
     */
    public UsersModel() {}

}
