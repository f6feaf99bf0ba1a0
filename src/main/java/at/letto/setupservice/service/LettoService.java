/*
 * Finds and caches REST clients for the login, LTI, setup, edit and per-school data services by
 * trying candidate URIs in a fixed order until one answers a ping. Each init method first retries
 * the last URI that worked, then defaults that depend on whether setup runs inside Docker, and on
 * success stores both the client and its URI. Each get method returns the cached client or calls
 * the matching init method. The edit client is the exception: it is never cached and is rebuilt
 * and pinged on every call. Failed lookups return null and clear the stored URI, so the next call
 * starts from the defaults again.
 */
package at.letto.setupservice.service;

import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;
import at.letto.login.restclient.RestLoginService;
import at.letto.lti.restclient.RestLtiService;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setupservice.config.LoggingConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.TomcatConfiguration;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LettoService {

	private Logger logger = LoggerFactory.getLogger(LettoService.class);

	@Autowired
	private TomcatConfiguration tomcatConfiguration;

	@Autowired
	private MicroServiceConfiguration microServiceConfiguration;

	@Autowired
	private LoggingConfiguration loggingConfiguration;

	/**
	 * Only used to read the server name for the last fallback URIs, so it must be set through the
	 * setter before those fallbacks can run; while it is null, reaching them throws and ends in
	 * the catch block.
	 */
	@Setter
	private DockerService dockerService = null;

	// zuletzt verwendete URIs der Services, leer wenn kein Service erreichbar war
	@Getter
	private String uriLTI   = "";
	@Getter
	private String uriLogin = "";
	@Getter
	private String uriSetup = "";
	// mapSchulName => uri
	@Getter
	private HashMap<String, String> uriLettoData = new HashMap<>();

	// Services
	private RestLoginService restLoginService = null;
	private RestLtiService restLtiService = null;
	private RestSetupService restSetupService = null;
	// mapSchulName => LettoDataService
	private HashMap<String, RestLettoDataService> restLettoDataServiceHashMap = new HashMap<>();

	public LettoService() {
	}

	/**
	 * Lazy getter that is not synchronized; a null result is stored as well, so each later call
	 * retries the lookup through initLoginService.
	 */
	public RestLoginService getLoginService() {
		if (restLoginService != null) {
			return restLoginService;
		} else {
			return restLoginService = initLoginService();
		}
	}

	// direkter Zugriff auf Edit
	public EditService getEditService() {
		EditService service = null;
		String uriEdit = "";
		try {
			// Inside Docker the edit service is reached over http by its container name, otherwise
			// over https on localhost; both use the configured edit port and the admin account.
			if(microServiceConfiguration.isSetupDocker()) {
				uriEdit = "http://letto-edit.nw-letto:" + microServiceConfiguration.getLettoEditHttpPort();
				service = new EditService(uriEdit, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.ping()) return service;
			} else {
				uriEdit = "https://localhost:" + microServiceConfiguration.getLettoEditHttpPort();
				service = new EditService(uriEdit, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.ping()) return service;
			}
		} catch (Exception ignore) { }
		logger.error("Edit-service kann nicht geladen werden");
		return null;
	}

	/**
	 * Returns null when the edit service does not answer, so callers must check for null.
	 */
	public RestEditLehrerKlasse getRestEditLehrerKlasse() {
		EditService service = getEditService();
		if(service == null) return null;
		return new RestEditLehrerKlasse(getEditService());
	}

	public RestLtiService getLtiService() {
		if(restLtiService != null) {
			return restLtiService;
		} else {
			return restLtiService = initLtiService();
		}
	}

	public RestSetupService getSetupService() {
		if(restSetupService != null) {
			return restSetupService;
		} else {
			return restSetupService = initSetupService();
		}
	}

	/**
	 * Synchronized so concurrent callers for the same school do not start parallel lookups; a null
	 * result is not stored, so the next call for that school tries again.
	 */
	synchronized public RestLettoDataService getLettoDataService(String school) {
		if(restLettoDataServiceHashMap.containsKey(school) && restLettoDataServiceHashMap.get(school) != null ) {
			return restLettoDataServiceHashMap.get(school);
		} else {
			RestLettoDataService restLettoDataService = initLettoDataService(school);
			if(restLettoDataService != null) restLettoDataServiceHashMap.put(school , restLettoDataService);
			return restLettoDataService;
		}
	}

	synchronized public RestLoginService initLoginService() {
		RestLoginService service = null;
		try {
			if(uriLogin != null && uriLogin.length() > 0 ) {
				service = new RestLoginService(uriLogin, "user", microServiceConfiguration.getUserUserPassword());
				if (service.ping()) return restLoginService = service;
			}

			if(microServiceConfiguration.isSetupDocker()) {
				uriLogin = "http://letto-login.nw-letto:8095";
				service = new RestLoginService(uriLogin, "user", microServiceConfiguration.getUserUserPassword());
				if (service.ping()) return restLoginService = service;
			} else {
				uriLogin = "https://localhost";
				service = new RestLoginService(uriLogin, "user", microServiceConfiguration.getUserUserPassword());
				if (service.ping()) return restLoginService = service;
			}

			uriLogin = microServiceConfiguration.getLoginServiceUri();
			service = new RestLoginService(uriLogin, "user", microServiceConfiguration.getUserUserPassword());
			if (service.ping()) return restLoginService = service;

			// Last fallback; it uses the server name with the default https port.
			uriLogin = "https://" + dockerService.getServerName();
			service = new RestLoginService(uriLogin, "user", microServiceConfiguration.getUserUserPassword());
			if (service.ping()) return restLoginService = service;
		} catch (Exception ex) {
			logger.error("Login-service kann nicht geladen werden");
		}
		// Cleared on failure so the next attempt does not start with an address that is known not
		// to answer.
		uriLogin = "";
		return null;
	}

	/**
	 * Uses whatever uriLogin currently holds without pinging it, so it only points at a real
	 * service after initLoginService has succeeded; otherwise the URI is empty.
	 */
	public RestLoginService getRestLoginServiceAdmin() {
		return new RestLoginService(uriLogin, "admin", microServiceConfiguration.getUserAdminPassword());
	}

	// probiert der Reihe nach mögliche URIs des Setup-Service auf dem Host durch
	synchronized public RestSetupService initSetupService() {
		RestSetupService service = null;
		try {
			// Inside Docker each candidate is checked with pingHost; outside Docker the same steps
			// use pingDocker instead.
			if(microServiceConfiguration.isSetupDocker()) {
				// innerhalb eines Docker-Containers
				if(uriSetup != null && uriSetup.length() > 0 ) {
					service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
					if (service.pingHost()) return restSetupService = service;
				}
				// Port 9096 is tried first by the Docker host name and then by the fixed bridge
				// address below.
				uriSetup = "https://host.docker.internal:9096";
				service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.pingHost()) return restSetupService = service;

				uriSetup = "https://172.17.0.1:9096";
				service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.pingHost()) return restSetupService = service;

				// The server name is only tried when it is not empty and is not localhost or
				// 127.0.0.1.
				if(!dockerService.getServerName().equals("localhost") && !dockerService.getServerName().equals("127.0.0.1") && dockerService.getServerName().length()>0) {
					uriSetup = "https://" + dockerService.getServerName();
					service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
					if (service.pingHost()) return restSetupService = service;
				}

			} else {
				// ausserhalb eines Docker-Containers
				if(uriSetup != null && uriSetup.length() > 0 ) {
					service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
					if (service.pingDocker()) return restSetupService = service;
				}
				// Outside Docker the order is port 3096 on localhost, the default https port on
				// localhost, the configured setup URI and finally the server name.
				uriSetup = "https://localhost:3096";
				service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.pingDocker()) return restSetupService = service;

				uriSetup = "https://localhost";
				service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.pingDocker()) return restSetupService = service;

				uriSetup = microServiceConfiguration.getSetupServiceUri();
				service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.pingDocker()) return restSetupService = service;

				uriSetup = "https://" + dockerService.getServerName();
				service = new RestSetupService(uriSetup, "admin", microServiceConfiguration.getUserAdminPassword());
				if (service.pingDocker()) return restSetupService = service;
			}
		} catch (Exception ex) {
			logger.error("Setup-service kann nicht geladen werden");
		}
		// Reset after every failed candidate or exception, as in initLoginService.
		uriSetup = "";
		return null;
	}

	synchronized public RestLettoDataService initLettoDataService(String school) {
		// A null or empty school returns null without logging and without touching either map.
		if(school == null || school.length() < 1) return null;
		RestLettoDataService service = null;
		try {
			String uri ="";

			if(uriLettoData.containsKey(school) && uriLettoData.get(school)!= null) uri = uriLettoData.get(school);
			if(uri != null && uri.length() > 0 ) {
				service = new RestLettoDataService(uri, "user", microServiceConfiguration.getUserUserPassword(),school);
				if (service.ping()) {
					// The init method updates both maps itself, so direct calls to it also fill
					// the cache that getLettoDataService reads.
					restLettoDataServiceHashMap.put(school, service);
					uriLettoData.put(school, uri);
					return service;
				}
			}

			if(microServiceConfiguration.isSetupDocker()) {
				uri = "http://letto-data-" + school + ".nw-letto:8300";
				service = new RestLettoDataService(uri, "user", microServiceConfiguration.getUserUserPassword(), school);
				if (service.ping()) {
					restLettoDataServiceHashMap.put(school, service);
					uriLettoData.put(school, uri);
					return service;
				}
			}

			uri = "http://localhost:8300";
			service = new RestLettoDataService(uri, "user", microServiceConfiguration.getUserUserPassword(), school);
			if (service.ping()) {
				restLettoDataServiceHashMap.put(school, service);
				uriLettoData.put(school, uri);
				return service;
			}
		} catch (Exception ex) {
			logger.error("Data-service der Schule " + school + " kann nicht geladen werden");
		}
		// Only the URI is removed here; a client stored earlier in restLettoDataServiceHashMap
		// stays in place.
		if(uriLettoData.containsKey(school)) uriLettoData.remove(school);
		return null;
	}

	synchronized public RestLtiService initLtiService() {
		RestLtiService service = null;
		try {
			if(uriLTI != null && uriLTI.length() > 0 ) {
				service = new RestLtiService(uriLTI, "user", microServiceConfiguration.getUserUserPassword());
				if (service.ping()) return restLtiService = service;
			}
			if(microServiceConfiguration.isSetupDocker()) {
				uriLTI = "http://letto-lti.nw-letto:9090";
				service = new RestLtiService(uriLTI, "user", microServiceConfiguration.getUserUserPassword());
				if (service.ping()) return restLtiService = service;
			} else {
				uriLTI = "https://localhost:9090";
				service = new RestLtiService(uriLTI, "user", microServiceConfiguration.getUserUserPassword());
				if (service.ping()) return restLtiService = service;
			}
		} catch (Exception ex) {
			logger.error("Lti-service kann nicht geladen werden");
		}
		// Cleared so the next call skips the first step and goes straight to the default address.
		uriLTI = "";
		return null;
	}

}
