/*
 * Holds one user's editing state for the setup service: a login record from the user login store,
 * the matching user DTO fetched over REST from the data service for the user's school, and that
 * user's sessions sorted by sortTime. loadUser fills these fields, either from a given login
 * record or from a school and numeric id. usersModel copies them into a form model, and
 * saveUsersModel writes the form values back into both objects. saveUser then sends the DTO to the
 * data service. getTokenList reads the loaded sessions to list their unexpired tokens.
 */
package at.letto.setupservice.beans;

import at.letto.data.dto.user.UserKeyDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.databaseclient.modelMongo.login.ActiveLeTToToken;
import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.databaseclient.modelMongo.login.LeTToUser;
import at.letto.databaseclient.service.LettoUserLoginService;
import at.letto.security.LettoToken;
import at.letto.setupservice.dto.UserListItem;
import at.letto.setupservice.model.UsersModel;
import at.letto.setupservice.service.LettoService;
import at.letto.tools.Datum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lombok adds getters and setters for every field. The hand-written getters below read from user
 * instead, so they throw NullPointerException while no user is loaded.
 */
@Getter
@Setter
@NoArgsConstructor
public class UserBean {

	private Logger logger = LoggerFactory.getLogger(UserBean.class);

	@Autowired
	private LettoService lettoService;

	@Autowired
	private LettoUserLoginService lettoUserLoginService;

	/**
	 * Login record of the loaded user; null when nothing is loaded or when a load by school and id
	 * failed before it was read.
	 */
	private LeTToUser user = null;

	/**
	 * Data service client resolved from the user's school during loading; saveUser refuses to run
	 * without it.
	 */
	private RestLettoDataService restLettoDataService;

	/**
	 * The user as held by the data service; usersModel reads it and saveUsersModel writes into it.
	 */
	private UserKeyDto userKeyDto = null;

	private String backEndpoint = "";

	/**
	 * Sessions of the loaded user in ascending sortTime order; set to an empty list rather than
	 * null when clearing.
	 */
	private List<LeTToSession> sessions = new ArrayList<>();

	private UserListItem userListItem = null;

	/**
	 * A null argument clears all loaded state. Otherwise the given record is kept, and the DTO and
	 * sessions are fetched for it.
	 */
	public void loadUser(LeTToUser user) {
		if (user==null) {
			this.user = null;
			this.restLettoDataService = null;
			this.userKeyDto = null;
			this.sessions = new ArrayList<>();
		} else {
			this.user = user;
			// Lookup errors are ignored here; the null check below is where a missing client gets
			// logged.
			try {
				this.restLettoDataService = lettoService.getLettoDataService(user.getSchool());
			} catch (Exception e) {}
			if (restLettoDataService == null) {
				userKeyDto = null;
				logger.error("cannot set RestLettoDataService for user " + user.getUsername() + "@" + user.getSchool());
			} else {
				try {
					// The data service takes an int id, so the long userId is narrowed.
					userKeyDto = restLettoDataService.getUserById((int) user.getUserId());
				} catch (Exception ex) {
					logger.error("cannot load user " + user.getUsername() + "@" + user.getSchool());
				}
			}
			// Sessions are looked up by the record's string id, not by the numeric userId.
			sessions = lettoUserLoginService.getSessionsForUser(user.getId());
			sessions.sort(Comparator.comparing(LeTToSession::sortTime));
		}
	}

	/**
	 * Loads by school and numeric id. All fields are reset first, and the steps then run in order:
	 * DTO, login record, sessions. An exception stops the remaining steps. For example, if getUser
	 * returns null, user.getId() throws; the DTO stays set while user is null and sessions stays
	 * empty.
	 */
	public void loadUser(String school, long id) {
		try {
			this.restLettoDataService = lettoService.getLettoDataService(school);
		} catch (Exception e) {}
		userKeyDto = null;
		user = null;
		sessions = new ArrayList<>();
		if (restLettoDataService == null) {
			userKeyDto = null;
			logger.error("cannot set RestLettoDataService for user " + id + "@" + school);
		} else {
			try {
				userKeyDto = restLettoDataService.getUserById((int) id);
				user = lettoUserLoginService.getUser(school, id);
				sessions = lettoUserLoginService.getSessionsForUser(user.getId());
				sessions.sort(Comparator.comparing(LeTToSession::sortTime));
			} catch (Exception ex) {
				logger.error("cannot load user " + id + "@" + school);
			}
		}
	}

	/**
	 * Returns false and logs the reason when the user, client or DTO is missing; otherwise returns
	 * the data service's result. Only the DTO is sent, so changes that saveUsersModel makes to the
	 * login record are not stored here.
	 */
	public boolean saveUser() {
		if (user == null) {
			logger.error("Cannot save user, because user is null");
			return false;
		}
		if (restLettoDataService == null) {
			logger.error("Cannot save user, because restLettoDataService is null");
			return false;
		}
		if (userKeyDto == null) {
			logger.error("Cannot save user, because userKeyDto is null");
			return false;
		}
		return restLettoDataService.saveUser(userKeyDto);
	}

	/**
	 * Returns an empty model when no user is loaded. Without a DTO, it builds the model from the
	 * login record alone.
	 */
	public UsersModel usersModel() {
		if (user == null) {
			logger.error("Cannot get UsersModel, because user is null");
			return new UsersModel();
		}
		if (userKeyDto == null) {
			logger.error("Cannot get UsersModel, because userKeyDto is null");
			// DTO-only fields get fixed defaults here (zeros, empty strings, null, false or true),
			// while names, email and role flags come from the login record.
			return new UsersModel(
										null,
										user.getUsername(),
										user.getVorname(),
										user.getNachname(),
										0,
										"",
										null,
										false,
										false,
										user.getEmail(),
										0,
										user.isAdmin(),
										false,
										user.isGlobal(),
										true,
										user.isStudent(),
										user.isTeacher(),
										"",
										false,
										false,
										"",
										false,
										"",
										0L,
										"",
										"",
										"",
										"",
										"",
										true,
										true,
										true);
		}
		// The username comes from the login record and every other value from the DTO. The 21st
		// argument is always an empty string.
		return new UsersModel(
									null,
									user.getUsername(),
									userKeyDto.getVorname(),
									userKeyDto.getNachname(),
									userKeyDto.getIdAbteilung(),
									userKeyDto.getActiveDirectoryName(),
									userKeyDto.getBirthdate(),
									userKeyDto.getChangeAbosPossible(),
									userKeyDto.getDisabled(),
									userKeyDto.getEmail(),
									userKeyDto.getHtlID(),
									userKeyDto.getAdmin(),
									userKeyDto.getExtern(),
									userKeyDto.getGlobal(),
									userKeyDto.getMann(),
									userKeyDto.getStudent(),
									userKeyDto.getTeacher(),
									userKeyDto.getLicence(),
									userKeyDto.getUseSchoolLicence(),
									userKeyDto.getMultipleLogin(),
									"",
									userKeyDto.getPayingStudent(),
									userKeyDto.getPersNo(),
									userKeyDto.getSassID(),
									userKeyDto.getSokratesID(),
									userKeyDto.getSvnPasswort(),
									userKeyDto.getSvNr(),
									userKeyDto.getTel(),
									userKeyDto.getSprache(),
									userKeyDto.getUseAbosCategory(),
									userKeyDto.getUseAbosUsers(),
									userKeyDto.getUseCurrentYear());
	}

	/**
	 * Changes objects in memory only; nothing is stored until saveUser runs. The call logs and
	 * does nothing if the user, the model or the DTO is missing.
	 */
	public void saveUsersModel(UsersModel usersModel) {
		if (user == null) {
			logger.error("Cannot set UsersModel, because user is null");
			return;
		}
		if (usersModel == null) {
			logger.error("Cannot set UsersModel, because usersModel is null");
			return;
		}
		if (userKeyDto == null) {
			logger.error("Cannot set UsersModel, because userKeyDto is null");
			return;
		}
		// The login record receives only names, email, role flags and the Active Directory name.
		user.setUsername(usersModel.getUsername());
		user.setVorname(usersModel.getVorname());
		user.setNachname(usersModel.getNachname());
		user.setEmail(usersModel.getEmail());
		user.setAdmin(usersModel.isAdmin());
		user.setGlobal(usersModel.isGlobalFlag());
		user.setTeacher(usersModel.isTeacher());
		user.setStudent(usersModel.isStudent());
		user.setLdapName(usersModel.getActiveDirectoryName());
		// The DTO's name field takes the username.
		userKeyDto.setName(usersModel.getUsername());
		userKeyDto.setVorname(usersModel.getVorname());
		userKeyDto.setNachname(usersModel.getNachname());
		userKeyDto.setIdAbteilung(usersModel.getIdAbteilung());
		userKeyDto.setActiveDirectoryName(usersModel.getActiveDirectoryName());
		// If the birthdate cannot be parsed, the DTO keeps its previous birthdate.
		try {
			userKeyDto.setBirthdate(Datum.parse(usersModel.getBirthdate()));
		}catch (Exception e) {}
		userKeyDto.setChangeAbosPossible(usersModel.isChangeAbosPossible());
		userKeyDto.setDisabled(usersModel.isDisabled());
		userKeyDto.setEmail(usersModel.getEmail());
		userKeyDto.setHtlID(usersModel.getHtlID());
		userKeyDto.setAdmin(usersModel.isAdmin());
		userKeyDto.setExtern(usersModel.isExtern());
		userKeyDto.setGlobal(usersModel.isGlobalFlag());
		userKeyDto.setMann(usersModel.isMann());
		userKeyDto.setStudent(usersModel.isStudent());
		userKeyDto.setTeacher(usersModel.isTeacher());
		userKeyDto.setLicence(usersModel.getLicence());
		userKeyDto.setUseSchoolLicence(usersModel.isUseSchoolLicence());
		userKeyDto.setMultipleLogin(usersModel.isMultipleLogin());
		userKeyDto.setPayingStudent(usersModel.isPayingStudent());
		userKeyDto.setPersNo(usersModel.getPersNo());
		userKeyDto.setSassID(usersModel.getSassID());
		userKeyDto.setSokratesID(usersModel.getSokratesID());
		userKeyDto.setSvnPasswort(usersModel.getSvnPasswort());
		userKeyDto.setSvNr(usersModel.getSvNr());
		userKeyDto.setTel(usersModel.getTel());
		userKeyDto.setSprache(usersModel.getSprache());
		userKeyDto.setUseAbosCategory(usersModel.isUseAbosCategory());
		userKeyDto.setUseAbosUsers(usersModel.isUseAbosUsers());
		userKeyDto.setUseCurrentYear(usersModel.isUseCurrentYear());
	}

	public long getIdUser() {
		return user.getUserId();
	}
	public long getIdSchool() {
		return user.getSchoolId();
	}
	public String getId() {
		return user.getId();
	}
	public String getSchool() {
		return user.getSchool();
	}

	/**
	 * Built fresh on each call from the loaded sessions. Inactive sessions are skipped entirely. A
	 * token is kept only if its expiration is strictly greater than Datum.nowDateInteger(), so a
	 * token expiring exactly now is left out.
	 */
	public List<TokenInfo> getTokenList() {
		List<TokenInfo> tokenList = new ArrayList<>();
		for(LeTToSession session : sessions) {
			if (session.isActive()) {
				for (ActiveLeTToToken token : session.getTokenList()) {
					if (token.getExpiration()>Datum.nowDateInteger()) {
						tokenList.add(new TokenInfo(token));
					}
				}
			}
		}
		return tokenList;
	}

	/**
	 * View of one stored token for display. The token string is parsed into a LettoToken once at
	 * construction, and the getters mostly delegate to it, formatting dates and durations as
	 * strings.
	 */
	public static class TokenInfo {

		private long expiration;
		private LettoToken lettoToken;

		public TokenInfo(ActiveLeTToToken token) {
			this.lettoToken = new LettoToken(token.getToken());
			// The raw stored expiration is kept separately from the parsed token's own expiration
			// date.
			this.expiration = token.getExpiration();
		}

		/**
		 * Appends "ms" to the raw stored number without converting it.
		 */
		public String getExpiration() {
			return expiration+"ms";
		}

		public String getCreationDate() {
			return Datum.formatDateTime(lettoToken.getCreatedDate());
		}

		/**
		 * Joins the roles with commas and no leading separator, e.g. roles a and b give "a,b"; no
		 * roles give "".
		 */
		public String getRoles() {
			String roles = "";
			for(String r : lettoToken.getRoles()) {
				roles += (roles.length()>0? ",":"")+r;
			}
			return roles;
		}

		public String getToken() {
			return lettoToken.getToken();
		}

		public String getUsername() {
			return lettoToken.getUsername();
		}

		public String getExpirationDate() {
			return Datum.formatDateTime(lettoToken.getExpirationDate());
		}

		/**
		 * Reports the parsed token's validity span with an "ms" suffix.
		 */
		public String getValid() {
			return lettoToken.getValidMillis()+"ms";
		}

		public Integer getIdUser() {
			return lettoToken.getIdUser();
		}

		public Integer getIdSchule() {
			return lettoToken.getIdSchule();
		}

		public String getVorname() {
			return lettoToken.getVorname();
		}

		public String getNachname() {
			return lettoToken.getNachname();
		}

		public String getActiveDirectoryName() {
			return lettoToken.getActiveDirectoryName();
		}

		public String getEmail() {
			return lettoToken.getEmail();
		}

		public String getSprache() {
			return lettoToken.getSprache();
		}

		public String getSchool() {
			return lettoToken.getSchool();
		}

		public String getLettoUri() {
			return lettoToken.getLettoUri();
		}

		public String getServerRestkey() {
			return lettoToken.getServerRestkey();
		}

		public String getServersession() {
			return lettoToken.getServersession();
		}

		public String getIssuer() {
			return lettoToken.getIssuer();
		}

		public String getAudience() {
			return lettoToken.getAudience();
		}

		public HashMap<String, String> getPayload() {
			return lettoToken.getPayload();
		}

		public String getPayload(String key) {
			return lettoToken.getPayload(key);
		}

		public boolean isTokenNotExpired() {
			return lettoToken.isTokenNotExpired();
		}

		public boolean isValid() {
			return lettoToken.isValid();
		}

		public String getOriginUser() {
			return lettoToken.getOriginUser();
		}
	}
}
