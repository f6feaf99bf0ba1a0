package at.letto.setupservice.service;

import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.databaseclient.modelMongo.login.LeTToUser;
import at.letto.databaseclient.service.DatabaseConnectionService;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.dto.SchuljahrDto;
import at.letto.setupservice.dto.UserListItem;
import at.letto.tools.Datum;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Liste aller User aller Schulen für die Suche und die Statistik: die User der Login-Datenbank (Mongo) ergänzt
 * um die Daten der Data-Services der Schulen (Abteilungen, Klassen je Schuljahr, Beurteilungen)
 */
@Service
public class UserSearchStatisticService {

	private Logger logger = LoggerFactory.getLogger(UserSearchStatisticService.class);

	@Autowired
	private DatabaseConnectionService databaseConnectionService;

	@Autowired
	private LettoService lettoService;

	@Autowired
	private MicroServiceConfiguration microServiceConfiguration;

	@Getter private List<String> schools = new ArrayList<>();
	@Getter private List<LeTToUser> userMongoList = new ArrayList<>();
	@Getter private HashMap<String, List<UserDto>> schuleUserListMap = new HashMap<>();
	@Getter private HashMap<String, UserListItem> userListItemMap = new HashMap<>();
	/** Schule => Name des Schuljahres => Schuljahr */
	@Getter private HashMap<String, HashMap<String, SchuljahrDto>> schuleSchuljahrMap = new HashMap<>();
	/** Schule => Abteilungen */
	private HashMap<String, List<String>> schuleAbteilungenMap = new HashMap<>();
	/** Namen der Schuljahre, neuestes zuerst */
	@Getter private List<String> schuljahrList = new ArrayList<>();

	/**
	 * Lädt alle User aus der Mongo-Datenbank und von den Data-Services der Schulen neu
	 */
	public synchronized void reloadAll() {
		MongoTemplate mongo = databaseConnectionService.lettoMongoTemplate();
		List<LeTToUser> users = new ArrayList<>();
		List<LeTToSession> sessions = new ArrayList<>();
		try {
			users = mongo.findAll(LeTToUser.class);
			sessions = mongo.findAll(LeTToSession.class);
		} catch (Exception e) {
			logger.error("Mongo-Datenbank letto kann nicht gelesen werden: " + e.getMessage());
		}

		TreeSet<String> schoolSet = new TreeSet<>();
		try {
			for (SchuleEnv s : new LettoEnvFile(microServiceConfiguration.getLettoEnvFile()).getSchulen()) schoolSet.add(s.school);
		} catch (Throwable e) {}
		for (LeTToUser u : users) if (u.getSchool() != null && u.getSchool().length() > 0) schoolSet.add(u.getSchool());

		// Schuljahre vom ersten Login bis heute
		long first = Datum.nowDateInteger();
		for (LeTToSession s : sessions) if (s.getDateIntegerLogin() > 0) first = Math.min(first, s.getDateIntegerLogin());
		HashMap<String, SchuljahrDto> schuljahre = new HashMap<>();
		List<String> sjList = new ArrayList<>();
		for (int y = schuljahrStart(LocalDate.now()); ; y--) {
			SchuljahrDto sj = schuljahr(y);
			schuljahre.put(sj.getName(), sj);
			sjList.add(sj.getName());
			if (sj.getDateIntegerVon() <= first || sjList.size() >= 50) break;
		}
		String currentSj = sjList.get(0);

		// User aus der Mongo-Datenbank
		HashMap<String, UserListItem> items = new HashMap<>();
		HashMap<String, UserListItem> itemsBySchoolUser = new HashMap<>();
		for (LeTToUser u : users) {
			UserListItem uli = newListItem(u.getId(), u.getSchool(), u.getSchoolId(), u.getUserId());
			uli.setName(u.getUsername());
			uli.setActiveDirectoryName(u.getLdapName());
			if (u.getVorname() != null) uli.setVorname(u.getVorname());
			if (u.getNachname() != null) uli.setNachname(u.getNachname());
			uli.setEmail(u.getEmail());
			uli.setAdmin(u.isAdmin());
			uli.setGlobal(u.isGlobal());
			uli.setTeacher(u.isTeacher());
			uli.setStudent(u.isStudent());
			uli.setHasLeTToUser(true);
			items.put(uli.getId(), uli);
			itemsBySchoolUser.put(u.getSchool() + "/" + u.getUserId(), uli);
		}
		// Login-Statistik aus den Sessions
		for (LeTToSession s : sessions) {
			UserListItem uli = items.get(s.getUserID());
			if (uli == null) continue;
			uli.setCorrectLogins(uli.getCorrectLogins() + 1);
			if (uli.getFirstLogin() == 0 || s.getDateIntegerLogin() < uli.getFirstLogin()) uli.setFirstLogin(s.getDateIntegerLogin());
			uli.setLastCorrectLogin(Math.max(uli.getLastCorrectLogin(), s.getDateIntegerLogin()));
			if (s.isActive()) uli.setCurrentlyLoggedIn(true);
			else {
				uli.setCorrectLogouts(uli.getCorrectLogouts() + 1);
				uli.setLastLogout(Math.max(uli.getLastLogout(), s.getDateIntegerLogout()));
			}
		}

		// User der Data-Services der Schulen
		HashMap<String, List<UserDto>> schuleUsers = new HashMap<>();
		HashMap<String, HashMap<String, SchuljahrDto>> schuleSj = new HashMap<>();
		HashMap<String, List<String>> schuleAbt = new HashMap<>();
		for (String school : schoolSet) {
			schuleSj.put(school, new HashMap<>(schuljahre));
			List<UserDto> list = new ArrayList<>();
			try {
				RestLettoDataService dataService = lettoService.getLettoDataService(school);
				if (dataService != null) list = dataService.getUserList();
			} catch (Exception e) {
				logger.error("User der Schule " + school + " können nicht geladen werden");
			}
			schuleUsers.put(school, list);
			TreeSet<String> abteilungen = new TreeSet<>();
			for (UserDto dto : list) {
				UserListItem uli = itemsBySchoolUser.get(school + "/" + dto.getId());
				if (uli == null) {
					uli = newListItem(school + "-" + dto.getId(), school, 0L, dto.getId());
					items.put(uli.getId(), uli);
				}
				uli.setName(dto.getName());
				uli.setActiveDirectoryName(dto.getActiveDirectoryName());
				if (dto.getVorname() != null) uli.setVorname(dto.getVorname());
				if (dto.getNachname() != null) uli.setNachname(dto.getNachname());
				uli.setEmail(dto.getEmail());
				uli.setAdmin(dto.isAdmin());
				uli.setTeacher(dto.isTeacher());
				uli.setStudent(dto.isStudent());
				uli.setGlobal(dto.isGlobal());
				uli.setExtern(dto.isExtern());
				uli.setMann(dto.isMann());
				uli.setPayingStudent(dto.isPayingStudent());
				uli.setHasMySQLUser(true);
				uli.getAbteilungen().addAll(dto.getAbteilungen());
				abteilungen.addAll(dto.getAbteilungen());
				for (String sjk : dto.getSjKlassen()) {
					int i = sjk.indexOf('_');
					if (i < 0) continue;
					String sj = sjk.substring(0, i), klasse = sjk.substring(i + 1);
					uli.getSjKlassen().add(sjk);
					uli.getSchuljahre().add(sj);
					uli.getKlassen().add(klasse);
					if (sj.equals(currentSj)) uli.getCurrentClasses().add(klasse);
				}
				uli.getSjKlasseCountBeurteilung().putAll(dto.getSjKlasseCountBeurteilung());
				uli.getSjKlasseCountTestBeurteilung().putAll(dto.getSjKlasseCountTestBeurteilung());
			}
			schuleAbt.put(school, new ArrayList<>(abteilungen));
		}

		schools = new ArrayList<>(schoolSet);
		userMongoList = users;
		schuleUserListMap = schuleUsers;
		userListItemMap = items;
		schuleSchuljahrMap = schuleSj;
		schuleAbteilungenMap = schuleAbt;
		schuljahrList = sjList;
	}

	/** neuer Listeneintrag, alle Boolean-Felder gesetzt */
	private UserListItem newListItem(String id, String school, long schoolId, long userId) {
		UserListItem uli = new UserListItem();
		uli.setId(id);
		uli.setSchool(school);
		uli.setSchoolId(schoolId);
		uli.setUserId(userId);
		uli.setChangeAbosPossible(false);
		uli.setDisabled(false);
		uli.setAdmin(false);
		uli.setExtern(false);
		uli.setGlobal(false);
		uli.setMann(false);
		uli.setStudent(false);
		uli.setTeacher(false);
		uli.setUseSchoolLicence(true);
		uli.setMultipleLogin(false);
		uli.setPayingStudent(false);
		return uli;
	}

	/** Jahr, in dem das Schuljahr des Tages beginnt (Schuljahr 1. September bis 31. August) */
	private int schuljahrStart(LocalDate d) {
		return d.getMonthValue() >= 9 ? d.getYear() : d.getYear() - 1;
	}

	/** Schuljahr, das am 1. September des Jahres y beginnt, zB 2024/25 */
	private SchuljahrDto schuljahr(int y) {
		ZoneId zone = ZoneId.systemDefault();
		long von = Datum.toDateInteger(Date.from(LocalDate.of(y, 9, 1).atStartOfDay(zone).toInstant()));
		long bis = Datum.toDateInteger(Date.from(LocalDate.of(y + 1, 9, 1).atStartOfDay(zone).toInstant())) - 1;
		return new SchuljahrDto(y + "/" + String.format("%02d", (y + 1) % 100), von, bis);
	}

	/** Name des aktuellen Schuljahres der Schule */
	public String getCurrentSchuljahr(String school) {
		return schuljahr(schuljahrStart(LocalDate.now())).getName();
	}

	/** Abteilungen der Schule */
	public List<String> getAbteilungen(String school) {
		return schuleAbteilungenMap.getOrDefault(school, new ArrayList<>());
	}

}
