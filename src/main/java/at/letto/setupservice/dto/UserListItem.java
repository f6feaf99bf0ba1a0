/*
 * Mutable per-user record for a list view of users, with Lombok supplying accessors and
 * constructors. Long timestamps are turned into display strings by the *DateTime getters. Sets of
 * departments, classes, school years and composite school-year/class keys, together with per-key
 * count maps, feed sorted lists, HTML table cells and totals. getGruppe condenses the Boolean role
 * flags into a short code.
 */
package at.letto.setupservice.dto;

import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.tools.Datum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for every field, including sessions. The all-args
 * constructor takes the fields in declaration order, so adding or reordering fields changes its
 * signature.
 */
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class UserListItem {
    private String id;
    private String school;
    private Long schoolId;
    private Long userId;
    private String  name;
    private String activeDirectoryName;
    private String vorname="";
    private String nachname="";
    private Boolean changeAbosPossible;
    private Boolean disabled;
    private String email;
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
    private String sokratesID;
    /**
     * These timestamps default to 0, which formatDateTime renders as an empty string rather than a
     * date.
     */
    private long lastLoginAttempt=0L;
    private long lastCorrectLogin=0L;
    private long lastFailedLogin=0L;
    private long firstLogin=0L;
    private long lastUpdate=0L;
    private long lastLogout=0L;
    private long lastTimeoutLogout=0L;

    private int failedLogins=0;
    private int failedLoginsAfterCorrectLogin=0;
    private int failedLoginsAktualDay=0;
    private int correctLoginsAfterFailedLogin=0;
    private int correctLogins=0;
    private int correctLogouts=0;
    private int timeoutLogouts=0;

    private boolean currentlyLoggedIn=false;
    private int lastUserAction=0;
    private long lastUserActionTime=0L;
    private long countAliasLogins=0L;
    private boolean hasLeTToUser =false;
    private boolean hasMySQLUser =false;

    private long countSessions=0;
    private long countSessionsCurrentSJ=0;
    private long countSessionsSelected=0;


    private HashSet<String> abteilungen = new HashSet<>();
    private HashSet<String> klassen = new HashSet<>();
    private HashSet<String> schuljahre = new HashSet<>();
    private HashSet<String> sjKlassen = new HashSet<>();    // sj + "_" + Klasse
    /**
     * Keyed by the same composite key as sjKlassen. A key with no entry counts as 0 in the totals
     * and table cells.
     */
    private HashMap<String,Integer> sjKlasseCountBeurteilung = new HashMap<>();
    private HashMap<String,Integer> sjKlasseCountTestBeurteilung = new HashMap<>();
    private HashSet<String> currentClasses = new HashSet<>();

    private String abteilung;
    private String klasse;
    private String schuljahr;
    private int countBeurteilungenCurrentSJ = 0;
    private int countTestBeurteilungenCurrentSJ = 0;

    /**
     * Starts as null rather than an empty list, so readers must check for null before iterating.
     */
    List<LeTToSession> sessions = null;

    /**
     * Any value of zero or below yields "" instead of being formatted, so an unset timestamp shows
     * as a blank cell.
     */
    private String formatDateTime(long t) {
        return (t>0) ? Datum.formatDateTime(t) : "";
    }

    public String getLastLogoutDateTime() { return formatDateTime(lastLogout); }
    public String getLastTimeoutLogoutDateTime() { return formatDateTime(lastTimeoutLogout); }
    public String getLastLoginAttemptDateTime() { return formatDateTime(lastLoginAttempt); }
    public String getLastCorrectLoginDateTime() { return formatDateTime(lastCorrectLogin); }
    public String getLastFailedLoginDateTime() { return formatDateTime(lastFailedLogin); }
    public String getLastUpdateDateTime() { return formatDateTime(lastUpdate); }
    public String getLastUserActionTimeDateTime() { return formatDateTime(lastUserActionTime); }
    public String getFirstLoginDateTime() { return formatDateTime(firstLogin); }

    /**
     * Walks every sorted school year against every sorted class and emits a row only when the
     * combined key is in sjKlassen, so rows come out ordered by year, then class. A key whose year
     * or class is missing from schuljahre or klassen is skipped. For year A, class 1a and key
     * "A_1a" with counts 3 and 2, the cells are A, 1a, 3, 2, 5. The caller supplies the enclosing
     * tr tags.
     */
    public List<String> htmlTrSjKlassen() {
        List<String> r = new ArrayList<>();
        for (String sj : getSchuljahrList()) for (String k : getKlassenList()) {
            String sjk = sj + "_" + k;
            if (sjKlassen.contains(sjk)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<td>").append(sj).append("</td>");
                sb.append("<td>").append(k).append("</td>");
                sb.append("<td>").append(sjKlasseCountBeurteilung.getOrDefault(sjk, 0)).append("</td>");
                sb.append("<td>").append(sjKlasseCountTestBeurteilung.getOrDefault(sjk, 0)).append("</td>");
                sb.append("<td>").append(sjKlasseCountBeurteilung.getOrDefault(sjk, 0) + sjKlasseCountTestBeurteilung.getOrDefault(sjk, 0)).append("</td>");
                r.add(sb.toString());
            }
        }
        return r;
    }

    /**
     * Sorts a copy case-insensitively, so the backing set is left unchanged.
     */
    public List<String> getCurrentKlassenList() {
        List<String> r= new ArrayList<>(currentClasses);
        r.sort(String.CASE_INSENSITIVE_ORDER);
        return r;
    }
    public List<String> getKlassenList() {
        List<String> r= new ArrayList<>(klassen);
        r.sort(String.CASE_INSENSITIVE_ORDER);
        return r;
    }
    public List<String> getAbteilungsList() {
        List<String> r= new ArrayList<>(abteilungen);
        r.sort(String.CASE_INSENSITIVE_ORDER);
        return r;
    }
    public List<String> getSchuljahrList() {
        List<String> r = new ArrayList<>(schuljahre);
        r.sort(String.CASE_INSENSITIVE_ORDER);
        return r;
    }
    /**
     * Sums only over keys present in sjKlassen, so map entries under other keys are ignored.
     * Unlike htmlTrSjKlassen, it does not require the year or class to appear in the separate
     * sets.
     */
    public int getCountBeurteilungen() {
        int beurteilungen=0;
        for (String key : sjKlassen) beurteilungen+=sjKlasseCountBeurteilung.getOrDefault(key, 0);
        return beurteilungen;
    }
    public int getCountTestBeurteilungen() {
        int beurteilungen=0;
        for (String key : sjKlassen) beurteilungen+=sjKlasseCountTestBeurteilung.getOrDefault(key, 0);
        return beurteilungen;
    }
    /**
     * Teacher takes precedence over student, and the remaining flags are appended in a fixed
     * order. A null flag counts as false. A teacher who is also an admin yields "TA", and a paying
     * student yields "SP".
     */
    public String getGruppe() {
        String gruppe="";
        if (Boolean.TRUE.equals(getTeacher())) gruppe="T";
        else if (Boolean.TRUE.equals(getStudent())) gruppe="S";
        if (Boolean.TRUE.equals(getAdmin())) gruppe+="A";
        if (Boolean.TRUE.equals(getGlobal())) gruppe+="G";
        if (Boolean.TRUE.equals(getExtern())) gruppe+="E";
        if (Boolean.TRUE.equals(getPayingStudent())) gruppe+="P";
        return gruppe;
    }

}
