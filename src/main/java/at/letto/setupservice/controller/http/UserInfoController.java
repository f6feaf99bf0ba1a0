/*
 * Serves admin pages for watching and managing users: a list of logged-in and recently logged-out
 * users, a single user's page with sessions, a filtered and paged user search, and a per-user
 * statistic page. Each handler reads the pressed button from the form model's userAction, runs
 * that action, and then either redirects or fills the Spring Model and returns a view name. The
 * handlers share state through userBean and userFilterBean: the list and search pages load a user
 * into userBean and record a back endpoint, and the user and statistic pages read that bean and
 * use the endpoint for cancel. Logouts go either through the login REST service with the admin's
 * token or straight through the login database service.
 */
package at.letto.setupservice.controller.http;

import at.letto.basespringboot.security.MessageService;
import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.databaseclient.modelMongo.login.LeTToUser;
import at.letto.databaseclient.modelMongo.login.LeTToUserWithSessions;
import at.letto.databaseclient.service.LettoUserLoginService;
import at.letto.login.restclient.RestLoginService;
import at.letto.security.LettoToken;
import at.letto.setupservice.beans.SessionBean;
import at.letto.setupservice.beans.UserBean;
import at.letto.setupservice.beans.UserFilterBean;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.dto.UserListItem;
import at.letto.setupservice.model.UserSearchModel;
import at.letto.setupservice.model.UserStatisticModel;
import at.letto.setupservice.model.UsersModel;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.LettoService;
import at.letto.setupservice.service.UserSearchStatisticService;

import javax.annotation.Resource;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class UserInfoController {
	private Logger logger = LoggerFactory.getLogger(UserInfoController.class);

	@Autowired
	private DockerService dockerService;

	@Autowired
	private LettoUserLoginService lettoUserLoginService;

	@Autowired
	private LettoService lettoService;

	@Autowired
	private MessageService messageService;

	@Autowired
	private MicroServiceConfiguration microServiceConfiguration;

	@Autowired
	private LdapConfigController ldapConfigController;

	@Autowired
	private UserSearchStatisticService userSearchStatisticService;
	
	/**
	 * Supplies the admin's LettoToken, which is used both to authorize REST logouts and to fill
	 * the sessionID attribute.
	 */
	@Resource(name="sessionBean")
	SessionBean	sessionBean;
	
	/**
	 * Carries the selected user, its sessions, its list item and the back endpoint from one
	 * handler to the next, including across redirects.
	 */
	@Resource(name="userBean")
	UserBean userBean;

	/**
	 * Holds the search result list, its filtered and viewed parts, the user map keyed by button
	 * id, and the paging start index and page size.
	 */
	@Resource(name="userFilterBean")
	UserFilterBean userFilterBean;

	/**
	 * Both lists are fetched before the button is handled, so the Logout- and User- branches
	 * search the same list the page showed; "reload" needs no code because rendering with these
	 * fresh lists is the reload.
	 */
	@RequestMapping(value="/config/session/admin/users")
	public String users(@ModelAttribute UsersModel usersModel, Model model) {
		String msg="";
		model.addAttribute("dockerService",dockerService);
		model.addAttribute("action", "/config/session/admin/users");
		List<LeTToUserWithSessions> usersLoggedIn = lettoUserLoginService.getLoggedInUsers();
		usersLoggedIn.sort(Comparator.comparing(LeTToUserWithSessions::loggedInSortString));
		// Only users whose sessions ended within the last 3600 seconds, that is one hour, are
		// listed as logged out.
		List<LeTToUserWithSessions> usersLoggedOut = lettoUserLoginService.lastLoggedOutUsersSessionsLastSeconds(3600);
		usersLoggedOut.sort(Comparator.comparing(LeTToUserWithSessions::loggedOutSort));
		String button = usersModel.getUserAction();
		// A null action means a plain first load, and it must be checked here because switching on
		// a null String throws a NullPointerException.
		if (button!=null) {
			switch (button) {
				case "cancel" -> {
					return "redirect:"+dockerService.welcomeEP();
				}
				case "ldap" -> {
					return "redirect:"+dockerService.ldapEP();
				}
				case "search" -> {
					// The filter is reset and filled with an empty search model before the
					// redirect, so the search page opens with an unfiltered list.
					userFilterBean.init();
					userFilterBean.calcUserList(new UserSearchModel());
					return "redirect:/config/session/admin/userseach";
				}
				case "reload" -> {
				}
				default -> {
					if (button.startsWith("Logout-")) {
						// The 7 skips the "Logout-" prefix, so the rest of the button value is the
						// id of the row; an id matching no logged-in user changes nothing and
						// leaves msg empty.
						String id = button.substring(7).trim();
						try {
							int i=-1;
							for (int j=0; j<usersLoggedIn.size(); j++) {
								if (usersLoggedIn.get(j).getId().equals(id)) { i=j; break; }
							}
							if (i>=0) {
								LeTToUser user = usersLoggedIn.get(i).getUser();
								RestLoginService restLoginService = lettoService.getLoginService();
								LettoToken loginToken = sessionBean.getLettoToken();
								// The logout runs through the login REST service and is authorized
								// with the admin's own token; a false result only sets a failure
								// message, while an exception is caught below and its text is
								// shown instead.
								boolean result = restLoginService.logout(loginToken.getToken(), user.getUsername(), user.getSchool());
								if (!result) msg="Logout from "+user.getUsername()+"@"+user.getSchool()+" failed";
								else msg="Logout from "+user.getUsername()+"@"+user.getSchool()+" successful";
								// Both lists are read again after the logout so the rendered page
								// already shows the user moved from logged-in to logged-out.
								usersLoggedIn = lettoUserLoginService.getLoggedInUsers();
								usersLoggedIn.sort(Comparator.comparing(LeTToUserWithSessions::loggedInSortString));
								usersLoggedOut = lettoUserLoginService.lastLoggedOutUsersSessionsLastSeconds(3600);
								usersLoggedOut.sort(Comparator.comparing(LeTToUserWithSessions::loggedOutSort));
							}
						} catch (Exception e) { msg="Logout failed: "+e.getMessage(); }
					} else if (button.startsWith("User-")) {
						// The 5 skips "User-"; the matching user is loaded into userBean, whose
						// back endpoint makes cancel on the user page return here.
						String id = button.substring(5).trim();
						try {
							int i = -1;
							for (int j = 0; j < usersLoggedIn.size(); j++) {
								if (usersLoggedIn.get(j).getId().equals(id)) {
									i = j;
									break;
								}
							}
							if (i>=0) {
								LeTToUser user = usersLoggedIn.get(i).getUser();
								if (user != null) {
									userBean.loadUser(user);
									userBean.setBackEndpoint("/config/session/admin/users");
									model.addAttribute("userBean", userBean);
									model.addAttribute("usersModel", userBean.usersModel());
									try {
										model.addAttribute("sessionID",sessionBean.getLettoToken().getServersession());
									} catch (Exception e) {
										model.addAttribute("sessionID","");
									}
									// Because this is a redirect, the user page reads its data
									// from userBean, not from the attributes set just above.
									return "redirect:/config/session/admin/user";
								}
							}
						} catch (Exception ex) {
							logger.error("User kann nicht geladen werden für id="+id,ex);
						}
					}
				}
			}
		}
		model.addAttribute("msg",msg);
		model.addAttribute("model", usersModel);
		model.addAttribute("usersLoggedIn", usersLoggedIn);
		model.addAttribute("usersLoggedOut", usersLoggedOut);
		return "users";
	}

	@RequestMapping(value="/config/session/admin/user")
	public String user(@ModelAttribute UsersModel usersModel, Model model) {
		String msg="";
		model.addAttribute("dockerService",dockerService);
		model.addAttribute("action", "/config/session/admin/user");
		String button = usersModel.getUserAction();
		if (button!=null) {
			switch (button) {
				// A blank or missing back endpoint falls back to the welcome page; otherwise
				// cancel returns to the list or search page that opened this user.
				case "cancel" -> {
					if (userBean.getBackEndpoint()==null || userBean.getBackEndpoint().trim().length()==0)
						return "redirect:"+dockerService.welcomeEP();
					else
						return "redirect:"+userBean.getBackEndpoint();
				}
				case "save" -> {
					// The form values are first copied into the bean, then saved, and the model is
					// rebuilt from the bean so the message names the stored username.
					userBean.saveUsersModel(usersModel);
					boolean saved = userBean.saveUser();
					usersModel = userBean.usersModel();
					msg="Benutzer "+usersModel.getUsername()+(saved ? " gespeichert" : " nicht gespeichert");
				}
				case "reload" -> {
					userBean.loadUser(userBean.getUser());
				}
			}
			// The prefixed actions are checked after the switch because a "Logout-…" or "Delete-…"
			// value matches no case label there, and no fall-through applies with arrow cases.
			if (button.startsWith("Logout-")) {
				String id = button.substring(7).trim();
				try {
					int i=-1;
					for (int j=0; j<userBean.getSessions().size(); j++) {
						if (userBean.getSessions().get(j).getId().equals(id)) { i=j; break; }
					}
					if (i>=0) {
						LeTToSession session = userBean.getSessions().get(i);
						// Unlike the list page, this ends one session directly in the login
						// database service, and reloading the user afterwards refreshes the
						// sessions shown.
						lettoUserLoginService.logout(session);
						userBean.loadUser(userBean.getUser());
						msg="user "+usersModel.getUsername()+" logged out";
					}
				} catch (Exception ex) {
					msg="Logout failed: "+ex.getMessage();
				}
			} else if (button.startsWith("Delete-")) {
				// "Delete-" also has 7 characters, so the same offset strips it; the session is
				// removed and the user reloaded.
				String id = button.substring(7).trim();
				try {
					int i=-1;
					for (int j=0; j<userBean.getSessions().size(); j++) {
						if (userBean.getSessions().get(j).getId().equals(id)) { i=j; break; }
					}
					if (i>=0) {
						LeTToSession session = userBean.getSessions().get(i);
						lettoUserLoginService.delete(session);
						userBean.loadUser(userBean.getUser());
						msg="session deleted for user "+usersModel.getUsername();
					}
				} catch (Exception ex) {
					msg="Delete failed: "+ex.getMessage();
				}
			}
		}
		model.addAttribute("userBean",userBean);
		model.addAttribute("usersModel",userBean.usersModel());
		model.addAttribute("msg",msg);
		model.addAttribute("sessionID",sessionBean.getLettoToken().getServersession());
		return "user";
	}

	@RequestMapping(value="/config/session/admin/userseach")
	public String userSearch(@ModelAttribute UserSearchModel userSearchModel, Model model) {
		String msg="";
		String button = userSearchModel.getUserAction();
		if (button!=null) {
			switch (button) {
				case "cancel" -> {
					return "redirect:/config/session/admin/users";
				}
				case "search" -> {
					userFilterBean.calcUserList(userSearchModel);
				}
				case "reload" -> {
					userFilterBean.init();
					userFilterBean.calcUserList(userSearchModel);
				}
				// These buttons set the page size; "ALL" uses 1000000 as a size large enough to
				// show every row on one page.
				case "20" -> {
					userFilterBean.setMaxLines(20);
				}
				case "100" -> {
					userFilterBean.setMaxLines(100);
				}
				case "500" -> {
					userFilterBean.setMaxLines(500);
				}
				case "1000" -> {
					userFilterBean.setMaxLines(1000);
				}
				case "ALL" -> {
					userFilterBean.setMaxLines(1000000);
				}
				// Paging moves the start index inside userFilterBean, and the list shown comes
				// from getUserListViewed below.
				case "left" -> {
					userFilterBean.decStartIndex();
				}
				case "right" -> {
					userFilterBean.incStartIndex();
				}
				default -> {
					if (button.startsWith("Logout-")) {
						List<LeTToUserWithSessions> usersLoggedIn = lettoUserLoginService.getLoggedInUsers();
						String id = button.substring(7).trim();
						try {
							int i = -1;
							for (int j = 0; j < usersLoggedIn.size(); j++) {
								if (usersLoggedIn.get(j).getId().equals(id)) {
									i = j;
									break;
								}
							}
							if (i >= 0) {
								LeTToUser user = usersLoggedIn.get(i).getUser();
								RestLoginService restLoginService = lettoService.getLoginService();
								LettoToken loginToken = sessionBean.getLettoToken();
								boolean result = restLoginService.logout(loginToken.getToken(), user.getUsername(), user.getSchool());
								if (!result) msg="Logout from " + user.getUsername() + "@" + user.getSchool() + " failed";
								else msg="Logout from " + user.getUsername() + "@" + user.getSchool() + " successful";
								usersLoggedIn = lettoUserLoginService.getLoggedInUsers();
								usersLoggedIn.sort(Comparator.comparing(LeTToUserWithSessions::loggedInSortString));
								// The filter is reset after a logout so its data is built again on
								// the next search.
								userFilterBean.init();
							}
						} catch (Exception e) {
							msg="Logout failed: "+e.getMessage();
						}
					} else if (button.startsWith("User-")) {
						String id = button.substring(5).trim();
						try {
							// The id is a key into the filter's user map; an unknown id gives a
							// null item, whose exception is caught and logged, and the search page
							// is shown again.
							UserListItem uli = userFilterBean.getUserMap().get(id);
							String school = uli.getSchool();
							long userid = uli.getUserId();
							// A user is loaded only when the item has a non-empty school, since
							// the load needs the school together with the user id.
							if (school!=null && school.length()>0) {
								userBean.loadUser(school, userid);
								userBean.setBackEndpoint("/config/session/admin/userseach");
								model.addAttribute("userBean", userBean);
								model.addAttribute("usersModel", userBean.usersModel());
								try {
									model.addAttribute("sessionID", sessionBean.getLettoToken().getServersession());
								} catch (Exception e) {
									model.addAttribute("sessionID", "");
								}
								return "redirect:/config/session/admin/user";
							}
						} catch (Exception ex) {
							logger.error("User kann nicht geladen werden für id=" + id, ex);
						}
					} else if (button.startsWith("UserMySQL-")) {
						String id = button.substring("UserMySQL-".length()).trim();
						try {
							UserListItem uli = userFilterBean.getUserMap().get(id);
							String school = uli.getSchool();
							long userid = uli.getUserId();
							if (school!=null && school.length()>0) {
								userBean.setBackEndpoint("/config/session/admin/userseach");
							}
						} catch (Exception ex) {
							logger.error("User kann nicht geladen werden für id=" + id, ex);
						}
					} else if (button.startsWith("UserStatistic-")) {
						String id = button.substring("UserStatistic-".length()).trim();
						try {
							UserListItem uli = userFilterBean.getUserMap().get(id);
							// Sessions for the chosen item are worked out using the current search
							// model before the item is stored in userBean, which the statistic
							// page then reads.
							userFilterBean.calcSessions(uli,userSearchModel);
							String school = uli.getSchool();
							long userid = uli.getUserId();
							if (school!=null && school.length()>0) {
								userBean.setBackEndpoint("/config/session/admin/userseach");
								userBean.setUserListItem(uli);
								UserStatisticModel userStatisticModel = new UserStatisticModel();
								model.addAttribute("uli", userBean.getUserListItem());
								model.addAttribute("userBean", userBean);
								model.addAttribute("userStatisticModel", userStatisticModel);
								model.addAttribute("msg",msg);
								try {
									model.addAttribute("sessionID", sessionBean.getLettoToken().getServersession());
								} catch (Exception e) {
									model.addAttribute("sessionID", "");
								}
								return "redirect:/config/session/admin/userstatistic";
							}
						} catch (Exception ex) {
							logger.error("User kann nicht geladen werden für id=" + id, ex);
						}
					}
				}
			}
		}
		model.addAttribute("dockerService",dockerService);
		model.addAttribute("action", "/config/session/admin/userseach");
		model.addAttribute("userlist",userFilterBean.getUserListViewed());
		model.addAttribute("userSearchModel",userSearchModel);
		// The start index is 0-based but shown 1-based, and the end is capped by the filtered
		// size; for example start 20, page size 20 and 35 filtered rows show 21 to 35 of 35.
		model.addAttribute("indexStart",userFilterBean.getStartIndex()+1);
		model.addAttribute("indexEnd",Math.min(userFilterBean.getStartIndex()+userFilterBean.getMaxLines(),userFilterBean.getUserListFiltered().size()));
		model.addAttribute("indexMax",userFilterBean.getUserListFiltered().size());
		model.addAttribute("schuljahre",userSearchStatisticService.getSchuljahrList());
		model.addAttribute("schools",userSearchStatisticService.getSchools());
		model.addAttribute("statistics",userFilterBean.getHtmlStatistic());
		model.addAttribute("msg",msg);
		return "usersearch";
	}

	@RequestMapping(value="/config/session/admin/userstatistic")
	public String userStatistic(@ModelAttribute UserStatisticModel userStatisticModel, Model model) {
		String msg="";
		model.addAttribute("dockerService",dockerService);
		model.addAttribute("action", "/config/session/admin/userstatistic");
		String button = userStatisticModel.getUserAction();
		if (button!=null) {
			switch (button) {
				case "cancel" -> {
					// Cancel goes back to the endpoint stored when the statistic was opened, which
					// is the search page, or to the welcome page if none is set.
					if (userBean.getBackEndpoint() == null || userBean.getBackEndpoint().trim().length() == 0)
						return "redirect:" + dockerService.welcomeEP();
					else
						return "redirect:" + userBean.getBackEndpoint();
				}
				case "reload" -> {
				}
			}
		}
		model.addAttribute("uli", userBean.getUserListItem());
		model.addAttribute("userBean",userBean);
		// If reading the admin token or its server session throws, an empty session ID is shown so
		// the page still renders.
		try {
			model.addAttribute("sessionID",sessionBean.getLettoToken().getServersession());
		} catch (Exception e) {
			model.addAttribute("sessionID","");
		}
		model.addAttribute("userStatisticModel",userStatisticModel);
		model.addAttribute("msg",msg);
		return "userstatistic";
	}
}
