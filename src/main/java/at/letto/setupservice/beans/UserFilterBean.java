/*
 * Keeps an in-memory list of users, filters and sorts it by a search model, pages through the
 * result and renders per-school and per-department statistics as HTML tables. init copies the
 * cached users, schools and maps out of the statistic service. calcUserList first fills each
 * user's session counts from repository queries, then applies every criterion of the search model
 * and finally sorts and resets paging. calcUserListViewed, setMaxLines, incStartIndex and
 * decStartIndex cut a page out of the filtered list, and getHtmlStatistic sums the filtered users.
 * The user items are mutated in place, so counts written by one call are visible to all later
 * calls.
 */
package at.letto.setupservice.beans;

import at.letto.data.dto.user.UserDto;
import at.letto.databaseclient.dto.SessionCountByUserId;
import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.databaseclient.modelMongo.login.LeTToUser;
import at.letto.databaseclient.repository.mongo.letto.LeTToSessionRepository;
import at.letto.databaseclient.service.LettoUserLoginService;
import at.letto.setupservice.dto.SchuljahrDto;
import at.letto.setupservice.dto.UserListItem;
import at.letto.setupservice.model.UserSearchModel;
import at.letto.setupservice.service.UserSearchStatisticService;
import at.letto.tools.Datum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Getter
@NoArgsConstructor
public class UserFilterBean {

    private Logger logger = LoggerFactory.getLogger(UserFilterBean.class);

    @Autowired
    private UserSearchStatisticService userSearchStatisticService;

    @Autowired
    private LettoUserLoginService lettoUserLoginService;

    @Autowired
    private LeTToSessionRepository sessionRepository;

    /**
     * Local copies of the data loaded by the statistic service, taken in init.
     */
    private List<String> schools = new ArrayList<>();
    private List<LeTToUser> userMongoList = new ArrayList<>();
    private HashMap<String, List<UserDto>> schuleUserListMap = new HashMap<>();
    /**
     * Users keyed by string, and userListComplete holds the same item instances, so counts written
     * through one are seen through the other.
     */
    private HashMap<String, UserListItem> userMap = new HashMap<>();
    private List<UserListItem> userListComplete = new ArrayList<>();

    /**
     * Result of the last calcUserList, in sorted order.
     */
    private List<UserListItem> userListFiltered = new ArrayList<>();
    /**
     * The current page of userListFiltered, starting at startIndex with at most maxLines entries.
     */
    private List<UserListItem> userListViewed = new ArrayList<>();
    private int startIndex = 0;
    private int maxLines = 20;

    /**
     * Reloads the service first so that the getters below return fresh data.
     */
    public void init() {
        userSearchStatisticService.reloadAll();
        schools = userSearchStatisticService.getSchools();
        userMongoList = userSearchStatisticService.getUserMongoList();
        schuleUserListMap = userSearchStatisticService.getSchuleUserListMap();
        userMap = userSearchStatisticService.getUserListItemMap();
        // The list is new but its items are shared with userMap.
        userListComplete = new ArrayList<>(userMap.values());
        // Until calcUserList runs, the filtered and viewed lists are the same object as the
        // complete list, so the first page is not yet limited to maxLines.
        userListFiltered = userListComplete;
        userListViewed = userListComplete;
    }

    /**
     * liefert true, wenn sm nicht dem uli entspricht (außer uli null oder sm null oder sm leer oder trim )
     */
    private boolean compareNotMatch(String sm, String uli) {
        // A null or blank pattern means no criterion, so it never excludes a user.
        if ( sm == null ) return false;
        if ( sm.trim().length() == 0 ) return false;
        try {
            sm = sm.trim();
            if ( uli == null ) return true;
            uli = uli.trim();
            // Turns the search text into a regex: backslash and dot are escaped before "*" becomes
            // ".*" and "?" becomes ".", so the inserted dots are not escaped again.
            sm = sm.replaceAll("\\\\","\\\\\\\\").replaceAll("\\.","\\\\.").replaceAll("\\*",".*").replaceAll("\\?",".");
            // Escapes the remaining regex metacharacters so they match literally.
            sm = sm.replaceAll("\\(","\\\\(").replaceAll("\\)","\\\\)").replaceAll("\\[","\\\\[").replaceAll("\\]","\\\\]");
            sm = sm.replaceAll("\\{","\\\\{").replaceAll("\\}","\\\\}").replaceAll("\\+","\\\\+").replaceAll("\\$","\\\\\\$");
            sm = sm.replaceAll("\\^","\\\\^").replaceAll("\\|","\\\\|");
            // Any run of blanks in the search text matches any run of whitespace in the value.
            sm = sm.replaceAll("\\s+","\\\\s+");
            // The trailing ".*" makes this a case-insensitive prefix match: "mai*r" becomes
            // "mai.*r.*" and matches "Maierhofer" but not "Amaier", because matches() must match
            // from the first character.
            sm = sm+".*";
            if ( uli.matches("(?i)"+sm) ) return false;
            return true;
        } catch ( Exception ignored ) {
            // A pattern that still fails to compile is treated as a match, so the user is kept.
            return false;
        }
    }


    /**
     * liefert true, wenn sm keinem Element von uli entspricht (außer sm null oder sm leer)
     */
    private boolean compareNotMatch(String sm, HashSet<String> uli) {
        // Unlike the string variant, this one needs an exact, case-insensitive equality with one
        // element, with no wildcards or prefix match. An empty set yields true, which excludes the
        // user.
        if ( sm == null ) return false;
        if ( sm.trim().length() == 0 ) return false;
        sm = sm.trim();
        boolean found = false;
        for ( String i : uli ) {
            // Null elements in the set are skipped.
            if ( i != null && sm.trim().equalsIgnoreCase(i)) found = true;
        }
        if ( !found ) return true;
        return false;
    }

    public void calcUserList(UserSearchModel userSearchModel) {
        // Loads the data lazily when all four cached collections are empty, for example on first
        // use.
        if ( schools.isEmpty() && userMongoList.isEmpty() && userMap.isEmpty() && userListComplete.isEmpty() ) init();
        List<UserListItem> userListPreFiltered = new ArrayList<>();
        // A missing or unparseable login start leaves 0, the lower bound for all queries below.
        long dateIntegerLoginAb = 0;
        try {
            if (userSearchModel.getLoginAb() != null && userSearchModel.getLoginAb().trim().length() > 0) {
                dateIntegerLoginAb = Datum.toDateInteger(userSearchModel.getLoginAb());
            }
        } catch ( Exception ignored) {
        }
        // A missing or unparseable login end leaves a bound above the current date integer.
        long dateIntegerLoginBis = Datum.nowDateInteger() +100000;
        try {
            if (userSearchModel.getLoginBis() != null && userSearchModel.getLoginBis().trim().length() > 0) {
                dateIntegerLoginBis = Datum.toDateInteger(userSearchModel.getLoginBis());
            }
        } catch ( Exception ignored) {
        }
        String schuljahr = "";
        if ( userSearchModel.getSchuljahr() != null && userSearchModel.getSchuljahr().trim().length() > 0 ) schuljahr = userSearchModel.getSchuljahr().trim();

        // Total session count of every user, taken from a repository query between 0 and a bound
        // above today.
        Map<String, Long> sessionCountMap = sessionRepository.countSessionsByUserIdBetween(0L, Datum.nowDateInteger()+1000000).stream()
                .collect(Collectors.toMap(SessionCountByUserId::getId, SessionCountByUserId::getCount));
        for (UserListItem uli : userListComplete) {
            if (sessionCountMap.containsKey(uli.getId())) {
                uli.setCountSessions(sessionCountMap.get(uli.getId()));
            } else {
                // Users without sessions get 0 explicitly, because the items keep values from
                // earlier calls.
                uli.setCountSessions(0L);
            }
            // Reset here so that users whose school is not in schools end with 0 instead of a
            // stale count.
            uli.setCountSessionsSelected(0L);
            uli.setCountSessionsCurrentSJ(0L);
        }
        for ( String school : schools ) {
            SchuljahrDto schuljahrDto = null;
            SchuljahrDto currentSchuljahr = null;
            try {
                // A missing school or school year makes get throw or return null, so schuljahrDto
                // stays null and no school-year limit applies.
                schuljahrDto=userSearchStatisticService.getSchuleSchuljahrMap().get(school).get(schuljahr);
            } catch (Exception e) {}
            try {
                currentSchuljahr=userSearchStatisticService.getSchuleSchuljahrMap().get(school).get(userSearchStatisticService.getCurrentSchuljahr(school));
            } catch (Exception e) {}
            // The current-school-year counts are only set for schools whose current year can be
            // resolved.
            if ( currentSchuljahr != null ) {
                sessionCountMap = sessionRepository.countSessionsByUserIdBetween(currentSchuljahr.getDateIntegerVon(), currentSchuljahr.getDateIntegerBis()).stream()
                        .collect(Collectors.toMap(SessionCountByUserId::getId, SessionCountByUserId::getCount));
                for (UserListItem uli : userListComplete) {
                    // Each per-school query is applied only to that school's users, so users of
                    // other schools keep the values their own school wrote.
                    if (!school.equals(uli.getSchool())) continue;
                    if (sessionCountMap.containsKey(uli.getId())) {
                        uli.setCountSessionsCurrentSJ(sessionCountMap.get(uli.getId()));
                    } else {
                        uli.setCountSessionsCurrentSJ(0L);
                    }
                }
            }
            // The selected range is the intersection of the login range and the chosen school
            // year: login from 100 and a school year from 50 to 300 give von 100 and bis the
            // smaller of the login end and 300.
            long von = schuljahrDto != null? Math.max(dateIntegerLoginAb, schuljahrDto.getDateIntegerVon()) : dateIntegerLoginAb;
            long bis = schuljahrDto != null?Math.min(dateIntegerLoginBis, schuljahrDto.getDateIntegerBis()):dateIntegerLoginBis;
            sessionCountMap = sessionRepository.countSessionsByUserIdBetween(von,bis).stream()
                    .collect(Collectors.toMap(SessionCountByUserId::getId, SessionCountByUserId::getCount));
            for (UserListItem uli : userListComplete) {
                if (!school.equals(uli.getSchool())) continue;
                if (sessionCountMap.containsKey(uli.getId())) {
                    uli.setCountSessionsSelected(sessionCountMap.get(uli.getId()));
                } else {
                    uli.setCountSessionsSelected(0L);
                }
            }
        }

        // All criteria are combined with AND, and an empty criterion passes every user.
        for ( UserListItem uli : userListComplete) {
            boolean selected = true;
            if ( compareNotMatch(userSearchModel.getSchool(),uli.getSchool()) ) selected = false;
            if ( compareNotMatch(userSearchModel.getUsername(),uli.getName()) ) selected = false;
            if ( compareNotMatch(userSearchModel.getNachname(),uli.getNachname()) ) selected = false;
            if ( compareNotMatch(userSearchModel.getVorname(),uli.getVorname()) ) selected = false;
            if ( compareNotMatch(userSearchModel.getAbteilung(),uli.getAbteilungen()) ) selected = false;
            if ( compareNotMatch(userSearchModel.getKlasse(),uli.getKlassen()) ) selected = false;
            if ( compareNotMatch(userSearchModel.getSchuljahr(),uli.getSchuljahre()) ) selected = false;
            // Users with an unknown gender (null) pass both gender checks. If both flags are set,
            // only such users remain.
            if ( userSearchModel.isMann() && uli.getMann() != null && !uli.getMann() ) selected = false;
            if ( userSearchModel.isFrau() && uli.getMann() != null && uli.getMann() ) selected = false;
            // The role flags combine with OR: a user passes if any requested role is true for
            // them.
            if ( userSearchModel.isStudent() || userSearchModel.isTeacher() || userSearchModel.isAdmin() || userSearchModel.isGlobalFlag() || userSearchModel.isExtern() ) {
                boolean selected2 = false;
                if ( userSearchModel.isStudent() ) if ( uli.getStudent() != null && uli.getStudent() ) selected2 = true;
                if ( userSearchModel.isTeacher() ) if ( uli.getTeacher() != null && uli.getTeacher() ) selected2 = true;
                if ( userSearchModel.isAdmin() ) if ( uli.getAdmin() != null && uli.getAdmin() ) selected2 = true;
                if ( userSearchModel.isExtern() ) if ( uli.getExtern() != null && uli.getExtern() ) selected2 = true;
                if ( userSearchModel.isGlobalFlag() ) if ( uli.getGlobal() != null && uli.getGlobal() ) selected2 = true;
                if ( !selected2 ) selected = false;
            }
            // Minimum number of assessments, counting normal and test assessments together.
            if ( userSearchModel.getBeurteilungen()>uli.getCountBeurteilungen()+uli.getCountTestBeurteilungen() ) selected = false;
            // With a login range or school year given, the session minimum applies to the count
            // for the selected range, otherwise to the total count.
            if ( (userSearchModel.getLoginAb() != null && userSearchModel.getLoginAb().trim().length() > 0) ||
                    (userSearchModel.getLoginBis() != null && userSearchModel.getLoginBis().trim().length() > 0) ||
                    (userSearchModel.getSchuljahr() != null && userSearchModel.getSchuljahr().length() > 0) ) {
                if ( userSearchModel.getSessions()>uli.getCountSessionsSelected() ) selected = false;
            } else {
                if ( userSearchModel.getSessions()>uli.getCountSessions() ) selected = false;
            }
            // Minimum number of school-year classes of the user.
            if ( userSearchModel.getKlassen()>uli.getSjKlassen().size() ) selected = false;
            if ( selected ) {
                userListPreFiltered.add(uli);
            }
        }
        userListFiltered = new ArrayList<>(userListPreFiltered);
        try {
            // Sort order is null items last, then items with a blank login name last, then last
            // name, first name and login name. Each is compared trimmed and case-insensitively,
            // with blank values after non-blank ones.
            userListFiltered.sort(new Comparator<UserListItem>() {
                @Override
                public int compare(UserListItem o1, UserListItem o2) {
                    if (o1 == o2) return 0;
                    if (o1 == null) return 1;
                    if (o2 == null) return -1;

                    // log-in anhand der Eigenschaft "Name"
                    boolean o1Invalid = isBlank(o1.getName());
                    boolean o2Invalid = isBlank(o2.getName());

                    // Namenlose Elemente landen am Ende
                    if (o1Invalid && o2Invalid) return 0;
                    if (o1Invalid) return 1;
                    if (o2Invalid) return -1;

                    // 1) nachname
                    int cmp = compareText(o1.getNachname(), o2.getNachname());
                    if (cmp != 0) return cmp;

                    // 2) vorname
                    cmp = compareText(o1.getVorname(), o2.getVorname());
                    if (cmp != 0) return cmp;

                    // 3) log-in
                    return compareText(o1.getName(), o2.getName());
                }

                private int compareText(String s1, String s2) {
                    boolean b1 = isBlank(s1);
                    boolean b2 = isBlank(s2);

                    if (b1 && b2) return 0;
                    if (b1) return 1;
                    if (b2) return -1;

                    return s1.trim().compareToIgnoreCase(s2.trim());
                }

                private boolean isBlank(String s) {
                    return s == null || s.trim().isEmpty();
                }
            });
        } catch (Exception e) {
            // A failing sort is only logged, so the filtered list is still kept and paged.
            logger.error("Fehler beim Sortieren der User-Liste: "+e.getMessage());
        }
        // A new search always starts at the first page.
        startIndex = 0;
        calcUserListViewed();
    }

    /**
     * Recomputes session counts and the selected session list for a single user from that user's
     * own sessions.
     */
    public void calcSessions(UserListItem uli, UserSearchModel userSearchModel) {
        long dateIntegerLoginAb = 0;
        try {
            if (userSearchModel.getLoginAb() != null && userSearchModel.getLoginAb().trim().length() > 0) {
                dateIntegerLoginAb = Datum.toDateInteger(userSearchModel.getLoginAb());
            }
        } catch ( Exception ignored) {
        }
        // Unlike calcUserList, a missing login end stays 0, which the helper treats as no upper
        // bound.
        long dateIntegerLoginBis = 0;
        try {
            if ( userSearchModel.getLoginBis() != null && userSearchModel.getLoginBis().trim().length() > 0 ) {
                dateIntegerLoginBis = Datum.toDateInteger(userSearchModel.getLoginBis());
            }
        } catch ( Exception ignored) {
        }
        String schuljahr = "";
        if ( userSearchModel.getSchuljahr() != null && userSearchModel.getSchuljahr().trim().length() > 0 ) schuljahr = userSearchModel.getSchuljahr().trim();

        calcSessions( uli, dateIntegerLoginAb, dateIntegerLoginBis, schuljahr );
    }

    private void calcSessions( UserListItem uli, long dateIntegerLoginAb, long dateIntegerLoginBis, String schuljahr) {
        // Loads the user's individual sessions and counts them in memory instead of using the
        // repository's aggregated counts.
        List<LeTToSession> sessions = lettoUserLoginService.getSessionsForUser(uli.getId());
        List<LeTToSession> selectedSessions = new ArrayList<>();
        // If sessions is null, both counts stay 0, the session list becomes empty and the total
        // count keeps its old value.
        uli.setCountSessionsCurrentSJ(0);
        uli.setCountSessionsSelected(0);
        if ( sessions != null ) {
            sessions.sort(Comparator.comparing(LeTToSession::sortTime));
            // The total counts every session before any filter.
            uli.setCountSessions(sessions.size());
            for ( LeTToSession session : sessions ) {
                if ( dateIntegerLoginAb != 0 && session.getDateIntegerLogin() < dateIntegerLoginAb ) continue;
                SchuljahrDto actualSchuljahr = null;
                try {
                    // Resolves the user's current school year, which stays null if the school or
                    // year is unknown.
                    String asj = userSearchStatisticService.getCurrentSchuljahr(uli.getSchool());
                    actualSchuljahr = userSearchStatisticService.getSchuleSchuljahrMap().get(uli.getSchool()).get(asj);
                } catch (Exception e) {
                }

                // Sessions outside the login range are skipped before both counters, so the
                // current-year count here only includes sessions inside the login range.
                if ( dateIntegerLoginBis != 0 && session.getDateIntegerLogin() > dateIntegerLoginBis ) continue;
                long dLogin = session.getDateIntegerLogin();
                if ( schuljahr.length() > 0 ) {
                    try {
                        SchuljahrDto schuljahrDto = userSearchStatisticService.getSchuleSchuljahrMap().get(uli.getSchool()).get(schuljahr);
                        // Both ends of the school year are inclusive. If the lookup fails, the
                        // session is not selected.
                        if ( dLogin >= schuljahrDto.getDateIntegerVon() && dLogin <= schuljahrDto.getDateIntegerBis() ) {
                            uli.setCountSessionsSelected(uli.getCountSessionsSelected()+1);
                            selectedSessions.add(session);
                        }
                    } catch (Exception e) {}
                } else {
                    uli.setCountSessionsSelected(uli.getCountSessionsSelected()+1);
                    selectedSessions.add(session);
                }

                if ( actualSchuljahr != null ) {
                    if ( dLogin >= actualSchuljahr.getDateIntegerVon() && dLogin <= actualSchuljahr.getDateIntegerBis() ) {
                        uli.setCountSessionsCurrentSJ(uli.getCountSessionsCurrentSJ()+1);
                    }
                }

            }
        }
        // Only the sessions that passed all filters are kept on the item, in sortTime order.
        uli.setSessions(selectedSessions);
    }

    public void calcUserListViewed() {
        userListViewed = new ArrayList<>();
        // Indices past the end are skipped: with 45 filtered users, startIndex 40 and maxLines 20,
        // the page holds items 40 to 44.
        for (int i = startIndex; i < startIndex + maxLines; i++) {
            if (i < userListFiltered.size()) userListViewed.add(userListFiltered.get(i));
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // When the window would reach the end, startIndex moves back so the last page is full: 45
        // users, startIndex 30 and maxLines 20 give 50 >= 45, so startIndex becomes 25.
        if ( startIndex + maxLines >= userListFiltered.size() )
            startIndex = Math.max(0,userListFiltered.size() - maxLines);
        calcUserListViewed();
    }

    public void incStartIndex() {
        // Moves forward one page with the same clamp: 45 users, maxLines 20 and startIndex 20
        // become 40, then 25, showing items 25 to 44.
        startIndex += maxLines;
        if ( startIndex + maxLines >= userListFiltered.size() )
            startIndex = Math.max(0,userListFiltered.size() - maxLines);
        calcUserListViewed();
    }

    public void decStartIndex() {
        // Moves back one page, but never below 0.
        startIndex = Math.max(0,startIndex-maxLines);
        calcUserListViewed();
    }

    public String getHtmlStatistic() {
        StringBuilder sb = new StringBuilder();

        // Maps a school, or a school and department joined by "_", to six counters: teachers,
        // students, selected sessions, assessments, test assessments and the sum of the last two.
        HashMap<String, List<Long>> schuleAbteilungStatistic = new HashMap<>();
        for ( UserListItem uli : userListFiltered ) {
            // jeder User zählt bei seiner Schule und bei jeder seiner Abteilungen
            List<String> keys = new ArrayList<>(Arrays.asList(uli.getSchool()));
            for ( String abteilung : uli.getAbteilungen() ) keys.add(uli.getSchool() + "_" + abteilung);
            for ( String key : keys ) {
            // Arrays.asList creates a new fixed-size list for each missing key, and set() is
            // allowed on it, so keys never share counters.
            List<Long> values = schuleAbteilungStatistic.getOrDefault(key,Arrays.asList(0L,0L,0L,0L,0L,0L));
            if ( uli.getTeacher() != null && uli.getTeacher() ) values.set(0, values.get(0) + 1);
            if ( uli.getStudent() != null && uli.getStudent() ) values.set(1, values.get(1) + 1);
            // Uses the selected-range session count from the last calcUserList or calcSessions.
            values.set(2,values.get(2) + uli.getCountSessionsSelected());
            values.set(3,values.get(3) + uli.getCountBeurteilungen());
            values.set(4,values.get(4) + uli.getCountTestBeurteilungen());
            values.set(5,values.get(5) + uli.getCountBeurteilungen()+uli.getCountTestBeurteilungen());
            schuleAbteilungStatistic.put(key,values);
            }
        }
        sb.append("<h4>Schulen</h4>");
        sb.append("<table>");
        sb.append("<tr><td>Schule</td><td>Lehrer</td><td>Schüler</td><td>Sessions</td><td>Beurteilungen</td><td>Tests</td><td>Gesamtbeurteilungen</td></tr>");
        // Rows follow the order of schools, and schools whose counters are all zero are left out.
        for ( String school : getSchools() ) {
            List<Long> values = schuleAbteilungStatistic.getOrDefault(school,Arrays.asList(0L,0L,0L,0L,0L,0L));
            if ( values.get(0)+values.get(1)+values.get(2)+values.get(3)+values.get(4)+values.get(5) > 0 ) {
                sb.append("<tr>");
                sb.append("<td>").append(school).append("</td>");
                sb.append("<td>").append(values.get(0)).append("</td>");
                sb.append("<td>").append(values.get(1)).append("</td>");
                sb.append("<td style='color:orange;'>").append(values.get(2)).append("</td>");
                sb.append("<td style='color:green;'>").append(values.get(3)).append("</td>");
                sb.append("<td style='color:green;'>").append(values.get(4)).append("</td>");
                sb.append("<td style='color:green;'>").append(values.get(5)).append("</td>");
                sb.append("</tr>");
            }
        }
        sb.append("</table>");

        sb.append("<h4>Abteilungen</h4>");
        sb.append("<table>");
        sb.append("<tr><td>Schule</td><td>Abteilung</td><td>Lehrer</td><td>Schüler</td><td>Sessions</td><td>Beurteilungen</td><td>Tests</td><td>Gesamtbeurteilungen</td></tr>");
        for ( String school : getSchools() ) {
            // Department rows use the department list from the service and look up the same
            // "school_department" keys built above.
            for ( String abteilung : userSearchStatisticService.getAbteilungen(school) ) {
                String key = school + "_" + abteilung;
                List<Long> values = schuleAbteilungStatistic.getOrDefault(key,Arrays.asList(0L,0L,0L,0L,0L,0L));
                if ( values.get(0)+values.get(1)+values.get(2)+values.get(3)+values.get(4)+values.get(5) > 0 ) {
                    sb.append("<tr>");
                    sb.append("<td>").append(school).append("</td>");
                    sb.append("<td>").append(abteilung).append("</td>");
                    sb.append("<td>").append(values.get(0)).append("</td>");
                    sb.append("<td>").append(values.get(1)).append("</td>");
                    sb.append("<td style='color:orange;'>").append(values.get(2)).append("</td>");
                    sb.append("<td style='color:green;'>").append(values.get(3)).append("</td>");
                    sb.append("<td style='color:green;'>").append(values.get(4)).append("</td>");
                    sb.append("<td style='color:green;'>").append(values.get(5)).append("</td>");
                    sb.append("</tr>");
                }
            }
        }
        sb.append("</table>");

        return sb.toString();
    }

}
