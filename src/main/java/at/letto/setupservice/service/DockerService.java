/*
 * Inspects and manages a LeTTo installation that runs in Docker. It runs docker and top commands
 * through CmdService and parses their fixed-width text output into DockerStatusDto and
 * SystemStatusDto. It reads compose YAML files into DockerComposeDto objects, substituting values
 * from the matching .env file. analyze() refreshes these cached fields in a fixed order, and most
 * status, check and HTML helpers later read the cached dockerStatus and installedServicesYmls
 * rather than asking Docker again. The class also writes compose and nginx proxy files from
 * templates, keeps secrets, keys and passwords in step between the setup and letto env files, and
 * builds endpoint paths that use the /config prefix when the setup service runs inside Docker and
 * /setup when it runs on the host.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.basespringboot.security.BaseLettoUserDetailsService;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;
import at.letto.service.rest.BaseRestClient;
import at.letto.setup.dto.SchoolLicenseDto;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.dto.ServiceStatusDto;
import at.letto.setup.dto.ajax.AjaxWelcomeInfo;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setupservice.beans.SessionBean;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.SetupConfiguration;
import at.letto.setupservice.config.TomcatConfiguration;
import at.letto.setupservice.configFiles.EnvFile;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.QuestionExternEnv;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.configFiles.SetupEnvFile;
import at.letto.setupservice.dto.CpuTrendDto;
import at.letto.setupservice.dto.DockerContainerStatusDto;
import at.letto.setupservice.dto.DockerStatsDto;
import at.letto.setupservice.dto.SystemStatusDto;
import at.letto.setupservice.model.EmailConfigDto;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.setupservice.model.UpdateDto;
import at.letto.setupservice.model.UpdateServiceDto;
import at.letto.setupservice.model.docker.DockerComposeDto;
import at.letto.setupservice.model.docker.DockerComposeNetworkDto;
import at.letto.setupservice.model.docker.DockerComposeServiceDto;
import at.letto.setupservice.model.docker.DockerComposeVolumeDto;
import at.letto.setupservice.model.docker.DockerContainerDto;
import at.letto.setupservice.model.docker.DockerNetworkDto;
import at.letto.setupservice.model.docker.DockerPortDto;
import at.letto.setupservice.model.docker.DockerStatusDto;
import at.letto.setupservice.model.docker.DockerVolumeDto;
import at.letto.setupservice.service.setupStorage.SetupStorageService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;
import at.letto.tools.WebGet;
import at.letto.tools.rest.DtoAndMsg;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.YamlMapFactoryBean;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Spring creates one shared instance of this bean, so every cached field below is shared by web
 * requests and by the background Analyze thread.
 */
@Component
public class DockerService {
	static final Logger LOGGER = LoggerFactory.getLogger(DockerService.class);

	@Autowired
	public SetupConfiguration setupConfiguration;

	@Autowired
	public MicroServiceConfiguration microServiceConfiguration;

	@Autowired
	public DockerConfiguration dockerConfiguration;

	@Autowired
	public TomcatConfiguration tomcatConfiguration;

	@Autowired
	public AnalyzeService analyzeService;

	@Autowired
	public CmdService cmdService;

	@Autowired
	public UpdateService updateService;


	@Autowired
	public SetupUserDetailsService setupUserDetailsService;

	@Autowired
	public DatabaseService databaseService;

	@Autowired
	private LizenzService lizenzService;

	@Autowired
	private LettoService lettoService;

	@Autowired
	private BaseLettoUserDetailsService baseLettoUserDetailsService;

	@Autowired
	private ResourcenService resourcenService;

	@Autowired
	private DockerStatsService dockerStatsService;

	@Autowired
	private SetupStorageService setupStorageService;

	@Resource(name = "sessionBean")
	SessionBean sessionBean;

	@Autowired
	private MongoIndexSetupService mongoIndexSetupService;

	/**
	 * Services that must all have a compose file and a running first container before
	 * getServiceStatus reports v12ymlpresent and v12servicesOk as true; htmlServiceStatus shows
	 * them in this order as one-letter markers.
	 */
	public static final String[] servicesV12 = new String[] {
			"question", "plugin", "pluginsourcecode",
			"export","main",
			"edit","redis","mongo",
			"app","htmlpreview"
	};

	/**
	 * Services of the v13 layout, each in its own compose file docker-service-<name>.yml; mongo
	 * and redis have compose files of their own there.
	 */
	public static final String[] servicesV13 = new String[] {
			"question", "plugin", "pluginsourcecode",
			"export","main",
			"edit",
			"app","htmlpreview"
	};

	/**
	 * Hands this bean to services that hold a dockerService reference and call back into it. It
	 * runs after injection, so those services can use the reference once construction is finished.
	 */
	@PostConstruct
	public void init() {
		updateService.dockerService=this;
		updateService.setupUpdateService.dockerService = this;
		databaseService.dockerService=this;
		lizenzService.dockerService=this;
		setupStorageService.setDockerService(this);
	}

	/**
	 * Reads the LeTTo token from the session-scoped bean, so it only works while a request with a
	 * logged-in session is active.
	 */
	public String getToken() {
		return sessionBean.getLettoToken().getToken();
	}


	/**
	 * Parsed compose files, filled lazily by the getters below and refreshed on every
	 * analyzeFiles(); mysqlYml is only filled by loadMysqlYml.
	 */
	private DockerComposeDto setupYml = null;
	private DockerComposeDto lettoYml = null;
	private DockerComposeDto mysqlYml = null;
	private DockerComposeDto mongoYml = null;
	private DockerComposeDto redisYml = null;
	private DockerComposeDto proxyYml = null;

	/**
	 * Result of the last docker ps, network and volume scan. It stays null until calcDockerStatus
	 * or calcDockerStatistics runs, and many helpers below catch the resulting exception and
	 * return false or null.
	 */
	private DockerStatusDto dockerStatus = null;

	/**
	 * Last service status computed by checkServiceStatus; getServiceStatus(null) also falls back
	 * to this object and changes it in place.
	 */
	@Getter
	private ServiceStatusDto serviceStatusDto = new ServiceStatusDto();


	/**
	 * File lists cached by analyzeFiles(); null means no analysis has run yet, and the getters
	 * then trigger one.
	 */
	private List<FileInfoDto> proxyConfFiles = null;

	private List<FileInfoDto> proxyServerConfFiles = null;

	private List<FileInfoDto> proxyConfTemplateFiles = null;

	private List<FileInfoDto> databaseDumpFiles = null;

	/**
	 * Makes calcProxyConfTemplateFiles copy the template resources only once for the lifetime of
	 * this bean.
	 */
	private boolean proxyTemplateFilesCreated=false;

	/**
	 * Host and Docker CPU trends, fed one sample per calcCpuUsage call; calcSystemStatus reads the
	 * one-minute average from the host trend.
	 */
	@Getter
	private CpuTrendDto cpuTrendDto = new CpuTrendDto();
	@Getter
	private CpuTrendDto cpuTrendDtoDocker = new CpuTrendDto();

	@Getter
	@Setter
	private SystemStatusDto systemStatusDto = new SystemStatusDto();

	@Getter
	private AjaxWelcomeInfo welcomeInfo = new AjaxWelcomeInfo();

	/**
	 * Service names that have a compose template, filled by calcAvailableServices from
	 * yml/services.txt.
	 */
	@Getter
	private List<String> availableServices = new ArrayList<>();
	@Getter
	private List<String> installedServices = new ArrayList<>();
	/**
	 * Parsed compose file per installed service name. Status methods read the first service's
	 * running flag from here, so a name absent from the map counts as not installed.
	 */
	@Getter
	private HashMap<String,DockerComposeDto> installedServicesYmls = new HashMap<>();

	/**
	 * True while this instance acts as the main setup service; checkMainSetupService recomputes it
	 * from the SetupMain setting in the setup env.
	 */
	@Getter
	private boolean mainSetupService=false;
	@Getter
	private boolean pingself=false;
	/**
	 * Time in milliseconds of the first failed ping in AUTO mode; null while no failure streak is
	 * being timed.
	 */
	private Long startSetupServiceCheck=null;

	/**
	 * Re-entry guard for analyze(): a second call while one is running returns at once without
	 * waiting.
	 */
	@Getter
	private volatile boolean analyzeRunning=false;

	/**
	 * Re-entry guard for analyzeFirst, which can also be called on its own.
	 */
	private volatile boolean analyzeFirstRunning=false;
	/**
	 * Re-entry guard for calcDockerStatistics.
	 */
	volatile boolean dockerStatisticsRunning=false;

	/**
	 * Re-entry guard for calcContainerRevisions.
	 */
	private volatile boolean calcContainerRevisionsRunning=false;

	/**
	 * Lazy accessor: parses the setup compose file on first use. Later calls return the cached DTO
	 * until analyzeFiles or loadSetupYml replaces it.
	 */
	public DockerComposeDto getSetupYml() {
		if (setupYml==null)
			loadSetupYml();
		return setupYml;
	}

	public DockerComposeDto getLettoYml() {
		if (lettoYml==null)
			loadLettoYml();
		return lettoYml;
	}

	public DockerComposeDto getMysqlYml() {
		if (mysqlYml==null)
			loadMysqlYml();
		return mysqlYml;
	}

	/**
	 * Triggers a full analyze when nothing is cached. If an analyze is already running, analyze
	 * returns immediately and this can still return null.
	 */
	public DockerStatusDto getDockerStatus() {
		if (dockerStatus==null)
			analyze(false);
		return dockerStatus;
	}

	/**
	 * Converts Windows backslashes in the configured host path to forward slashes before appending
	 * /compose/setup. Returns null when the directory does not exist, so callers must check for
	 * null.
	 */
	public String getSetupComposeDir() {
		File dir = new File(microServiceConfiguration.getLettoSetupHostDocker().replaceAll("\\\\","/")+"/compose/setup");
		if (dir.exists())
			return dir.getAbsolutePath();
		return null;
	}
	public String getMysqlComposeDir() {
		File dir = new File(microServiceConfiguration.getLettoSetupHostDocker().replaceAll("\\\\","/")+"/compose/mysql");
		if (dir.exists())
			return dir.getAbsolutePath();
		return null;
	}
	public String getLettoComposeDir() {
		File dir = new File(microServiceConfiguration.getLettoSetupHostDocker().replaceAll("\\\\","/")+"/compose/letto");
		if (dir.exists())
			return dir.getAbsolutePath();
		return null;
	}

	/**
	 * The four file-list getters share one rule: a null cache triggers analyze(false), which fills
	 * all of them through analyzeFiles.
	 */
	public List<FileInfoDto> getProxyConfFiles() {
		if (proxyConfFiles==null)
			analyze(false);
		return proxyConfFiles;
	}

	public List<FileInfoDto> getProxyServerConfFiles() {
		if (proxyServerConfFiles==null)
			analyze(false);
		return proxyServerConfFiles;
	}

	public List<FileInfoDto> getProxyConfTemplateFiles() {
		if (proxyConfTemplateFiles==null)
			analyze(false);
		return proxyConfTemplateFiles;
	}

	public List<FileInfoDto> getDatabaseDumpFiles() {
		if (databaseDumpFiles==null)
			analyze(false);
		return databaseDumpFiles;
	}

	/**
	 * Accepts the name with or without its .sql extension, so "letto_abc" finds "letto_abc.sql".
	 * Null, an empty name, no match or any exception gives null.
	 */
	public FileInfoDto getDumpFile(String filename) {
		try {
			if (filename!=null && filename.length()>0) {
				String fn = filename.trim();
				for (FileInfoDto f : getDatabaseDumpFiles()) {
					if (f.getFilename().equals(fn) || f.getFilename().equals(fn+".sql"))
						return f;
				}
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks a fixed absolute path, so it only reports the log file of a local setup installed
	 * under /opt/letto/setup.
	 */
	public boolean existLocalSetupLog() {
		File f = new File("/opt/letto/setup/lettosetup.log");
		return f.exists();
	}

	/**
	 * Decides whether this instance is the main setup service. LOCAL makes the host instance main,
	 * DOCKER makes the container instance main, and AUTO (also any unknown value) switches over
	 * based on whether the host setup service answers.
	 */
	public void checkMainSetupService() {
		SetupEnvFile setupEnv = dockerConfiguration.getSetupEnvFile();
		// The mode text is upper-cased, so "auto", "Auto" and "AUTO" behave the same.
		switch (setupEnv.getSetupMain().toUpperCase()) {
			case "LOCAL":
				mainSetupService = !isDockerRunning();
				break;
			case "DOCKER":
				mainSetupService = isDockerRunning();
				break;
			case "AUTO":
			default: {
				if (isDockerRunning()) {
					try {
						// In AUTO mode inside Docker: as soon as the host setup service answers a
						// ping, the container gives up the main role and the failure timer is
						// cleared.
						if (lettoService.getSetupService().pingHost()) {
							mainSetupService = false;
							startSetupServiceCheck = null;
							return;
						}
					} catch (Exception e) {}
					// The host did not answer. The first failure only starts the timer; the
					// container takes over only after failures have lasted past the grace period.
					if (!mainSetupService) {
						long time = System.currentTimeMillis();
						if (startSetupServiceCheck == null) {
							startSetupServiceCheck = time;
							break;
						}
						// Grace period of 180000 ms (3 minutes). Example: first failure at t=0
						// stores 0; a check at t=179000 changes nothing; a check at t=180001 makes
						// this container main. Between failures nothing resets the timer, only a
						// successful ping does.
						if (startSetupServiceCheck + 180000 < time)
							mainSetupService = true;
					}
				}
				else {
					// On the host in AUTO mode the host instance is always main, and it tells the
					// container's setup service to drop the main role; a failure to reach it is
					// ignored.
					mainSetupService=true;
					try {
						lettoService.getSetupService().deactivatemain();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Lets the host take over from the container: only a container instance that is currently main
	 * gives up the role, and the AUTO timer is reset so a new grace period starts.
	 */
	public String deactivateMain() {
		if (isDockerRunning() && mainSetupService) {
			mainSetupService=false;
			startSetupServiceCheck=null;
			return "main deactivated";
		}
		return "ok";
	}

	/**
	 * Short text for status displays, e.g. "TRUE MAIN" for a container instance that is main or
	 * "FALSE -" for a host instance that is not.
	 */
	public String dockerInfo() {
		String info = analyzeService.getMicroServiceConfiguration().isSetupDocker()?"TRUE":"FALSE";
		info+=" ";
		info+=mainSetupService?"MAIN":"-";
		return info;
	}

	/**
	 * Full analysis entry point. It runs checkMainSetupService, then optionally
	 * AnalyzeService.analyze, then analyzeFirst (Docker, files, system status) and analyzeSecond
	 * (update data). analyzeFirst must come first because calcSystemStatus and the compose parsing
	 * depend on the dockerStatus it builds.
	 */
	public void analyze(boolean includeAnalyzeService) {
		// The guard is checked and set under a lock, so of two threads starting at the same moment
		// only one gets past it.
		synchronized (this) {
			if (analyzeRunning)
				return;
			analyzeRunning=true;
		}
		// Runs before the try block, so an exception thrown here leaves analyzeRunning set to
		// true.
		checkMainSetupService();
		try {
			if (includeAnalyzeService)
				analyzeService.analyze();
			analyzeFirst();
			analyzeSecond();
			analyzeRunning=false;
			return;
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error err) { err.printStackTrace(); }
		System.out.println("Error during analyze docker system! look the messages before!");
		analyzeRunning=false;
	}

	/**
	 * First analysis stage. The order matters: the self ping and Docker scan come first, the env
	 * checks need the env files to exist, and analyzeFiles parses compose files whose running and
	 * healthy flags come from the fresh dockerStatus.
	 */
	public void analyzeFirst() {
		if (analyzeFirstRunning)
			return;
		analyzeFirstRunning=true;
		try {
			pingself = pingSelf();
			// Must run before analyzeFiles and calcSystemStatus: both read dockerStatus, and
			// calcSystemStatus dereferences it without a null check.
			calcDockerStatus();
			// Secrets and passwords are only synchronized once a setup env exists; the database
			// docker check additionally needs the letto env.
			if (existsSetupEnv()) {
				if (existsLettoEnv())
					databaseService.checkDatabaseDockerConfig();
				checkDockerStatus();
			}
			// analyzeFiles comes before calcSystemStatus so that the service status checked at its
			// end sees the current compose files.
			analyzeFiles();
			calcSystemStatus();
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error err) { err.printStackTrace(); }
		analyzeFirstRunning=false;
	}

	/**
	 * Second stage: loads the update information. Any failure is printed and ignored, so the first
	 * stage's results stay in place.
	 */
	public void analyzeSecond() {
		try {
			updateService.loadUpdateDto();
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error err) { err.printStackTrace(); }
	}

	/**
	 * The mysql compose file is resolved with the mysql env file, so its ${...} references take
	 * values from that file.
	 */
	public void loadMysqlYml() {
		mysqlYml = calcDockerComposeDto(getMysqlYmlFile(),dockerConfiguration.getMysqlEnvFile());
	}

	/**
	 * Setup compose DTO with variables from the setup env; it also replaces the cache used by
	 * getSetupYml.
	 */
	public DockerComposeDto loadSetupYml() {
		setupYml = calcDockerComposeDto(getSetupYmlFile(),dockerConfiguration.getSetupEnvFile());
		return setupYml;
	}


	/**
	 * The letto compose file takes its variables from the letto env.
	 */
	public void loadLettoYml() {
		lettoYml = calcDockerComposeDto(getLettoYmlFile(),dockerConfiguration.getLettoEnvFile());
	}

	/**
	 * The mongo, redis and proxy compose files lie beside the letto compose files and take their
	 * variables from the letto env.
	 */
	public void loadMongoYml() {
		mongoYml = calcDockerComposeDto(microServiceConfiguration.getMongoYmlFile(),dockerConfiguration.getLettoEnvFile());
	}

	public void loadRedisYml() {
		redisYml = calcDockerComposeDto(microServiceConfiguration.getRedisYmlFile(),dockerConfiguration.getLettoEnvFile());
	}

	public void loadProxyYml() {
		proxyYml = calcDockerComposeDto(microServiceConfiguration.getProxyYmlFile(),dockerConfiguration.getLettoEnvFile());
	}

	public DockerComposeDto getMongoYml() {
		if (mongoYml==null)
			loadMongoYml();
		return mongoYml;
	}

	public DockerComposeDto getRedisYml() {
		if (redisYml==null)
			loadRedisYml();
		return redisYml;
	}

	public DockerComposeDto getProxyYml() {
		if (proxyYml==null)
			loadProxyYml();
		return proxyYml;
	}

	public DockerComposeDto getSchoolLettoserverYml(String school) {
		return calcDockerComposeDto(microServiceConfiguration.getSchoolLettoserverYmlFile(school),dockerConfiguration.getLettoEnvFile());
	}

	public DockerComposeDto getSchoolDataYml(String school) {
		return calcDockerComposeDto(microServiceConfiguration.getSchoolDataYmlFile(school),dockerConfiguration.getLettoEnvFile());
	}

	public DockerComposeDto getQuestionExternYml(String name) {
		return calcDockerComposeDto(microServiceConfiguration.getQuestionExternYmlFile(name),dockerConfiguration.getLettoEnvFile());
	}

	/**
	 * The external question service of this name in the letto env, or null.
	 */
	public QuestionExternEnv getQuestionExternEnv(String name) {
		for (QuestionExternEnv qe : dockerConfiguration.getLettoEnvFile().getQuestionExternVector())
			if (qe.name.equals(name)) return qe;
		return null;
	}

	/**
	 * Parses a school's compose file on every call without caching; school files share the letto
	 * env for variable substitution.
	 */
	public DockerComposeDto getSchoolYml(String school) {
		return calcDockerComposeDto(microServiceConfiguration.getSchoolYmlFile(school),dockerConfiguration.getLettoEnvFile());
	}

	/**
	 * Parses any given compose file with letto env substitution, without caching the result.
	 */
	public DockerComposeDto loadServiceYml(File file) {
		return calcDockerComposeDto(file,dockerConfiguration.getLettoEnvFile());
	}
	private DockerComposeDto getServiceYml(String ymlFileName) {
		return calcDockerComposeDto(microServiceConfiguration.getServiceYmlFile(ymlFileName),dockerConfiguration.getLettoEnvFile());
	}

	/**
	 * Refreshes the setup and letto compose DTOs and the proxy, proxy-server, template and dump
	 * file lists. The first exception stops the remaining steps and is only printed, so later
	 * fields keep their old values.
	 */
	public void analyzeFiles() {
		try {
			setupYml = calcDockerComposeDto(getSetupYmlFile(), dockerConfiguration.getSetupEnvFile());
			lettoYml = calcDockerComposeDto(getLettoYmlFile(), dockerConfiguration.getLettoEnvFile());
			proxyConfFiles = calcProxyConfFiles();
			proxyServerConfFiles = calcProxyServerFiles();
			proxyConfTemplateFiles = calcProxyConfTemplateFiles();
			databaseDumpFiles = calcDatabaseDumpFiles();
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error err) { err.printStackTrace(); }
	}

	/**
	 * Writes the mail settings into both the setup and letto env, then saves and reloads the
	 * configuration so that the in-memory env objects match what was written.
	 */
	public void saveEmailConfig(EmailConfigDto emailConfigDto) {
		try {
			SetupEnvFile setupEnv = dockerConfiguration.getSetupEnvFile();
			LettoEnvFile lettoEnv = dockerConfiguration.getLettoEnvFile();
			setupEnv.setSpringMailHost( emailConfigDto.getEmailHost() );
			// A null port leaves the setup env's port unchanged, while the letto env below always
			// receives the port, null included.
			if (emailConfigDto.getPort()!=null)
				setupEnv.setSpringMailPort( emailConfigDto.getPort() );
			setupEnv.setSpringMailUsername( emailConfigDto.getUsername() );
			setupEnv.setSpringMailPassword( emailConfigDto.getPassword() );
			setupEnv.setSpringMailAuth( emailConfigDto.isAuthentication() );
			setupEnv.setSpringMailStartTLS( emailConfigDto.isStartTTLsEnabled() );
			setupEnv.setSpringMailSSL( emailConfigDto.isSshEnabled() );
			setupEnv.setSpringMailNoReply( emailConfigDto.getAddressNoReply() );
			setupEnv.setSpringMailReply( emailConfigDto.getAddressReply() );

			lettoEnv.setSpringMailHost( emailConfigDto.getEmailHost() );
			lettoEnv.setSpringMailPort( emailConfigDto.getPort() );
			lettoEnv.setSpringMailUsername( emailConfigDto.getUsername() );
			lettoEnv.setSpringMailPassword( emailConfigDto.getPassword() );
			lettoEnv.setSpringMailAuth( emailConfigDto.isAuthentication() );
			lettoEnv.setSpringMailStartTLS( emailConfigDto.isStartTTLsEnabled() );
			lettoEnv.setSpringMailSSL( emailConfigDto.isSshEnabled() );
			lettoEnv.setSpringMailNoReply( emailConfigDto.getAddressNoReply() );
			lettoEnv.setSpringMailReply( emailConfigDto.getAddressReply() );

			// Save first, then load, so values normalized by the file format are what the service
			// continues to use.
			dockerConfiguration.saveConfiguration();
			dockerConfiguration.loadConfiguration();
		} catch(Exception e ) { e.printStackTrace(); }
	}


	/**
	 * Fills the given DTO only from the setup env, and only fields that are set there; blank
	 * strings and null flags keep the DTO's existing values, so callers can pass in defaults.
	 */
	public EmailConfigDto loadEmailConfig(EmailConfigDto emailConfigDto) {
		try {
			SetupEnvFile setupEnv = dockerConfiguration.getSetupEnvFile();
			if (setupEnv.getSpringMailHost()!=null && setupEnv.getSpringMailHost().trim().length()>0)
				emailConfigDto.setEmailHost( setupEnv.getSpringMailHost().trim() );
			if (setupEnv.getSpringMailPort()!=null)
				emailConfigDto.setPort( setupEnv.getSpringMailPort() );
			if (setupEnv.getSpringMailUsername()!=null && setupEnv.getSpringMailUsername().trim().length()>0)
				emailConfigDto.setUsername( setupEnv.getSpringMailUsername().trim() );
			if (setupEnv.getSpringMailPassword()!=null && setupEnv.getSpringMailPassword().trim().length()>0)
				emailConfigDto.setPassword( setupEnv.getSpringMailPassword().trim() );
			if (setupEnv.getSpringMailAuth()!=null)
				emailConfigDto.setAuthentication( setupEnv.getSpringMailAuth() );
			if (setupEnv.getSpringMailStartTLS()!=null)
				emailConfigDto.setStartTTLsEnabled( setupEnv.getSpringMailStartTLS() );
			if (setupEnv.getSpringMailSSL()!=null)
				emailConfigDto.setSshEnabled( setupEnv.getSpringMailSSL() );
			if (setupEnv.getSpringMailNoReply()!=null && setupEnv.getSpringMailNoReply().trim().length()>0)
				emailConfigDto.setAddressNoReply( setupEnv.getSpringMailNoReply().trim() );
			if (setupEnv.getSpringMailReply()!=null && setupEnv.getSpringMailReply().trim().length()>0)
				emailConfigDto.setAddressReply( setupEnv.getSpringMailReply().trim() );
		} catch(Exception e ) { e.printStackTrace(); }
		return emailConfigDto;
	}


	/**
	 * Bytes are divided twice by 1024, so the result is in MiB; 10737418240 free bytes gives
	 * 10240.
	 */
	public int freeDiskSpaceMB() {
		File f = new File(getDockerPath());
		return (int)((f.getFreeSpace() / 1024 / 1024));
	}

	/**
	 * Builds a fresh SystemStatusDto and swaps it into systemStatusDto in one assignment, so
	 * readers never see a half-filled object. It then refreshes the service lists, the database
	 * status and the service status, in that order.
	 */
	public void calcSystemStatus() {
		SystemStatusDto systemStatus = new SystemStatusDto();

		// System-Status
		systemStatus.setTime(System.currentTimeMillis());
		// Takes the host trend's one-minute average, which calcCpuUsage keeps filling between
		// analyses.
		systemStatus.setCpuLoad(cpuTrendDto.getAvCpuLoadLastMinute());
		analyzeMemory(systemStatus);

		// Freier Speicherplatz
		File f = new File(getDockerPath());
		// Disk figures are measured on the Docker base path, so they describe the partition that
		// holds the LeTTo data, converted from bytes to MiB.
		systemStatus.setTotalDiskSpaceMB((int)((f.getTotalSpace() / 1024 / 1024)));
		systemStatus.setFreeDiskSpaceMB((int)((f.getFreeSpace() / 1024 / 1024)));
		systemStatus.setUseableDiskSpaceMB((int)((f.getUsableSpace() / 1024 / 1024)));

		// Java Speicherplatz
		systemStatus.setMemoryJavaUsedMB((int)((analyzeService.getMemoryUsed()/1024/1024)));
		systemStatus.setMemoryJavaMaxMB((int)((analyzeService.getMemoryMax()/1024/1024)));

		// DockerContainer-Status
		List<DockerContainerDto> containers = dockerStatus.getContainers();
		List<DockerContainerStatusDto> containerStatusDtoList = new ArrayList<>();
		for (DockerContainerDto c : containers)
			containerStatusDtoList.add(new DockerContainerStatusDto(c));
		systemStatus.setDockerContainers( containerStatusDtoList );

		systemStatusDto=systemStatus;

		// Available services are computed before installed services because calcInstalledServices
		// iterates availableServices.
		calcAvailableServices();
		calcInstalledServices();

		// Datenbank-Status berechnen
		databaseService.calcDatabaseStatus(dockerStatus);

		// Services-Status berechnen
		checkServiceStatus();


	}

	/**
	 * Reads memory and swap from a single batch run of top. On Linux top runs directly; elsewhere
	 * it runs inside the letto-setup container, whose top reports the Docker VM's memory. Lines
	 * that do not match are skipped, and each field stays 0 when no line matches.
	 */
	private void analyzeMemory(SystemStatusDto systemStatus) {
		try {
			CmdThread t=null;
			if (analyzeService.isLinux())
				t = cmdService.cmdScriptForeground(3000, false, "top -b -n1");
			else
				t = cmdService.cmdScriptForeground(3000, false, "docker exec -i letto-setup top -b -n1");
			if (t!=null && t.getOut().size()>0 && t.getOut().get(0).size()>0) {
				for (String s : t.getOut().get(0)) {
					// Matches top summary lines such as "MiB Mem : 7962.5 total, 1234.0 free,
					// 3456.7 used, 3271.8 buff/cache" and "MiB Swap: 2048.0 total, 2048.0 free,
					// 0.0 used. 4123.4 avail Mem". Group 1 is the unit letter, group 2 is Mem or
					// Swap, and groups 3 to 6 are the four numbers.
					Pattern p = Pattern.compile("^.*([KMG])iB ([a-zA-Z]+)\\s*:\\s*([\\d\\.\\,]+)\\s+[a-zA-Z]+,\\s+([\\d\\.\\,]+)\\s+[a-zA-Z]+,\\s+([\\d\\.\\,]+)\\s+[a-zA-Z]+[\\.\\,]\\s+([\\d\\.\\,]+)\\s+.*");
					Matcher m;
					if ((m=p.matcher(s)).find()) {
						// Scales to MB by powers of 1000: with "KiB Mem : 8153600 total", total =
						// 8153600 × 0.001 = 8153.6, stored as 8153.
						double fakt=1;
						if (m.group(1).equals("K")) fakt=0.001;
						if (m.group(1).equals("M")) fakt=1;
						if (m.group(1).equals("G")) fakt=1000;
						String memswap = m.group(2);
						double total=0;
						double free=0;
						double used=0;
						double buffAvail=0;
						try {
							// Commas are turned into dots because top prints decimal commas in
							// some locales; "7962,5" is parsed as 7962.5.
							total = Double.parseDouble(m.group(3).replaceAll("\\,", "\\.")) * fakt;
							free = Double.parseDouble(m.group(4).replaceAll("\\,", "\\.")) * fakt;
							used = Double.parseDouble(m.group(5).replaceAll("\\,", "\\.")) * fakt;
							buffAvail = Double.parseDouble(m.group(6).replaceAll("\\,", "\\.")) * fakt;
							// The fourth number on the Swap line is "avail Mem", so it goes to
							// memoryAvailable. On the Mem line the fourth number is buff/cache and
							// goes to memoryBuffer.
							if (memswap.toLowerCase().equals("swap")) {
								systemStatus.setMemorySwapTotalMB((int) total);
								systemStatus.setMemorySwapFreeMB((int) free);
								systemStatus.setMemorySwapUsedMB((int) used);
								systemStatus.setMemoryAvailableMB((int)buffAvail);
							} else {
								systemStatus.setMemoryTotalMB((int) total);
								systemStatus.setMemoryFreeMB((int) free);
								systemStatus.setMemoryUsedMB((int) used);
								systemStatus.setMemoryBufferMB((int)buffAvail);
							}
						} catch (Exception e) { }
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error err) { err.printStackTrace(); }
	}


	/**
	 * Background thread that runs analyze() through CmdThread, so its progress and errors show up
	 * in the command output view. As an inner class it uses the outer bean's analyzeService and
	 * cmdService.
	 */
	public class Analyze extends CmdThread {
		public DockerService dockerService;
		public boolean includeAnalyzeService;

		public Analyze(DockerService dockerService,
					   boolean includeAnalyzeService) {
			// The shell mode follows the OS: BATCH on Windows, BASH elsewhere; the working
			// directory and charset come from AnalyzeService.
			super(analyzeService.getRootPath(),analyzeService.getCmdCharset(),analyzeService.isWindows()?CmdMode.BATCH:CmdMode.BASH,"Analyze Docker");
			this.dockerService = dockerService;
			this.includeAnalyzeService=includeAnalyzeService;
		}
		@Override
		public void task() {
			try {
				dockerService.analyze(includeAnalyzeService);
			}
			catch (Exception e) {
				htmlErr("Error during Docker-System analyzing");
				// On failure the thread registers itself with cmdService, so its error output
				// stays visible to the admin page.
				cmdService.addThread(this);
			}
		}
	}

	/**
	 * Starts the analysis asynchronously and returns the running thread, so the caller can show
	 * its output while it runs.
	 */
	public CmdThread analyzeBackground(boolean includeAnalyzeService) {
		CmdThread cmdThread = new Analyze(this,includeAnalyzeService);
		cmdThread.start();
		return cmdThread;
	}


	/**
	 * Checks whether the setup service is reachable over HTTPS on the local host's standard port,
	 * which only works through the Docker proxy.
	 */
	public boolean pingDockerProxy() {
		RestSetupService restSetupService = new RestSetupService("https://localhost");
		return restSetupService.ping();
	}

	/**
	 * HTML head fragment with the stylesheet, favicon and scripts. Each path uses the /config or
	 * /setup prefix depending on where the setup service runs.
	 */
	public String head() {
		String ret = "";
		ret += "<link href='"+getStyleCss()+"' rel='stylesheet' />";
		// getIcon returns the path without an extension, so ".png" is appended here.
		ret += "<link rel='icon' type='image/png' sizes='all' href='"+getIcon()+".png'/>";
		ret += "<script src='"+jsJQueryEP()+"'></script>";
		ret += "<script src='"+jsBootstrapEP()+"'></script>";
		ret += "<script src='"+jsLettoSetupToolsEP()+"'></script>";
		return ret;
	}

	public String getBaseUrl() {
		return analyzeService.getLocalUrlHost();
	}

	/**
	 * The asset getters below all choose the /config prefix when running inside Docker and the
	 * /setup prefix on the host.
	 */
	public String getStyleCss() {
		if (isDockerRunning())
			return "/config/open/css/style.css";
		return "/setup/open/css/style.css";
	}

	public String getIcon() {
		if (isDockerRunning())
			return "/config/open/images/lettoTT";
		return "/setup/open/images/lettoTT";
	}
	public String logoEP10() {
		if (isDockerRunning())
			return "/config/open/images/letto2-10.png";
		return "/setup/open/images/letto2-10.png";
	}
	public String logoEP20() {
		if (isDockerRunning())
			return "/config/open/images/letto2-20.png";
		return "/setup/open/images/letto2-20.png";
	}
	public String logoEP50() {
		if (isDockerRunning())
			return "/config/open/images/letto2-50.png";
		return "/setup/open/images/letto2-50.png";
	}
	public String logoEP100() {
		if (isDockerRunning())
			return "/config/open/images/letto2.png";
		return "/setup/open/images/letto2.png";
	}
	/**
	 * Each endpoint getter below returns the same route under /config (setup running in Docker
	 * behind the proxy) or /setup (setup running on the host).
	 */
	public String loginEP() {
		return microServiceConfiguration.isSetupDocker()?"/config/open/login":"/setup/open/login";
	}
	public String jsJQueryEP() {
		return (microServiceConfiguration.isSetupDocker()?"/config/open/js":"/setup/open/js")+"/jquery-3.6.0.min.js";
	}
	public String jsBootstrapEP() {
		return (microServiceConfiguration.isSetupDocker()?"/config/open/js":"/setup/open/js")+"/bootstrap.min.js";
	}
	public String jsLettoSetupToolsEP() {
		return (microServiceConfiguration.isSetupDocker()?"/config/open/js":"/setup/open/js")+"/lettosetuptools.js";
	}
	public String cssBootstrapEP() {
		return (microServiceConfiguration.isSetupDocker()?"/config/open/css":"/setup/open/css")+"/bootstrap.min.css";
	}
	public String jsChartEP() {
		return (microServiceConfiguration.isSetupDocker()?"/config/open/js":"/setup/open/js")+"/chart.min.js";
	}
	public String fileviewEP() {
		return microServiceConfiguration.isSetupDocker()?"/config/session/fileview":"/setup/session/fileview";
	}
	public String fileeditEP() {
		return microServiceConfiguration.isSetupDocker()?"/config/session/fileedit":"/setup/session/fileedit";
	}
	public String logoutEP() {
		return microServiceConfiguration.isSetupDocker()?"/config/open/logout":"/setup/open/logout";
	}
	public String welcomeEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome"; }
	/**
	 * Always uses the /config prefix, whichever way the setup service runs.
	 */
	public String ldapEP() { return "/config/session/admin/ldap"; }
	public String updateEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/update":"/setup/session/admin/update"; }
	public String serverTokenEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/servertoken":"/setup/session/admin/servertoken"; }
	public String pluginsEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/plugins":"/setup/session/admin/plugins"; }
	public String docEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/doc":"/setup/session/admin/doc"; }
	public String welcomeAnalyzeEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/welcomeanalyze":"/setup/session/welcomeanalyze"; }
	public String globalDownloadEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/global/download":"/setup/session/global/download"; }
	public String reloadEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/reload":"/setup/session/reload"; }
	public String backupEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/backup":"/setup/session/admin/backup"; }
	public String backupUploadEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/backupupload":"/setup/session/admin/backupupload"; }
	public String explorerEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/explorer":"/setup/session/admin/explorer"; }
	public String explorerUploadEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/explorerupload":"/setup/session/admin/explorerupload"; }
	public String analyzeEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/analyze":"/setup/session/analyze"; }
	public String systemStatusEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/systemStatus":"/setup/session/admin/systemstatus"; }
	public String cmdOutputEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/cmdoutput":"/setup/session/admin/cmdoutput"; }
	public String cmdEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/cmd":"/setup/session/admin/cmd"; }
	public String mysqlcmdEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/mysqlcmd":"/setup/session/admin/mysqlcmd"; }
	public String emailconfigEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/emailconfig":"/setup/session/admin/emailconfig"; }
	public String dockerLettoStatusEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/dockerlettostatus":"/setup/session/admin/dockerlettostatus"; }
	public String dockerLettoProxyEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/dockerlettoproxy":"/setup/session/admin/dockerlettoproxy"; }
	public String dockerEditSchoolEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/dockereditschool":"/setup/session/admin/dockereditschool"; }
	public String sicherungLocalEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/sicherunglocal":"/setup/session/sicherunglocal"; }
	public String schoolConfigEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/schoolconfig":"/setup/session/admin/schoolconfig"; }
	public String analyzeDockerEP() { return microServiceConfiguration.isSetupDocker()?"/config/open/ajax/analyzedocker":"/setup/open/ajax/analyzedocker"; }
	public String editSchoolSetButtonsEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/ajax/editschoolsetbuttons":"/setup/session/admin/ajax/editschoolsetbuttons"; }
	public String editSchoolCheckDatabaseEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/ajax/editschoolcheckdatabase":"/setup/session/admin/ajax/editschoolcheckdatabase"; }
	public String ajaxWelcomeInfoEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/ajax/welcomeinfo":"/setup/session/admin/ajax/welcomeinfo"; }
	public String ajaxCmdOutputEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/ajax/cmdoutput":"/setup/session/admin/ajax/cmdoutput"; }


	/**
	 * When the proxy answers, the Docker setup is reached through the normal HTTPS port; otherwise
	 * the link goes straight to the container's published port 3096.
	 */
	public String configureDockerLink() {
		if (pingDockerProxy())
			return "https://"+analyzeService.getLocalUrlHost()+"/config/session/welcome";
		return "https://"+analyzeService.getLocalUrlHost()+":3096/config/session/welcome";
	}

	/**
	 * Keeps secrets, keys and passwords consistent. Missing values are generated into both env
	 * files, the setup env is then treated as the source and copied into the letto env, and the
	 * admin password ends up only as a BCrypt hash. Files are written only when something changed,
	 * and the values are pushed into the running configuration.
	 */
	public void checkDockerStatus() {
		boolean changed = false;
		SetupEnvFile setupEnv = dockerConfiguration.getSetupEnvFile();
		LettoEnvFile lettoEnv = dockerConfiguration.getLettoEnvFile();

		// JSON Web Token secret
		if (setupEnv.getJwtSecret()==null || setupEnv.getJwtSecret().length()==0) {
			changed = true;
			// 80 random characters from [A-Za-z0-9], Base64-encoded; the same value goes into both
			// files so setup and LeTTo sign and verify tokens alike.
			String secret = ENCRYPT.base64Encode(ENCRYPT.generateKeyAz09(80));
			setupEnv.setJwtSecret(secret);
			lettoEnv.setJwtSecret(secret);
		}

		// Server-Token secret
		if (setupEnv.getServerSecret()==null || setupEnv.getServerSecret().length()==0) {
			changed = true;
			String secret = ENCRYPT.base64Encode(ENCRYPT.generateKeyAz09(80));
			setupEnv.setServerSecret(secret);
			lettoEnv.setServerSecret(secret);
		}

		// Letto-KeyPair
		if (setupEnv.getLettoPrivateKey()==null || setupEnv.getLettoPrivateKey().length()==0
				|| setupEnv.getLettoPublicKey()==null || setupEnv.getLettoPublicKey().length() == 0) {
			// A failed RSA generation only prints a message; both key fields then stay empty and
			// the comparison further down copies the empty values to the letto env.
			try {
				KeyPair keyPair = ENCRYPT.generateRSAkeypair();
				changed=true;
				String privateKey = ENCRYPT.privateKeyBase64FromRSAkeypair(keyPair);
				String publicKey  = ENCRYPT.publicKeyBase64FromRSAkeypair(keyPair);
				setupEnv.setLettoPrivateKey(privateKey);
				lettoEnv.setLettoPrivateKey(privateKey);
				setupEnv.setLettoPublicKey(publicKey);
				lettoEnv.setLettoPublicKey(publicKey);
			}
			catch (Exception ex) { System.out.println("Cannot create Keypair!!"); }
		}

		// Wenn im Klartext gegeben, dann verschlüsseln
		if (setupEnv.getAdminPasswordEncrypted()==null)
			setupEnv.setAdminPasswordEncrypted("");
		// When a plaintext admin password is present and the stored hash does not match it, a new
		// hash is made, so the hash always follows a changed plaintext.
		if ((setupEnv.getAdminPassword()!=null && setupEnv.getAdminPassword().length()>0) &&
				!new BCryptPasswordEncoder().matches(setupEnv.getAdminPassword(),setupEnv.getAdminPasswordEncrypted())) {
			changed = true;
			String ap = setupEnv.getAdminPassword();
			String ape = new BCryptPasswordEncoder().encode(ap);
			setupEnv.setAdminPasswordEncrypted( ape );
		}

		// Service-User
		if (setupEnv.getServiceGastPassword()==null || setupEnv.getServiceGastPassword().length()==0) {
			// Missing service-user passwords get 30 random alphanumeric characters; they are
			// mirrored into the letto env further down.
			changed=true;
			setupEnv.setServiceGastPassword(ENCRYPT.generateKeyAz09(30));
		}
		if (setupEnv.getServiceUserPassword()==null || setupEnv.getServiceUserPassword().length()==0) {
			changed=true;
			setupEnv.setServiceUserPassword(ENCRYPT.generateKeyAz09(30));
		}
		if (setupEnv.getServiceAdminPassword()==null || setupEnv.getServiceAdminPassword().length()==0) {
			changed=true;
			setupEnv.setServiceAdminPassword(ENCRYPT.generateKeyAz09(30));
		}
		// Normalizes a null restkey to an empty string so the equals comparisons below cannot fail
		// on it.
		if (setupEnv.getLettoRestkey()==null) setupEnv.setLettoRestkey("");

		// LicenseServer
		if (setupEnv.getLettoLicenseServer()!=null && setupEnv.getLettoLicenseServer().trim().length()>0) {
			// A license server set in the setup env wins: it is copied to the letto env and into
			// the running MicroServiceConfiguration.
			if (!setupEnv.getLettoLicenseServer().trim().equals(lettoEnv.getLettoLicenseServer().trim())) {
				changed=true;
				lettoEnv.setLettoLicenseServer(setupEnv.getLettoLicenseServer().trim());
				microServiceConfiguration.setLicenseServer(setupEnv.getLettoLicenseServer().trim());
			}
			if (!setupEnv.getLettoLicenseServer().trim().equals(microServiceConfiguration.getLicenseServer()) )
				microServiceConfiguration.setLicenseServer(setupEnv.getLettoLicenseServer().trim());
		} else {
			// No server in the setup env but one in the letto env: the letto env is cleared and
			// the running configuration returns to the built-in default license server.
			if (lettoEnv.getLettoLicenseServer() != null && lettoEnv.getLettoLicenseServer().trim().length() > 0) {
				changed = true;
				lettoEnv.setLettoLicenseServer("");
				microServiceConfiguration.setLicenseServer("https://license.vendor.example");
			}
		}


		// Check Setup-Env and Letto-Env
		// JWT-Secret
		if (!setupEnv.getJwtSecret().equals(lettoEnv.getJwtSecret())) {
			// From here on the setup env is the source: every secret that differs in the letto env
			// is overwritten with the setup value.
			changed = true;
			lettoEnv.setJwtSecret( setupEnv.getJwtSecret() );
		}

		// Server-Token secret
		if (!setupEnv.getServerSecret().equals(lettoEnv.getServerSecret())) {
			changed = true;
			lettoEnv.setServerSecret( setupEnv.getServerSecret() );
		}


		// Letto-KeyPair
		if (!setupEnv.getLettoPrivateKey().equals(lettoEnv.getLettoPrivateKey()) ||
			!setupEnv.getLettoPublicKey().equals(lettoEnv.getLettoPublicKey()) )	{
			// Both key halves are copied together, so the letto env never holds a private key and
			// a public key from different pairs.
			try {
				changed=true;
				lettoEnv.setLettoPrivateKey( setupEnv.getLettoPrivateKey() );
				lettoEnv.setLettoPublicKey( setupEnv.getLettoPublicKey() );
			} catch (Exception e) { }
		}

		// Wenn im Klartext gegeben, dann verschlüsseln und Klartex-Passwort löschen
		if (setupEnv.getAdminPasswordEncrypted() == null || setupEnv.getAdminPasswordEncrypted().length() == 0) {
			// With no hash stored, a hash is created from the plaintext; when the plaintext is
			// also null it is first set to "letto", giving a known default login.
			changed = true;
			if (setupEnv.getAdminPassword()==null)
				setupEnv.setAdminPassword( "letto" );
			String ap = setupEnv.getAdminPassword();
			String ape = new BCryptPasswordEncoder().encode(ap);
			setupEnv.setAdminPasswordEncrypted( ape );
		}
		// Same check as further up, now with the plaintext trimmed before hashing.
		if ((setupEnv.getAdminPassword()!=null && setupEnv.getAdminPassword().length()>0) &&
				!new BCryptPasswordEncoder().matches(setupEnv.getAdminPassword(),setupEnv.getAdminPasswordEncrypted())) {
				changed = true;
			String ap = setupEnv.getAdminPassword().trim();
			String ape = new BCryptPasswordEncoder().encode(ap);
			setupEnv.setAdminPasswordEncrypted( ape );
		}
		// Whenever both a plaintext and a hash are present, the hash is rebuilt from the trimmed
		// plaintext and the plaintext is cleared, so after this method the setup env holds only
		// the hash. changed is set each time this applies.
		if (setupEnv.getAdminPassword()!=null && setupEnv.getAdminPassword().trim().length()>0 &&
				setupEnv.getAdminPasswordEncrypted()!=null && setupEnv.getAdminPasswordEncrypted().trim().length()>0) {
				changed = true;
			String ap = setupEnv.getAdminPassword().trim();
			String ape = new BCryptPasswordEncoder().encode(ap.trim());
			setupEnv.setAdminPasswordEncrypted( ape );
			setupEnv.setAdminPassword("");
		}

		// Service-User
		if (!setupEnv.getServiceGastPassword().equals(lettoEnv.getServiceGastPassword())) {
			changed = true;
			lettoEnv.setServiceGastPassword( setupEnv.getServiceGastPassword() );
		}
		if (!setupEnv.getServiceUserPassword().equals(lettoEnv.getServiceUserPassword())) {
			changed = true;
			lettoEnv.setServiceUserPassword( setupEnv.getServiceUserPassword() );
		}
		if (!setupEnv.getServiceAdminPassword().equals(lettoEnv.getServiceAdminPassword())) {
			changed = true;
			lettoEnv.setServiceAdminPassword (setupEnv.getServiceAdminPassword() );
		}

		// Restkey
		if (setupEnv.getLettoRestkey()==null) setupEnv.setLettoRestkey("");
		if (!setupEnv.getLettoRestkey().equals(lettoEnv.getLettoRestkey())) {
			changed = true;
			lettoEnv.setLettoRestkey( setupEnv.getLettoRestkey() );
		}

		// LicenseServer
		if (setupEnv.getLettoLicenseServer() != null && setupEnv.getLettoLicenseServer().trim().length()>0) {
			if (!setupEnv.getLettoLicenseServer().trim().equals(lettoEnv.getLettoLicenseServer().trim())) {
				changed =true;
				lettoEnv.setLettoLicenseServer(setupEnv.getLettoLicenseServer().trim());
				microServiceConfiguration.setLicenseServer(setupEnv.getLettoLicenseServer().trim());
			}
			if (!setupEnv.getLettoLicenseServer().trim().equals(microServiceConfiguration.getLicenseServer()) )
				microServiceConfiguration.setLicenseServer(setupEnv.getLettoLicenseServer().trim());
		} else {
			if (lettoEnv.getLettoLicenseServer() != null && lettoEnv.getLettoLicenseServer().trim().length() > 0) {
				changed = true;
				lettoEnv.setLettoLicenseServer("");
				microServiceConfiguration.setLicenseServer("https://license.vendor.example");
			}
		}

		// Konfiguration in Datei rausschreiben
		if (changed) {
			// The setup env is always written on a change; the letto env only if its file already
			// exists, so no letto env is created before installation.
			setupEnv.writeFile();
			// check Datei letto/.env
			if (existsLettoEnv())
				lettoEnv.writeFile();
		}
		// hochladen in microConfiguration
		if (changed || !microServiceConfiguration.isSetupDocker()) {
			// Runs on a change, or always on the host, where this service does not share the
			// container's environment. The values are pushed into the running login configuration
			// so new secrets apply without a restart.
			if (setupEnv.getAdminPassword()!=null && setupEnv.getAdminPassword().length()>0)
				setupUserDetailsService.setSetupAdminPassword(setupEnv.getAdminPassword());
			setupUserDetailsService.setSetupAdminPasswordEncrypted(setupEnv.getAdminPasswordEncrypted());
			microServiceConfiguration.setJwtSecret(setupEnv.getJwtSecret());
			microServiceConfiguration.setServerSecret(setupEnv.getServerSecret());
			microServiceConfiguration.setRestkey(setupEnv.getLettoRestkey());

			microServiceConfiguration.setLocalPrivateKey( setupEnv.getLettoPrivateKey() );
			microServiceConfiguration.setLocalPublicKey( setupEnv.getLettoPublicKey() );

			microServiceConfiguration.setUserGastPassword(setupEnv.getServiceGastPassword() );
			microServiceConfiguration.setUserUserPassword(setupEnv.getServiceUserPassword() );
			microServiceConfiguration.setUserAdminPassword(setupEnv.getServiceAdminPassword() );

			updateUserPasswords();
		}
	}

	/**
	 * For each of the built-in users gast, user and admin, a plaintext password takes priority;
	 * only when it is empty is a configured encrypted password used. If neither is set, that user
	 * is left unchanged.
	 */
	public void updateUserPasswords() {
		try {
			if (microServiceConfiguration.getUserGastPassword()!=null && microServiceConfiguration.getUserGastPassword().length()>0)
				baseLettoUserDetailsService.updateUserPassword("gast", microServiceConfiguration.getUserGastPassword());
			else
				if (microServiceConfiguration.getUserGastEncryptedPassword()!=null && microServiceConfiguration.getUserGastEncryptedPassword().length()>0)
					baseLettoUserDetailsService.updateUserEncryptedPassword("gast", microServiceConfiguration.getUserGastEncryptedPassword());

			if (microServiceConfiguration.getUserUserPassword()!=null && microServiceConfiguration.getUserUserPassword().length()>0)
				baseLettoUserDetailsService.updateUserPassword("user", microServiceConfiguration.getUserUserPassword());
			else
				if (microServiceConfiguration.getUserUserEncryptedPassword()!=null && microServiceConfiguration.getUserUserEncryptedPassword().length()>0)
					baseLettoUserDetailsService.updateUserEncryptedPassword("user", microServiceConfiguration.getUserUserEncryptedPassword());

			if (microServiceConfiguration.getUserAdminPassword()!=null && microServiceConfiguration.getUserAdminPassword().length()>0)
				baseLettoUserDetailsService.updateUserPassword("admin", microServiceConfiguration.getUserAdminPassword());
			else
				if (microServiceConfiguration.getUserAdminEncryptedPassword()!=null && microServiceConfiguration.getUserAdminEncryptedPassword().length()>0)
					baseLettoUserDetailsService.updateUserEncryptedPassword("admin", microServiceConfiguration.getUserAdminEncryptedPassword());
		} catch (Exception ex) { System.out.println("Error - cannot update user passwords!"); }
	}


	/**
	 * Starts from an empty DTO, asks the setup service for the remote view (the local variant
	 * inside Docker), then adds the locally measured fields through getServiceStatus and stores
	 * the result.
	 */
	public void checkServiceStatus() {
		ServiceStatusDto dto = new ServiceStatusDto();
		RestSetupService setup = lettoService.getSetupService();
		if (setup!=null) {
			if (isDockerRunning())
 				dto = setup.checkServiceStatusLocal();
			else
				dto = setup.checkServiceStatus();
		}
		// With no setup service client, this still stores a status whose remote fields are all
		// false.
		serviceStatusDto = getServiceStatus(dto);
	}

	/**
	 * Fills either the Docker-side flags or the host-side flags, then the v12 service summaries. A
	 * null argument makes it update the cached serviceStatusDto in place.
	 */
	public ServiceStatusDto getServiceStatus(ServiceStatusDto serviceStatusDto) {
		if (serviceStatusDto == null) serviceStatusDto = this.serviceStatusDto;
		// Inside Docker each client is initialized in turn; a client that cannot be created counts
		// as not reachable.
		if (isDockerRunning()) {
			// LicenseService:
			serviceStatusDto.setLettoLicense(lizenzService.isLicensServerAvailable());
			// LoginService:
			serviceStatusDto.setLogin(!(lettoService.initLoginService()==null));
			// SetupService:
			serviceStatusDto.setSetup( !(lettoService.initSetupService()==null) );
			// Datenbank:
			HashMap<String, Boolean> data = new HashMap<>();
			LettoEnvFile envFile = dockerConfiguration.getLettoEnvFile();
			// One entry per school from the letto env: true when a data service client for that
			// school can be created.
			for (SchuleEnv schule : envFile.getSchulen()) {
				RestLettoDataService dataService = lettoService.initLettoDataService(schule.school);
				data.put(schule.school, dataService != null);
			}

			serviceStatusDto.setData(data);
			// LTI:
			serviceStatusDto.setLti(lettoService.initLtiService()!=null);

			// Services
			try { serviceStatusDto.setQuestion(installedServicesYmls.get("question").getServices().get(0).isRunning());} catch (Exception e) {}
			// Each service flag is the running state of the first service in its compose file; a
			// missing file or empty service list throws, and the flag then keeps its previous
			// value.
			try { serviceStatusDto.setPlugin(installedServicesYmls.get("plugin").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setPluginsourcecode(installedServicesYmls.get("pluginsourcecode").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setExport(installedServicesYmls.get("export").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setMain(installedServicesYmls.get("main").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setMath(installedServicesYmls.get("math").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setMail(installedServicesYmls.get("mail").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setImage(installedServicesYmls.get("image").getServices().get(0).isRunning());} catch (Exception e) {}
			try { serviceStatusDto.setPrint(installedServicesYmls.get("print").getServices().get(0).isRunning());} catch (Exception e) {}
		} else {
			serviceStatusDto.setLettoLicenseHost(lizenzService.isLicensServerAvailable());
			serviceStatusDto.setLoginHost(lettoService.initLoginService()!=null);
			serviceStatusDto.setSetupHost( lettoService.initSetupService()!=null );
		}

		// First pass: v12ymlpresent is true only if every service in servicesV12 has a parsed
		// compose file; each service's installed state is recorded.
		boolean v12 = true;
		for (String service : servicesV12) {
			if (installedServicesYmls.get(service)==null) {
				v12 = false;
				serviceStatusDto.getServiceInstalled().put(service,false);
			} else {
				serviceStatusDto.getServiceInstalled().put(service,true);
			}
		}
		serviceStatusDto.setV12ymlpresent(v12);

		// Second pass: a missing or stopped service sets v12 to false. v12 starts from the first
		// pass's result, so v12servicesOk also requires every file to be present. Example: no
		// redis file gives v12ymlpresent=false and v12servicesOk=false even if all others run.
		for (String service : servicesV12) {
			boolean ok = false;
			try { if (installedServicesYmls.get(service).getServices().get(0).isRunning()) ok=true; } catch (Exception e) {}
			if (ok) {
				serviceStatusDto.getServiceOk().put(service,true);
			} else {
				serviceStatusDto.getServiceOk().put(service,false);
				v12 = false;
			}
		}

		serviceStatusDto.setV12servicesOk(v12);

		// servicesV13 is part of servicesV12, so both passes above have filled its entries.
		boolean v13 = true;
		for (String service : servicesV13)
			if (!serviceStatusDto.getServiceInstalled().get(service)) v13 = false;
		serviceStatusDto.setV13ymlpresent(v13);
		for (String service : servicesV13)
			if (!serviceStatusDto.getServiceOk().get(service)) v13 = false;
		serviceStatusDto.setV13servicesOk(v13);

		return serviceStatusDto;
	}


	/**
	 * One-line HTML status: host services, Docker services, the v12 services summary and one
	 * coloured entry per school, built from the cached serviceStatusDto.
	 */
	public String htmlServiceStatus() {
		String ret = "Host-Services: ";

		try {
			ret += "<span style='color:" + (serviceStatusDto.isSetupHost() ? "green" : "red") + ";'>setup</span> ";
			// Inside Docker, the license and login host entries appear only when the host setup
			// service answered; otherwise their state cannot be known here.
			if (!isDockerRunning() || serviceStatusDto.isSetupHost()) {
				ret += "<span style='color:" + (serviceStatusDto.isLettoLicenseHost() ? "green" : "red") + ";'>license</span> ";
				ret += "<span style='color:" + (serviceStatusDto.isLoginHost() ? "green" : "red") + ";'>login</span> ";
			}
			ret+=" Docker-Service: ";
			if (!isDockerRunning() || serviceStatusDto.isSetupHost())
				ret += "<span style='color:" + (serviceStatusDto.isSetup() ? "green" : "red") + ";'>setup</span> ";
			ret += "<span style='color:" + (serviceStatusDto.isLogin() ? "green" : "red") + ";'>login</span> ";

			// Summary colour: green when all v12 services run, red when all files exist but
			// something is down, orange when some compose file is absent.
			ret += "<span style='color:";
			if (serviceStatusDto.isV12servicesOk())
				ret += "green";
			else {
				if (serviceStatusDto.isV12ymlpresent())
					ret += "red";
				else
					ret += "orange";
			}
			ret += ";'>services</span> ";
			// When not all services are fine, each service gets a one-letter marker from its
			// upper-cased first letter, e.g. "question" → "Q". Green means running, red means
			// installed but down, orange means not installed. Services with the same first letter
			// (plugin and pluginsourcecode) both show "P".
			if (!serviceStatusDto.isV12servicesOk()) {
				ret += "(";
				for (String service : servicesV12) {
					boolean installed = false;
					boolean ok = false;
					try {
						installed = serviceStatusDto.getServiceInstalled().get(service);
					} catch (Exception e) {}
					try {
						ok = serviceStatusDto.getServiceOk().get(service);
					} catch (Exception e) {}
					ret += "<span style='color:" + (ok ? "green" : (installed ? "red" : "orange")) + ";'>" + service.trim().toUpperCase().substring(0, 1) + "</span>";
				}
				ret += ")";
			}

		} catch (Exception e) {}
		// School entries are green when the data service for that school could be created during
		// the last status check.
		ret+=" Schulen: ";
		try {
			// data
			LettoEnvFile envFile = dockerConfiguration.getLettoEnvFile();
			for (SchuleEnv schule : envFile.getSchulen()) {
				ret+="<span style='color:" + (serviceStatusDto.getData().get(schule.school) ? "green" : "red") + ";'>"+schule.school+"</span> ";
			}
		} catch (Exception e) {}

		return ret;
	}


	/**
	 * An incomplete or not-running v12 service set also counts as an available update, so the
	 * update page is offered to install it.
	 */
	public boolean isUpdateAvailable() {
		if (!serviceStatusDto.isV12servicesOk())
			return true;
		if (updateService.isAvailableUpdate())
			return true;
		return false;
	}


	/**
	 * Only acts when the setup env exists. The plaintext is replaced only if one is already
	 * stored, while the hash is always rebuilt. Both go to the user details service before the
	 * file is written.
	 */
	public void setAdminPassword(String password) {
		if (existsSetupEnv())
		{
			SetupEnvFile setupEnv = dockerConfiguration.getSetupEnvFile();
			if (setupEnv.getAdminPassword()!=null && setupEnv.getAdminPassword().length()>0)
				setupEnv.setAdminPassword(password);
			// BCrypt salts each hash, so the same password gives a different stored hash on every
			// call.
			String ape = new BCryptPasswordEncoder().encode(password);
			setupEnv.setAdminPasswordEncrypted( ape );

			if (setupEnv.getAdminPassword()!=null && setupEnv.getAdminPassword().length()>0)
				setupUserDetailsService.setSetupAdminPassword(setupEnv.getAdminPassword());
			setupUserDetailsService.setSetupAdminPasswordEncrypted(setupEnv.getAdminPasswordEncrypted());
			setupEnv.writeFile();

		}
	}


	/**
	 * Creates every setup directory that is not already a directory and returns an error text,
	 * which is empty when all went well. A plain file with the same name is deleted first so
	 * mkdirs can create the directory.
	 */
	public String createPath() {
		String ret = "";
		try {
			Vector<String> paths = getSetupPaths();
			for (String p : paths)
				if (p != null) {
					File f = new File(p);
					if (!f.isDirectory()) {
						if (f.isFile()) f.delete();
						f.mkdirs();
						if (!f.isDirectory())
							ret += "cannot create " + f.getAbsolutePath() + " ! ";
						// On Linux each new directory is given to the letto user with mode 755,
						// with a 15 s timeout. The finished command thread is then removed so it
						// does not stay in cmdService's list.
						if (analyzeService.isLinux()) {
							CmdThread cmdThread = cmdService.cmdScriptForeground(15000, "chown letto -R " + p, "chmod 755 -R " + p);
							cmdService.removeThread(cmdThread);
						}
					}
				}
		} catch (Exception ex) {
			ret+= "cannot create LeTTo-Docker-directories ! ";
		}
		return ret;
	}

	/**
	 * Short helper for SQL quoting, delegated to DatabaseService.
	 */
	private String q(String data) {
		return databaseService.quoteSql(data);
	}

	/**
	 * Writes the configuration and reads it back, so the in-memory env objects match the files on
	 * disk.
	 */
	public void saveAndReloadConfiguration() {
		dockerConfiguration.saveConfiguration();
		dockerConfiguration.loadConfiguration();
	}

	/**
	 * Converts every school entry of the letto env into a ServiceSchuleDto, in env order.
	 */
	public List<ServiceSchuleDto> getSchulen() {
		Vector<SchuleEnv> schulen = dockerConfiguration.getLettoEnvFile().getSchulen();
		List<ServiceSchuleDto> schuleList = new ArrayList<>();
		for (SchuleEnv s : schulen)
			schuleList.add(s.toServiceSchuleDto());
		return schuleList;
	}

	/**
	 * Joins the school short names with single spaces, e.g. "abc xyz"; reloadEditCaches passes
	 * this string on.
	 */
	public String getSchulenString() {
		String ret="";
		Vector<SchuleEnv> schulen = dockerConfiguration.getLettoEnvFile().getSchulen();
		for (SchuleEnv s : schulen) {
			if (ret.length()>0) ret+=" ";
			ret+=s.school;
		}
		return ret;
	}

	public Vector<SchuleEnv> getSchulenEnv() {
		return dockerConfiguration.getLettoEnvFile().getSchulen();
	}

	/**
	 * Returns the first school whose envID matches, or null.
	 */
	public SchuleEnv getSchuleEnv(int envID) {
		Vector<SchuleEnv> schulen = getSchulenEnv();
		for (SchuleEnv schule : schulen) {
			if (schule.envID == envID) return schule;
		}
		return null;
	}

	/**
	 * Returns the first school whose short name matches exactly (case-sensitive), or null.
	 */
	public SchuleEnv getSchuleEnv(String school) {
		Vector<SchuleEnv> schulen = getSchulenEnv();
		for (SchuleEnv schule : schulen) {
			if (schule.school.equals(school)) return schule;
		}
		return null;
	}


	/**
	 * Looks up by shortname among freshly converted DTOs, so every call converts the whole school
	 * list again.
	 */
	public ServiceSchuleDto getSchule(String school) {
		for (ServiceSchuleDto s : getSchulen()) {
			if (s.getShortname().equals(school)) return s;
		}
		return null;
	}


	// Zustandsabfragen *************************************************************************************************

	public boolean isDockerRunning() {
		// "Docker running" here means that this setup service itself runs inside a container, as
		// set in MicroServiceConfiguration.
		return microServiceConfiguration.isSetupDocker();
	}

	public boolean existsSetupEnv() {
		return microServiceConfiguration.getSetupEnvFile().exists();
	}

	public boolean existsLettoEnv() {
		return microServiceConfiguration.getLettoEnvFile().exists();
	}

	public boolean existsMysqlEnv() {
		return microServiceConfiguration.getMysqlEnvFile().exists();
	}

	/**
	 * No initialization is needed once both env files exist. Otherwise it is needed when running
	 * in a container, or when the host configuration asks for a Docker-based LeTTo.
	 */
	public boolean needDockerInit() {
		if (existsSetupEnv() && existsLettoEnv()) {
			return false;
		}
		if (isDockerRunning()) return true;
		if (setupConfiguration.getConf().getSetupLettoDocker()) return true;
		return false;
	}

	/**
	 * Inside a container the host OS cannot be detected directly, so the HostBS entry of the setup
	 * env is checked by prefix: "Debian" becomes "debian", which starts with "deb" and counts as
	 * Linux.
	 */
	public boolean isHostLinux() {
		if (microServiceConfiguration.isSetupDocker()) {
			// Throws if HostBS is null; on the host the detection comes from AnalyzeService
			// instead.
			String bs = dockerConfiguration.getSetupEnvFile().getHostBS().toLowerCase().trim();
			if (bs.startsWith("linux") || bs.startsWith("ubuntu") || bs.startsWith("deb"))
				return true;
			return false;
		} else
			return analyzeService.isLinux();
	}

	public boolean isHostWindows() {
		if (microServiceConfiguration.isSetupDocker()) {
			String bs = dockerConfiguration.getSetupEnvFile().getHostBS().toLowerCase().trim();
			if (bs.startsWith("windows") || bs.startsWith("win"))
				return true;
			return false;
		} else
			return analyzeService.isWindows();
	}



	/**
	 * Inside the container the Docker base is always mounted at /opt/letto/docker; on the host it
	 * comes from the setup configuration.
	 */
	public String getDockerPath() {
		if (isDockerRunning())
			return "/opt/letto/docker";
		return setupConfiguration.getConf().getDockerpath();
	}

	/**
	 * Joins the LeTTo path and "setup" with the separator configured in the setup env, so host
	 * paths keep their native form.
	 */
	public String getLocalSetupPath() {
		return dockerConfiguration.getSetupEnvFile().getLettoPath()+dockerConfiguration.getSetupEnvFile().getPathSeperator()+"setup";
	}

	public String getLocalLettoPath() {
		return dockerConfiguration.getSetupEnvFile().getLettoPath();
	}
	/**
	 * Same path with backslashes turned into forward slashes, the form used in Docker volume and
	 * compose paths.
	 */
	public String getLocalLettoPathDocker() {
		return dockerConfiguration.getSetupEnvFile().getLettoPath().replaceAll("\\\\","/");
	}



	/**
	 * Null and empty entries are skipped; any other path that does not exist makes the result
	 * false.
	 */
	public boolean existsAllPaths() {
		Vector<String> paths = getSetupPaths();
		for (String path : paths)
			if (path!=null && path.length()>0) {
				if (!new File(path).exists()) return false;
		}
		return true;
	}

	/**
	 * Only creates what is missing and always returns true; a failure to create a directory is
	 * only printed.
	 */
	public boolean createAllPaths() {
		Vector<String> paths = getSetupPaths();
		for (String path : paths) {
			File file = new File(path);
			try {
				if (path!=null && path.length()>0) {
					if (!file.exists())
						file.mkdirs();
				}
			} catch ( Exception ex) { System.out.println("Cannot create "+path); }
		}
		return true;
	}


	/**
	 * Lists every directory the installation needs, parents before children. Inside the container
	 * these are fixed paths under /opt/letto; on the host they come from the env files, so a
	 * volume can point anywhere.
	 */
	public Vector<String> getSetupPaths() {
		Vector<String> ret = new Vector<String>();
		boolean dr = isDockerRunning();
		SetupEnvFile setupEnvFile = dockerConfiguration.getSetupEnvFile();
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		// The container layout mirrors the host layout, so each entry picks a fixed container path
		// or the matching letto env setting.
		ret.add( dr?"/opt/letto":setupEnvFile.getLettoPath() );
		ret.add( dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() );
		ret.add( (dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() )+"/compose");
		ret.add( (dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() )+"/compose/setup");
		ret.add( (dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() )+"/compose/letto");
		ret.add( (dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() )+"/compose/mysql");
		ret.add( dr?"/opt/letto/docker/proxy":lettoEnvFile.getProxyPath() );
		ret.add( dr?"/opt/letto/docker/public":lettoEnvFile.getVolumePublic() );
		ret.add( (dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() ) + "/storage");
		ret.add( dr?"/opt/letto/docker/storage/database":lettoEnvFile.getVolumeDatabase() );
		ret.add( (dr?"/opt/letto/docker":lettoEnvFile.getDockerBase() ) + "/storage/backup");
		ret.add( dr?"/opt/letto/docker/storage/database-backup":lettoEnvFile.getMysqlBackupPath() );
		ret.add( dr?"/opt/letto/docker/storage/database-dump":lettoEnvFile.getMysqlDumpPath() );
		ret.add( dr?"/opt/letto/docker/storage/images":lettoEnvFile.getVolumeImages() );
		ret.add( dr?"/opt/letto/docker/storage/plugins":lettoEnvFile.getVolumePlugins() );
		ret.add( dr?"/opt/letto/docker/storage/photos":lettoEnvFile.getVolumePhotos() );
		ret.add( dr?"/opt/letto/docker/storage/projekte":lettoEnvFile.getVolumeProjekte() );
		ret.add( dr?"/opt/letto/docker/storage/print":lettoEnvFile.getVolumePrint() );
		ret.add( dr?"/opt/letto/docker/storage/export":lettoEnvFile.getVolumeExport() );
		ret.add( dr?"/opt/letto/docker/storage/log":lettoEnvFile.getVolumeLog() );
		ret.add( dr?"/opt/letto/docker/storage/log/letto":lettoEnvFile.getVolumeLog()+"/letto" );
		ret.add( dr?"/opt/letto/docker/storage/log/data":lettoEnvFile.getVolumeLog()+"/data" );

		// Per-school directories come from the space-separated school list; empty tokens from
		// leading or repeated blanks are skipped. Example: " abc xyz" adds five directories for
		// abc and five for xyz.
		String[] schulen = lettoEnvFile.getLettoSchulen().split("\\s+");
		for (String schule : schulen)
			if (schule.trim().length()>0) {
				ret.add( (dr?"/opt/letto/docker/storage/photos":lettoEnvFile.getVolumePhotos())+"/"+schule );
				ret.add( (dr?"/opt/letto/docker/storage/plugins":lettoEnvFile.getVolumePlugins())+"/"+schule );
				ret.add( (dr?"/opt/letto/docker/storage/projekte":lettoEnvFile.getVolumeProjekte())+"/"+schule );
				ret.add( (dr?"/opt/letto/docker/storage/log":lettoEnvFile.getVolumeLog())+"/letto/"+schule );
				ret.add( (dr?"/opt/letto/docker/storage/log":lettoEnvFile.getVolumeLog())+"/data/"+schule );
			}

		return ret;
	}

	/**
	 * HTML status text: green OK only when every listed setup path exists.
	 */
	public String dockerPathOk() {
		if (existsAllPaths())
			return "<span style=\"color:green;\">OK</span>";
		return "<span style=\"color:red;\">FAIL</span>";
	}

	public boolean existsSetupYml() {
		return microServiceConfiguration.getSetupYmlFile().exists();
	}
	public boolean existsLettoYml() {
		return microServiceConfiguration.getLettoYmlFile().exists();
	}
	public boolean existsMysqlYml() {
		return microServiceConfiguration.getMysqlYmlFile().exists();
	}

	/**
	 * The compose file locations are fixed inside the container and come from
	 * MicroServiceConfiguration on the host.
	 */
	public File getSetupYmlFile() {
		if (isDockerRunning())
			return new File("/opt/letto/docker/compose/setup/docker-compose.yml");
		return microServiceConfiguration.getSetupYmlFile();
	}
	public File getLettoYmlFile() {
		if (isDockerRunning())
			return new File("/opt/letto/docker/compose/letto/docker-compose.yml");
		return microServiceConfiguration.getLettoYmlFile();
	}
	public File getMysqlYmlFile() {
		if (isDockerRunning())
			return new File("/opt/letto/docker/compose/mysql/docker-compose.yml");
		return microServiceConfiguration.getMysqlYmlFile();
	}

	/**
	 * Reads yml/services.txt through loadYmlFile, so the list may come from the configured source,
	 * the download server or the bundled resources.
	 */
	public void calcAvailableServices() {
		Pattern pattern = Pattern.compile("^docker-service-(.*)\\.yml$");

		List<String> servicelist = new ArrayList<>();
		// Carriage returns and line feeds are stripped because the list may come from a
		// Windows-formatted file or an HTTP download.
		for (String filepath : loadYmlFile("yml/services.txt")) {
			filepath = filepath.replaceAll("\r","").replaceAll("\n","").trim();
			Matcher m;
			// A line such as "docker-service-math.yml" yields "math" directly. Any other line that
			// is not a comment is a bare service name and is kept only if its template
			// yml/docker-service-<name>.yml can be loaded.
			if ((m=pattern.matcher(filepath)).find())
				servicelist.add(m.group(1));
			else if (!filepath.startsWith("#"))
				if (filepath!=null && filepath.trim().length()>0) {
					// Each bare name can cost one more download attempt, so a long list makes this
					// method slow.
					if (loadYmlFile("yml/docker-service-"+filepath+".yml")!=null)
						servicelist.add(filepath);
				}
		}

		availableServices = servicelist;
	}
	/**
	 * A service counts as installed when its docker-service-<name>.yml exists in the service
	 * directory. Each installed file is then parsed with letto env substitution.
	 */
	public void calcInstalledServices() {
		List<String> services = new ArrayList<>();
		for (String service : getAvailableServices()) {
			// Iterates availableServices, so calcAvailableServices must run first or the installed
			// list stays empty.
			File file = microServiceConfiguration.getServiceYmlFile("docker-service-"+service+".yml");
			if (file.exists()) services.add(service);
		}
		installedServices = services;

		HashMap<String,DockerComposeDto> serviceYmls = new HashMap<>();
		for (String service : installedServices) {
			try {
				DockerComposeDto dockerComposeDto = calcDockerComposeDto(microServiceConfiguration.getServiceYmlFile("docker-service-"+service+".yml"),dockerConfiguration.getLettoEnvFile());
				serviceYmls.put(service,dockerComposeDto);
			} catch (Exception ex) { ex.printStackTrace(); }
		}

		// The new map replaces the old one in a single assignment, so readers see either the old
		// or the new complete map.
		installedServicesYmls = serviceYmls;
	}

	/**
	 * Applies template markers to a compose template. "#-Debug" marker lines are dropped (the
	 * following line too in debug mode). "#+Debug" starts a block of commented lines that are
	 * uncommented in debug mode and skipped otherwise. A :daily image tag may be rewritten. \r
	 * characters are removed from every line.
	 */
	private Vector<String> preprocessYml(Vector<String> data) {
		// Both modes are fixed to false, so templates keep their :daily tags and debug blocks are
		// left out.
		boolean debug = false;
		boolean stable=false;
		Vector<String> result=new Vector<>();
		boolean remove=false;
		boolean debugline=false;
		for (String s : data) {
			s = s.replaceAll("\\r","");
			// Consumes the single line that a "#-Debug" marker marked for removal in debug mode.
			if (remove) { remove=false; continue; }
			if (s.trim().startsWith("#-Debug")) {
				if (debug) remove=true;
				continue;
			}
			// The marker line itself is never written out; only the commented lines after it are
			// affected.
			if (s.trim().startsWith("#+Debug")) {
				debugline=true;
				continue;
			}
			Matcher m;
			// Matches lines such as "  image: letto/x:daily". With debug the tag becomes latest,
			// with stable it becomes stable; with both off the line stays unchanged.
			if ((m=Pattern.compile("^(\\s+image:.*:)daily\\s*$").matcher(s)).find()) {
				if (debug) s = m.group(1)+"latest";
				else if (stable) s = m.group(1)+"stable";
			}
			// Inside a debug block, the first "#" of each commented line is removed. The first
			// line that is not a comment ends the block and is written as usual.
			if (debugline) {
				if (s.trim().startsWith("#")) s=s.replaceFirst("#","");
				else debugline=false;
			}
			// Trace with debug=false: "#+Debug" opens the block, "#  ports:" becomes "  ports:"
			// but is skipped, and "  image: a:daily" ends the block and is kept.
			if (debugline && !debug) continue;
			result.add(s);
		}
		return result;
	}

	/**
	 * Keeps the image tags of an existing compose file when it is replaced by a new template. Old
	 * image lines are matched to new ones by position, falling back to the image name, and a
	 * non-empty old tag overwrites the new one in data. Read or parse errors leave data with the
	 * replacements made so far.
	 */
	public void replaceYmlWithOldTag(Vector<String> data, File file) {
		try {

			// Each entry holds the leading "image:" part, the image name and the tag ("" for an
			// untagged image), in file order.
			Vector<String[]> images = new Vector<>();
			Vector<String> olddata = Cmd.readfile(file);
			for (String line : olddata) {
				Matcher m;
				// The greedy name group ends at the last colon, so "host:5000/img:abc" splits into
				// the name "host:5000/img" and the tag "abc".
				if ((m=Pattern.compile("^([\\s\\t]*image:[\\s\\t]*)([^\\s]+):([^\\s:]+)[\\s\\t]*$").matcher(line)).find()) {
					String[] image = new String[3];
					image[0]=m.group(1);
					image[1]=m.group(2);
					image[2]=m.group(3);
					images.add(image);
				}
				else if ((m=Pattern.compile("^([\\s\\t]*image:[\\s\\t]*)([^\\s]+)[\\s\\t]*$").matcher(line)).find()) {
					String[] image = new String[3];
					image[0]=m.group(1);
					image[1]=m.group(2);
					image[2]="";
					images.add(image);
				}
			}
			// index counts image lines in the new data, so the n-th image of the new file is first
			// compared with the n-th image of the old file.
			int index=0;
			for (int ln=0; ln<data.size(); ln++) {
				String line = data.get(ln);
				boolean update = false;
				Matcher m;
				if ((m=Pattern.compile("^([\\s\\t]*image:[\\s\\t]*)([^\\s]+):([^\\s:]+)[\\s\\t]*$").matcher(line)).find()) {
					String image = m.group(1);
					String container = m.group(2);
					String tag       = m.group(3);
					// When positions do not line up, or the names differ, the first old image with
					// the same name supplies the tag; an image not found in the old file keeps the
					// template tag.
					if (images.size()<=index || !images.get(index)[1].equals(container)) {
						for (int i=0; i<images.size(); i++) {
							if (images.get(i)[1].equals(container)) {
								tag = images.get(i)[2];
								if (tag.length()>0) {
									update = true;
									line = image+container+":"+tag;
								}
								break;
							}
						}
					} else {
						// Same name at the same position: the old tag is taken, e.g. new "image:
						// letto/setup:daily" with old tag "stable" becomes "image:
						// letto/setup:stable". Trailing blanks of the line are not kept.
						tag = images.get(index)[2];
						if (tag.length()>0)	{
							update=true;
							line = image+container+":"+tag;
						}
					}
					index++;
				}
				else if ((m=Pattern.compile("^([\\s\\t]*image:[\\s\\t]*)([^\\s]+)[\\s\\t]*$").matcher(line)).find()) {
					// Untagged image lines still advance index so the positions of later images
					// stay aligned with the old file.
					index++;
				}
				if (update)
					data.set(ln,line);
			}
		} catch (Exception e) { }
	}
	/**
	 * Loads a template text file, trying sources in order until one gives non-empty content: the
	 * YML_SOURCE choice, then the download server, then the bundled resource. Returns null only if
	 * the resource is missing too.
	 */
	public Vector<String> loadYmlFile(String filename) {
		String ymlsource = "";
		// YML_SOURCE "setup" or "config" (any letter case) means the same as "local".
		if (System.getenv("YML_SOURCE")!=null && System.getenv("YML_SOURCE").trim().length()>0) {
			ymlsource = System.getenv("YML_SOURCE").trim();
			if (ymlsource.toLowerCase().equals("setup")) ymlsource="local";
			if (ymlsource.toLowerCase().equals("config")) ymlsource="local";
		}
		// Vorgeschriebenen Ort für File laden
		switch (ymlsource) {
			// "local" prefers the bundled resource, falling back to the download server if the
			// resource is empty or missing.
			case "local":
				Vector<String> data = resourcenService.loadTextFileFromResource(filename);
				if (data!=null && data.size()>0)
					return data;
				break;
			// "letto" and an unset variable go straight to the download server.
			case "letto":
				break;
			case "":
				break;
			default: try {
				String uri = ymlsource;
				if (!uri.startsWith("https://") && !uri.startsWith("http://")) {
					uri = "https://"+uri;
					uri = uri.replaceAll("//+","//");
				}
				if (!uri.endsWith("/")) uri+="/";
				uri = uri + filename;
				data = WebGet.readURL(uri);
				if (data!=null && data.size()>0)
					return data;
			} catch (Exception e) { }
		}

		// File aus dem Internet laden
		try {
			// Vendor download server over HTTPS, used whenever the chosen source produced nothing.
			String uri = "https://build.vendor.example/download/install/"+ filename;
			Vector<String> data = WebGet.readURL(uri);
			if (data!=null && data.size()>0)
				return data;
		} catch (Exception e) { }

		// File aus resource laden
		Vector<String> data = resourcenService.loadTextFileFromResource(filename);
		// Last fallback: the template bundled with the service, so installation also works
		// offline.
		return data;
	}

	public String createAllYml() {
		return createAllYml(null);
	}
	/**
	 * Rewrites the mysql, setup and letto compose files, every school file and every installed
	 * service file, collecting their messages. The thread, when given, receives progress output;
	 * null runs silently.
	 */
	public String createAllYml(CmdThread thread) {
		String msg = "";
		msg += createMysqlYml(thread);
		msg += createSetupYml(thread);
		msg += createLettoYml(thread);
		for (SchuleEnv schule : getSchulenEnv())
			msg += createSchoolYml(thread,schule);
		// Service files go through UpdateService, which knows each service's template; installed
		// services unknown to it are skipped.
		for (String serviceName : getInstalledServices()) {
			if (thread!=null) thread.htmlOut("Service: "+serviceName);
			UpdateServiceDto service = updateService.getService(serviceName);
			if (service!=null)
				msg += updateService.updateYml(thread,service);
		}
		// The "all updated" text is used only when no step returned a message.
		if (msg.trim().length()==0) {
			msg="OK: all yml-Files updated!";
			if (thread!=null) thread.htmlOut("All yml-Files updated!");
		}
		return msg;
	}

	/**
	 * UpdateService descriptions for the installed services, skipping names it does not know.
	 */
	public List<UpdateServiceDto> getUpdateServiceDtoList() {
		List<UpdateServiceDto> updateServiceDtos = new ArrayList<>();
		for (String serviceName : getInstalledServices()) {
			UpdateServiceDto service = updateService.getService(serviceName);
			if (service!=null)
				updateServiceDtos.add(service);
		}
		return updateServiceDtos;
	}

	/**
	 * File names of the installed services' compose files, taken from their update descriptions.
	 */
	public List<String> getServiceYmlFileNames() {
		List<String> list = new ArrayList<>();
		for (UpdateServiceDto dto : getUpdateServiceDtoList())
			list.add(dto.getYmlFilename());
		return list;
	}


	public String createSetupYml() {
		return createSetupYml(null);
	}

	/**
	 * Template steps in this order: load yml/docker-compose-setup.yml, apply the markers, copy
	 * image tags from the file about to be replaced, then write. Tags must be read before writing
	 * because writing overwrites the old file.
	 */
	public String createSetupYml(CmdThread thread) {
		String msg ="";
		File file;
		// Inside the container the fixed compose location is used; on the host the location
		// configured in MicroServiceConfiguration.
		if (isDockerRunning()) file = new File("/opt/letto/docker/compose/setup/docker-compose.yml"); else file = microServiceConfiguration.getSetupYmlFile();
		Vector<String> data = loadYmlFile("yml/docker-compose-setup.yml");
		if (data!=null) {
			data = preprocessYml(data);
			// The old file is read here, before writelnfile overwrites it on the next line.
			replaceYmlWithOldTag(data,file);
			Cmd.writelnfile(data,file);
			msg = "YML-File created: "+file.getAbsolutePath();
			if (thread!=null) thread.htmlOut(msg);
		} else {
			msg = "cannot load resource file from yml/docker-compose-setup.yml";
			if (thread!=null) thread.htmlErr(msg);
		}
		return msg;
	}

	public String createMysqlYml() {
		return createMysqlYml(null);
	}

	/**
	 * Same load, preprocess, keep-tags and write steps for the mysql compose file.
	 */
	public String createMysqlYml(CmdThread thread) {
		String msg ="";
		File file;
		if (isDockerRunning()) file = new File("/opt/letto/docker/compose/mysql/docker-compose.yml"); else file = microServiceConfiguration.getMysqlYmlFile();
		Vector<String> data = loadYmlFile("yml/docker-compose-mysql.yml");
		if (data!=null) {
			data = preprocessYml(data);
			replaceYmlWithOldTag(data,file);
			Cmd.writelnfile(data,file);
			msg = "YML-File created: "+file.getAbsolutePath();
			if (thread!=null) thread.htmlOut(msg);
		} else {
			msg = "cannot load resource file from yml/docker-compose-mysql.yml";
			if (thread!=null) thread.htmlErr(msg);
		}
		return msg;
	}

	public String createLettoYml() {
		return createLettoYml(null);
	}

	/**
	 * Same load, preprocess, keep-tags and write steps for the main letto compose file.
	 */
	public String createLettoYml(CmdThread thread) {
		String msg ="";
		File file;
		if (isDockerRunning()) file = new File("/opt/letto/docker/compose/letto/docker-compose.yml"); else file = microServiceConfiguration.getLettoYmlFile();
		Vector<String> data = loadYmlFile("yml/docker-compose-letto.yml");
		if (data!=null) {
			data = preprocessYml(data);
			replaceYmlWithOldTag(data,file);
			Cmd.writelnfile(data,file);
			msg = "YML-File created: "+file.getAbsolutePath();
			if (thread!=null) thread.htmlOut(msg);
		} else {
			msg = "cannot load resource file from yml/docker-compose-letto.yml";
			if (thread!=null) thread.htmlErr(msg);
		}
		return msg;
	}


	public String createSchoolYml(SchuleEnv schule) { return createSchoolYml(null,schule); }
	/**
	 * Creates docker-compose-<school>.yml from the school template, renumbering every "1"
	 * placeholder to the school's envID. Tags are copied from the existing file as for the other
	 * compose files.
	 */
	public String createSchoolYml(CmdThread thread, SchuleEnv schule) {
		if (schule==null)
			return "schuleEnv ist null. Cannot update yml-File!!";
		String school = schule.school;
		String msg ="";
		File file;
		if (isDockerRunning()) file = new File("/opt/letto/docker/compose/letto/docker-compose-"+school+".yml"); else file = microServiceConfiguration.getSchoolYmlFile(school);
		Vector<String> data = loadYmlFile("yml/docker-compose-school.yml");
		if (data!=null) {
			data = preprocessYml(data);
			Vector<String> newdata = new Vector<String>();
			// The envID is both the service suffix and the port offset, so two schools with the
			// same envID produce colliding services and ports.
			for (String s : data) {
				newdata.add(schoolYmlLine(s, schule));
			}
			data = newdata;
			replaceYmlWithOldTag(data,file);
			Cmd.writelnfile(data,file);
			msg = "YML-File created: "+file.getAbsolutePath();
			if (thread!=null) thread.htmlOut(msg);
		} else {
			msg = "cannot load resource file from yml/docker-compose-school.yml";
			if (thread!=null) thread.htmlErr(msg);
		}
		return msg;
	}


	public String createYml(String ymlFileName) {
		return createYml(null,ymlFileName);
	}

	/**
	 * Generic variant for any compose file name: the template yml/<name> goes to the letto compose
	 * directory (container) or to the service yml location (host).
	 */
	public String createYml(CmdThread thread,String ymlFileName) {
		String msg ="";
		File file;
		if (isDockerRunning()) file = new File("/opt/letto/docker/compose/letto/"+ymlFileName); else file = microServiceConfiguration.getServiceYmlFile(ymlFileName);
		Vector<String> data = loadYmlFile("yml/"+ymlFileName);
		if (data!=null) {
			data = preprocessYml(data);
			replaceYmlWithOldTag(data,file);
			Cmd.writelnfile(data,file);
			msg = "YML-File created: "+file.getAbsolutePath();
			if (thread!=null) thread.htmlOut(msg);
		} else {
			msg = "cannot load resource file from yml/"+ymlFileName;
			if (thread!=null) thread.htmlErr(msg);
		}
		return msg;
	}

	public String createMongoYml(CmdThread thread) {
		return createYmlFile(thread, "yml/docker-compose-mongo.yml", microServiceConfiguration.getMongoYmlFile(), null);
	}

	public String createRedisYml(CmdThread thread) {
		return createYmlFile(thread, "yml/docker-compose-redis.yml", microServiceConfiguration.getRedisYmlFile(), null);
	}

	public String createProxyYml(CmdThread thread) {
		return createYmlFile(thread, "yml/docker-compose-proxy.yml", microServiceConfiguration.getProxyYmlFile(), null);
	}

	/**
	 * docker-data-<school>.yml from yml/docker-data-school.yml, renumbered like the school
	 * template (LETTO_1 becomes LETTO_<envID>, service data1 becomes data<envID>).
	 */
	public String createSchoolDataYml(CmdThread thread, SchuleEnv schule) {
		if (schule==null)
			return "schuleEnv ist null. Cannot update yml-File!!";
		return createYmlFile(thread, "yml/docker-data-school.yml", microServiceConfiguration.getSchoolDataYmlFile(schule.school), s -> schoolYmlLine(s, schule));
	}

	/**
	 * docker-lettoserver-<school>.yml from yml/docker-lettoserver-school.yml, renumbered like the
	 * school template.
	 */
	public String createSchoolLettoserverYml(CmdThread thread, SchuleEnv schule) {
		if (schule==null)
			return "schuleEnv ist null. Cannot update yml-File!!";
		return createYmlFile(thread, "yml/docker-lettoserver-school.yml", microServiceConfiguration.getSchoolLettoserverYmlFile(schule.school), s -> schoolYmlLine(s, schule));
	}

	/**
	 * docker-questionextern-<name>.yml from yml/docker-questionextern.yml, where every
	 * "questionextern1" becomes the service's name.
	 */
	public String createQuestionExternYml(CmdThread thread, QuestionExternEnv qe) {
		if (qe==null)
			return "questionExternEnv ist null. Cannot update yml-File!!";
		return createYmlFile(thread, "yml/docker-questionextern.yml", microServiceConfiguration.getQuestionExternYmlFile(qe.name), s -> s.replace("questionextern1", qe.name.toLowerCase()));
	}

	/**
	 * A line of a school template renumbered to the school's envID.
	 */
	private String schoolYmlLine(String s, SchuleEnv schule) {
		int nr = schule.envID;
		Matcher m;
		// The "# School 1" header is replaced as a whole line, e.g. with envID 3, school
		// abc and name X it becomes "# School 3 - abc : X".
		if ((m=Pattern.compile("^(\\s*#\\s*School\\s*)1\\s*").matcher(s)).find()) {
			s = m.group(1)+nr+" - "+schule.school+" : "+schule.schulname;
		} else if ((m=Pattern.compile("^(\\s*data)1:\\s*").matcher(s)).find()) {
			s = m.group(1)+nr+":";
		} else if ((m=Pattern.compile("^(\\s*letto)1:\\s*").matcher(s)).find()) {
			s = m.group(1)+nr+":";
		} else {
			// Example with envID 3: "LETTO_1" becomes "LETTO_3", ":-4100}:5080" becomes
			// ":-4103}:5080" and ":-4200}:5300" becomes ":-4203}:5300". Each school
			// therefore gets its own host port defaults.
			s = s.replaceAll("LETTO_1","LETTO_"+nr)
					.replaceAll("\\:\\-4100\\}:5080",":-"+(4100+nr)+"}:5080")
					.replaceAll("\\:\\-4200\\}:5300",":-"+(4200+nr)+"}:5300");
		}
		return s;
	}

	/**
	 * Load, preprocess, keep-tags and write steps of the other create methods, for the template
	 * resource and the target file; line, when given, rewrites every line of the template.
	 */
	private String createYmlFile(CmdThread thread, String resource, File file, UnaryOperator<String> line) {
		String msg;
		Vector<String> data = loadYmlFile(resource);
		if (data!=null) {
			data = preprocessYml(data);
			if (line!=null) data.replaceAll(line);
			replaceYmlWithOldTag(data,file);
			Cmd.writelnfile(data,file);
			msg = "YML-File created: "+file.getAbsolutePath();
			if (thread!=null) thread.htmlOut(msg);
		} else {
			msg = "cannot load resource file from "+resource;
			if (thread!=null) thread.htmlErr(msg);
		}
		return msg;
	}



	/**
	 * Writes an nginx location block that forwards /letto<school>/ to the school's LeTTo server
	 * container on port 8080 in the nw-letto network.
	 */
	public void createSchoolProxyFile( SchuleEnv schule ) {
		String school = schule.school;
		File file;
		if (isDockerRunning()) file = new File("/opt/letto/docker/proxy/letto"+school+".conf");
		else file = new File(getProxyPath()+"/letto"+school+".conf");
		Vector<String> data = new Vector<>();
		// nginx variable names cannot contain '-', so a school "htl-x" gives the variable
		// $lettohtl_xpath, while the host name keeps the original "letto-server-htl-x".
		String v = school.replaceAll("-","_");
		data.add("# Konfiguration einer lokalen Installation von LeTTo welche auf http-Port 8080 des Host unter Linux läuft");
		data.add("location /letto"+school+"/ {");
		data.add("        resolver 127.0.0.11 valid=5s ipv6=off;");
		data.add("        set $letto" + v + "path     letto-server-" + school + ".nw-letto:8080;");
		data.add("        proxy_set_header  Host $host;");
		data.add("        proxy_set_header  X-Real-IP $remote_addr;");
		data.add("        proxy_set_header  X-Forwarded-For $proxy_add_x_forwarded_for;");
		data.add("        proxy_set_header  X-Forwarded-Proto $scheme;");
		// Using a variable in proxy_pass makes nginx resolve the host at request time, so the
		// proxy also starts while the school container is down.
		data.add("        proxy_pass  http://$letto"+v+"path;");
		data.add("        proxy_read_timeout 90;");
		data.add("}");
		Cmd.writelnfile(data,file);
	}

	/**
	 * Deletes the file if it exists; any error is ignored.
	 */
	public void rmFile(String filename) {
		try {
			File f = new File(filename);
			if (f.exists()) f.delete();
		} catch( Exception e ){}
	}

	/**
	 * Refreshes the standard proxy snippets from the bundled resources and returns the joined copy
	 * messages.
	 */
	public String createAllProxyFiles() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		String msg = "";
		String tp;
		if (isDockerRunning()) tp="/opt/letto/docker/proxy"; else tp=lettoEnvFile.getProxyPath();
		// Both setup variants are removed first, so only the one matching the host OS remains:
		// setup.conf on Linux, setup-win-mac.conf otherwise.
		rmFile(tp+"/setup.conf");
		rmFile(tp+"/setup-win-mac.conf");
		if (isHostLinux())
			msg += resourcenService.copyTextFileFromResource("proxy/setup.conf",tp+"/setup.conf");
		else
			msg += resourcenService.copyTextFileFromResource("proxy/setup-win-mac.conf",tp+"/setup-win-mac.conf");
		msg += resourcenService.copyTextFileFromResource("proxy/config.conf",tp+"/config.conf");
		msg += resourcenService.copyTextFileFromResource("proxy/phpmyadmin.conf",tp+"/phpmyadmin.conf");
		msg += resourcenService.copyTextFileFromResource("proxy/lti.conf",tp+"/lti.conf");
		msg += resourcenService.copyTextFileFromResource("proxy/login.conf",tp+"/login.conf");
		msg += resourcenService.copyTextFileFromResource("proxy/edit.conf",tp+"/edit.conf");
		return msg;
	}

	/**
	 * Lists the .conf files of the proxy templates directory. On the first call of this bean's
	 * lifetime the template resources are copied there first, overwriting files with the same
	 * names.
	 */
	private List<FileInfoDto> calcProxyConfTemplateFiles() {
		String tp;
		if (isDockerRunning()) tp="/opt/letto/docker/proxy"; else tp=dockerConfiguration.getLettoEnvFile().getProxyPath();
		tp += "/templates";
		if (!proxyTemplateFilesCreated) {
			for (String name : resourcenService.getProxyFileResources())
				resourcenService.copyTextFileFromResource("proxy/" + name, tp + "/" + name);
			proxyTemplateFilesCreated=true;
		}

		List<FileInfoDto> files = new ArrayList<>();
		File folder = new File(tp);
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles!=null) {
			for (File file : listOfFiles) {
				if (file.isFile() && file.getName().endsWith(".conf")) {
					files.add(new FileInfoDto(file));
				}
			}
		}
		return files;
	}


	// restkey ***********************************************************************************************************


	public boolean isRestKeyOk() {
		// True only when the setup env restkey is non-empty and the letto env holds the same value
		// after trimming.
		String rk = dockerConfiguration.getSetupEnvFile().getLettoRestkey().trim();
		if (rk.length()>0) {
			return dockerConfiguration.getLettoEnvFile().getLettoRestkey().trim().equals(rk);
		}
		return false;
	}

	/**
	 * Also true when one side is empty and the other is not; two empty keys count as consistent.
	 */
	public boolean isRestKeyInkonsistent() {
		String rks = dockerConfiguration.getSetupEnvFile().getLettoRestkey().trim();
		String rkl = dockerConfiguration.getLettoEnvFile().getLettoRestkey().trim();
		return !(rks.equals(rkl));
	}

	/**
	 * The setup env value wins unless it is empty and the letto env has one. Example: setup "" and
	 * letto "abc" store "abc" in both; setup "k1" and letto "k2" store "k1".
	 */
	public String setRestkeyKonsistent() {
		String rks = dockerConfiguration.getSetupEnvFile().getLettoRestkey().trim();
		String rkl = dockerConfiguration.getLettoEnvFile().getLettoRestkey().trim();
		String rk = rks;
		if (rks.length()==0 && rkl.length()>0) {
			rk=rkl;
		}
		setRestKey(rk);
		return "setted restkey consistent";
	}


	public String getRestKey() {
		return dockerConfiguration.getSetupEnvFile().getLettoRestkey().trim();
	}

	public boolean getAdminLogfileWithDocker() {
		return dockerConfiguration.getSetupEnvFile().getAdminLogfileWithDocker();
	}

	/**
	 * Trims and stores the key in both env files, saves them and updates the running
	 * configuration. A null argument throws before anything is changed.
	 */
	public String setRestKey(String restkey) {
		restkey = restkey.trim();
		dockerConfiguration.getSetupEnvFile().setLettoRestkey(restkey);
		dockerConfiguration.getLettoEnvFile().setLettoRestkey(restkey);
		dockerConfiguration.saveConfiguration();
		microServiceConfiguration.setRestkey(restkey);
		return restkey;
	}


	// Backups

	public String getDatabaseDumpFilePath(int id) {
		// An unknown id makes getSchuleEnv return null; the exception that follows is caught and
		// gives "".
		try {
			String school = getSchuleEnv(id).school;
			if (isDockerRunning()) {
				// Prefers the plain dump over the gzipped one; "" means no dump was found.
				if (new File("/opt/letto/docker/storage/database-dump/letto_" + school + ".sql").exists())
					return "/opt/letto/docker/storage/database-dump/letto_" + school + ".sql";
				if (new File("/opt/letto/docker/storage/database-dump/letto_" + school + ".sql.gz").exists())
					return "/opt/letto/docker/storage/database-dump/letto_" + school + ".sql.gz";
				return "";
			}
			else {
				if (new File(microServiceConfiguration.getLettoSetupHostDocker()+"/storage/database-dump/letto_" + school + ".sql").exists())
					return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/database-dump/letto_" + school + ".sql";
				if (new File(microServiceConfiguration.getLettoSetupHostDocker()+"/storage/database-dump/letto_" + school + ".sql.gz").exists())
					return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/database-dump/letto_" + school + ".sql.gz";
				// On the host, school id 1 can also fall back to a dump in /sicherung.
				if (id==1 && new File("/sicherung/letto.sql").exists())
					return "/sicherung/letto.sql";
				if (id==1 && new File("/sicherung/letto.sql.gz").exists())
					return "/sicherung/letto.sql.gz";
				return "";
			}
		}
		catch (Exception e) { return ""; }
	}

	/**
	 * Dump directory: fixed inside the container, below the host LeTTo Docker path otherwise; the
	 * other storage paths below follow the same rule.
	 */
	public String getDatabaseDumpDirectoryPath() {
		if (isDockerRunning())
			return "/opt/letto/docker/storage/database-dump";
		else
			return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/database-dump";
	}

	public String getBackupDirectoryPath() {
		if (isDockerRunning())
			return "/opt/letto/docker/storage/backup";
		else
			return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/backup";
	}
	public String getImagesDirectoryPath() {
		if (isDockerRunning())
			return "/opt/letto/docker/storage/images";
		else
			return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/images";
	}
	public String getLogDirectoryPath() {
		if (isDockerRunning())
			return "/opt/letto/docker/storage/log";
		else
			return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/log";
	}
	public String getPhotosDirectoryPath() {
		if (isDockerRunning())
			return "/opt/letto/docker/storage/photos";
		else
			return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/photos";
	}
	public String getProjekteDirectoryPath() {
		if (isDockerRunning())
			return "/opt/letto/docker/storage/projekte";
		else
			return microServiceConfiguration.getLettoSetupHostDocker()+"/storage/projekte";
	}

	/**
	 * True when getDatabaseDumpFilePath found any dump for this school id.
	 */
	public boolean isDatabaseDumpPresent(int id) {
		return getDatabaseDumpFilePath(id).length()>0;
	}

	public boolean isDumpRunning() {
		return databaseService.isDumpRunning();
	}

	/**
	 * Counts the school's data and server containers that are running in the cached status, so the
	 * result is 0, 1 or 2; any exception counts as 0.
	 */
	public int schoolIsRunning(String school) {
		try {
			int ret=0;
			for (DockerContainerDto containerDto : dockerStatus.getContainers()) {
				if (containerDto.getName().equals("letto-data-" + school))
					if (containerDto.running())
						ret++;
				if (containerDto.getName().equals("letto-server-" + school))
					if (containerDto.running())
						ret++;
			}
			return ret;
		}
		catch (Exception e) { return 0; }
	}


	/**
	 * Parses `docker ps --no-trunc --all` into the cached container list. Existing entries are
	 * updated in place so their stats and revision survive, new containers are appended, and
	 * containers that are gone are removed.
	 */
	private void calcDockerPS() {
		if (dockerStatus.getContainers()==null) dockerStatus.setContainers( new ArrayList<>());
		CmdThread t = cmdService.cmdScriptForeground(5000, false, "docker ps --no-trunc --all");
		// When the output holds fewer than three entries, waits 2 s and runs the command once more
		// before parsing.
		if (t.getOut().size()<3) {
			try { Thread.sleep(2000); } catch (InterruptedException e) { }
			t = cmdService.cmdScriptForeground(5000, false, "docker ps --no-trunc --all");
		}
		Vector<String> cnames = new Vector<>();
		if (t!=null && t.getOut().size()>0 && t.getOut().get(0).size()>0) {
			String head = t.getOut().get(0).get(0);
			// Column starts are taken from the header; pos[0] stays 0 because CONTAINER ID is the
			// first column, and each value runs up to the next column's start.
			int[] pos = new int[7];
			pos[1]=head.indexOf("IMAGE");
			pos[2]=head.indexOf("COMMAND");
			pos[3]=head.indexOf("CREATED");
			pos[4]=head.indexOf("STATUS");
			pos[5]=head.indexOf("PORTS");
			pos[6]=head.indexOf("NAMES");
			for (int i=1; i<t.getOut().get(0).size(); i++) {
				String line = t.getOut().get(0).get(i);
				String[] cols = new String[7];
				// Relies on docker's fixed-width layout; a line shorter than a column start
				// throws, and the exception leaves this method.
				cols[0] = line.substring(pos[0],pos[1]).trim();
				cols[1] = line.substring(pos[1],pos[2]).trim();
				cols[2] = line.substring(pos[2],pos[3]).trim();
				cols[3] = line.substring(pos[3],pos[4]).trim();
				cols[4] = line.substring(pos[4],pos[5]).trim();
				cols[5] = line.substring(pos[5],pos[6]).trim();
				cols[6] = line.substring(pos[6]).trim();

				List<DockerPortDto> ports = new ArrayList<>();
				for (String port : cols[5].split(",\\s*")) {
					try {
						Pattern p = Pattern.compile("^(.+):(\\d+)\\-\\>(\\d+)\\/(.+)$");
						Matcher m;
						DockerPortDto portDto = null;
						if ((m=p.matcher(port)).find()) {
							portDto = new DockerPortDto(
									m.group(1),
									Integer.parseInt(m.group(2)),
									Integer.parseInt(m.group(3)),
									m.group(4));
						} else {
							// Exposed-only port such as "80/tcp" gives host port 0, container port
							// 80 and an empty IP.
							p = Pattern.compile("^(\\d+)\\/(.+)$");
							if ((m=p.matcher(port)).find()) {
								portDto = new DockerPortDto(
										"",
										0,
										Integer.parseInt(m.group(1)),
										m.group(2));
							}
						}
						if (portDto!=null) {
							boolean found=false;
							for (DockerPortDto dp : ports)
								if (dp.getHostport()==portDto.getHostport() &&
									dp.getContainerport()==portDto.getContainerport()) {
									found=true;
									dp.setIp(dp.getIp()+(dp.getIp().length()>0?",":"")+portDto.getIp());
								}
							if (!found)ports.add(portDto);
						}
					} catch(Exception e) { }
				}

				DockerContainerDto containerDto = new DockerContainerDto(
						cols[0],
						cols[1],
						cols[2],
						cols[3],
						cols[4],
						ports,
						cols[6]
				);
				// Containers are matched by name, so a recreated container with a new ID updates
				// the existing entry instead of adding a second one.
				boolean found=false;
				cnames.add(containerDto.getName());
				for (int ci=0; ci<dockerStatus.getContainers().size(); ci++) {
					DockerContainerDto c = dockerStatus.getContainers().get(ci);
					if (c.getName().equals(containerDto.getName())) {
						// The name is not copied because it is the key; stats and revision are not
						// touched so they survive until refreshed.
						c.setId(containerDto.getId());
						c.setImage(containerDto.getImage());
						c.setCommand(containerDto.getCommand());
						c.setCreated(containerDto.getCreated());
						c.setStatus(containerDto.getStatus());
						c.setPorts(containerDto.getPorts());
						found=true;
					}
				}
				if (!found)
					dockerStatus.getContainers().add(containerDto);
			}
		}
		// Removes cached containers that no longer appear in the output.
		for (int ci=0; ci<dockerStatus.getContainers().size(); ci++)
		{
			boolean found=false;
			for (String name : cnames)
				if (dockerStatus.getContainers().get(ci).getName().equals(name))
					found=true;
			if (!found) {
				// Stepping the index back after remove keeps the next element, which has moved
				// into this slot, from being skipped.
				dockerStatus.getContainers().remove(ci);
				ci--;
			}
		}
	}

	/**
	 * Refreshes the container list and attaches the latest stats to each container by name. Any
	 * exception or error is swallowed and the guard is always cleared afterwards.
	 */
	public void calcDockerStatistics() {
		if (dockerStatisticsRunning)
			return;
		try {
			dockerStatisticsRunning=true;
			// Creates the status object on first use, so the container list can be filled before a
			// full calcDockerStatus has run.
			if (dockerStatus==null) dockerStatus = new DockerStatusDto();
			calcDockerPS();
			// Stats whose name matches no listed container are dropped.
			for (DockerStatsDto dockerStatsDto : dockerStatsService.getContainers()) {
				for (DockerContainerDto containerDto : dockerStatus.getContainers()) {
					if (containerDto.getName().equals(dockerStatsDto.getName()))
						containerDto.setStats(dockerStatsDto);
				}
			}
		} catch (Exception | Error e) { }
		dockerStatisticsRunning=false;
	}

	/**
	 * Sets the revision of every running container. It asks the container's REST version endpoint
	 * first and falls back to reading /revision.txt inside the container.
	 */
	public void calcContainerRevisions() {
		if (calcContainerRevisionsRunning)
			return;
		calcContainerRevisionsRunning=true;
		int i=0;
		try {
			for (i=0; i < dockerStatus.getContainers().size(); i++) {
				DockerContainerDto containerDto = dockerStatus.getContainers().get(i);
				String version = null;
				if (containerDto.running()) {
					// Containers are reached by name in the nw-letto network; the last container
					// port starting with "8" (e.g. 8080) is appended, and without such a port the
					// URL has no port.
					String uri = "http://"+containerDto.getName()+".nw-letto";
					String port = "";
					for (DockerPortDto p : containerDto.getPorts())
						if (("" + p.getContainerport()).startsWith("8"))
							port = "" + p.getContainerport();
					if (port.length() > 0) uri += ":" + port;
					// Inside Docker the container is asked directly; on the host the request goes
					// through the setup service, which can reach the Docker network.
					if (isDockerRunning()) {
						try {
							BaseRestClient baseRestClient = new BaseRestClient(uri);
							version = baseRestClient.version().trim();
						} catch (Exception e) {
						}
					}
					else {
						RestSetupService setup = lettoService.getSetupService();
						if (setup != null)
							version = setup.getContainerVersion(uri);
					}
					if (version != null && version.length()>0)
						containerDto.setRevision(version);
					else {
						// Fallback: the first output line of "cat /revision.txt" is used unless it
						// is a cat error or starts with "error".
						String cmd = "docker exec -i " + containerDto.getName()+" cat /revision.txt";
						try {
							CmdThread t = cmdService.cmdScriptForeground(5000, false, cmd);
							if (t!=null && t.getOut().size()>0 && t.getOut().get(0).size()>0) {
								String head = t.getOut().get(0).get(0).trim();
								if (!head.startsWith("cat:") && !head.toLowerCase().startsWith("error")) {
									containerDto.setRevision(head);
								}
							}
						} catch(Exception e) { }
					}
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		catch (Error er) { er.printStackTrace(); }
		calcContainerRevisionsRunning=false;
	}

	/**
	 * Refreshes containers with stats, then networks and volumes, each sorted by name. The same
	 * cached object is always returned, even after an exception, so callers keep the previous
	 * values for any part that failed.
	 */
	public DockerStatusDto calcDockerStatus() {
		try {
			if (dockerStatus==null) dockerStatus = new DockerStatusDto();
			calcDockerStatistics();

			// Networks ---------------------------------------------------------------------------------------
			List<DockerNetworkDto> networks = new ArrayList<>();
			List<DockerVolumeDto> volumes = new ArrayList<>();
			// `docker network list` prints the columns NETWORK ID, NAME, DRIVER and SCOPE; as for
			// containers, the column starts come from the header.
			CmdThread t = cmdService.cmdScriptForeground(5000, false, "docker network list");
			if (t!=null && t.getOut().size()>0 && t.getOut().get(0).size()>0) {
				String head = t.getOut().get(0).get(0);
				int[] pos = new int[4];
				pos[1]=head.indexOf("NAME");
				pos[2]=head.indexOf("DRIVER");
				pos[3]=head.indexOf("SCOPE");
				for (int i=1; i<t.getOut().get(0).size(); i++) {
					String line = t.getOut().get(0).get(i);
					String[] cols = new String[4];
					cols[0] = line.substring(pos[0],pos[1]).trim();
					cols[1] = line.substring(pos[1],pos[2]).trim();
					cols[2] = line.substring(pos[2],pos[3]).trim();
					cols[3] = line.substring(pos[3]).trim();

					DockerNetworkDto networkDto = new DockerNetworkDto(
							cols[0],
							cols[1],
							cols[2],
							cols[3]
					);
					networks.add(networkDto);
				}
			}
			// Sorted by name so the display order does not depend on docker's output order.
			networks.sort(new Comparator<DockerNetworkDto>() {
				@Override
				public int compare(DockerNetworkDto o1, DockerNetworkDto o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			dockerStatus.setNetworks( networks ); // Networks bis hierher


			// Volumes ----------------------------------------------------------------------------------------
			t = cmdService.cmdScriptForeground(5000, false, "docker volume list");
			// `docker volume list` prints DRIVER and VOLUME NAME; the name column starts where
			// "VOLUME" appears in the header.
			if (t!=null && t.getOut().size()>0 && t.getOut().get(0).size()>0) {
				String head = t.getOut().get(0).get(0);
				int[] pos = new int[2];
				pos[1]=head.indexOf("VOLUME");
				for (int i=1; i<t.getOut().get(0).size(); i++) {
					String line = t.getOut().get(0).get(i);
					String[] cols = new String[2];
					cols[0] = line.substring(pos[0],pos[1]).trim();
					cols[1] = line.substring(pos[1]).trim();
					DockerVolumeDto volumeDto = new DockerVolumeDto(
							cols[0],
							cols[1]
					);
					volumes.add(volumeDto);
				}
			}
			volumes.sort(new Comparator<DockerVolumeDto>() {
				@Override
				public int compare(DockerVolumeDto o1, DockerVolumeDto o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			dockerStatus.setVolumes(volumes); // Volumes bis hierher

			return dockerStatus;
		}
		catch (Exception ex) { ex.printStackTrace(); }
		return dockerStatus;
	}

	/**
	 * Container names from the setup compose file; services without a container_name are skipped.
	 */
	public Vector<String> getSetupContainers() {
		Vector<String> containers = new Vector<String>();
		DockerComposeDto dto = getSetupYml();
		for (DockerComposeServiceDto service : dto.getServices()) if (service.getContainername().length()>0) containers.add(service.getContainername());
		return containers;
	}

	public Vector<String> getLettoContainers() {
		Vector<String> containers = new Vector<String>();
		DockerComposeDto dto = getLettoYml();
		for (DockerComposeServiceDto service : dto.getServices()) if (service.getContainername().length()>0) containers.add(service.getContainername());
		return containers;
	}


	/**
	 * Expands compose-style variables using the env file. ${A:-d} takes A when it is set and
	 * non-empty, otherwise d. ${A-d} takes A when the key exists, even if empty. ${A:?m} and
	 * ${A?m} give "{ERROR:m}" instead of a default. ${A} and $A give A or "". With a null env,
	 * defaults and errors apply.
	 */
	private String replaceEnv(String s, EnvFile env) {
		// The greedy "pre" group makes each pass replace the last "$" reference in the string; the
		// loop repeats until none is left.
		Pattern p = Pattern.compile("^(?<pre>.*)\\$(\\{(?<v1>[^\\{\\}]+)\\}|(?<v2>[a-zA-Z0-9_]+))(?<suf>.*)$");
		String ret = s;
		String var;
		String pre;
		String suf;
		Matcher m;
		while ((m=p.matcher(ret)).find()) {
			pre=m.group("pre");
			suf=m.group("suf");
			if (m.group("v1")!=null && m.group("v1").length()>0) var=m.group("v1");
			else var=m.group("v2");
			// ":-" is tested before "-" so "${PORT:-4101}" is not read as a variable named
			// "PORT:". Example: with PORT empty, "${PORT:-4101}:5080" becomes "4101:5080".
			if ((m=Pattern.compile("^(.*)\\:\\-(.*)").matcher(var)).find())
			{
				String varname=m.group(1);
				String envvar = env!=null?env.getVar(varname):null;
				if (envvar!=null && envvar.length()!=0)
					var = envvar;
				else
					var=m.group(2);
			}
			else if ((m=Pattern.compile("^(.*)\\-(.*)").matcher(var)).find())
			{
				String varname=m.group(1);
				String envvar = env!=null?env.getVar(varname):null;
				// Without the colon only the key's presence matters: with PORT set to "",
				// "${PORT-4101}" becomes "".
				if (env!=null && env.containsKey(varname))
					var = envvar;
				else
					var=m.group(2);
			}
			else if ((m=Pattern.compile("^(.*)\\:\\?(.*)").matcher(var)).find())
			{
				String varname=m.group(1);
				String envvar = env!=null?env.getVar(varname):null;
				if (envvar!=null && envvar.length()!=0)
					var = envvar;
				else
					var="{ERROR:"+m.group(2)+"}";
			}
			else if ((m=Pattern.compile("^(.*)\\?(.*)").matcher(var)).find())
			{
				String varname=m.group(1);
				String envvar = env!=null?env.getVar(varname):null;
				if (env!=null && env.containsKey(varname))
					var = envvar;
				else
					var="{ERROR:"+m.group(2)+"}";
			}
			else {
				// A plain reference to an unknown variable becomes an empty string, as in compose.
				var = env==null?"":env.containsKey(var)?env.getVar(var):"";
			}
			// Rebuilds the string around the replaced reference; the loop then looks for the next
			// one.
			ret = pre+var+suf;
		}
		return ret;
	}

	/**
	 * Reads a scalar entry as text: a String as is, a Boolean as "true" or "false", a list as its
	 * first element; a missing key gives "". Env variables are expanded afterwards.
	 */
	private String StringFromMapWithEnv(Map<String,Object> map, String key, EnvFile env) {
		String ret = "";
		try {
			if (map.containsKey(key)) {
				// For a String the value is stored first; the list cast in the else branch then
				// throws, the exception is caught, and the stored String stands.
				if (map.get(key) instanceof String) ret = (String) map.get(key);
				if  (map.get(key) instanceof Boolean) ret = ((Boolean)map.get(key)).toString();
				else
					ret = ((ArrayList<String>)map.get(key)).get(0);
			}
		} catch (Exception e) { }
		ret = replaceEnv(ret,env);
		return ret;
	}
	/**
	 * Reads a list entry, wrapping a single String into a one-element list. Entries in map form
	 * (e.g. environment as KEY: value) fail the cast and give an empty list.
	 */
	private List<String> ArrayFromMapWithEnv(Map<String,Object> map, String key, EnvFile env) {
		List<String> ret = new ArrayList<>();
		try {
			if (map.containsKey(key))
				if (map.get(key) instanceof String) ret.add((String) map.get(key));
				else ret = (ArrayList<String>) map.get(key);
		} catch (Exception e) { }
		// The list taken from the YAML map is changed in place, so each element is stored with its
		// variables expanded.
		for (int i=0; i<ret.size(); i++)
			ret.set(i,replaceEnv(ret.get(i),env));
		return ret;
	}

	/**
	 * Parses a compose file into a DockerComposeDto. Service, network and volume entries that fail
	 * to parse are skipped one by one, and a file that cannot be read gives a DTO with empty
	 * lists. Running and healthy flags come from the cached dockerStatus, so they are only as
	 * fresh as the last Docker scan.
	 */
	private DockerComposeDto calcDockerComposeDto(File ymlFile, EnvFile env) {
		YamlMapFactoryBean yml = new YamlMapFactoryBean();
		// Spring's YamlMapFactoryBean reads the file into nested maps and lists.
		yml.setResources(new org.springframework.core.io.Resource[]{new FileSystemResource(ymlFile)});
		DockerComposeDto dto = new DockerComposeDto();
		Map<String, Object> data;
		try {
			data = yml.getObject();
			// The version is only read when it is a string; a numeric version value is ignored.
			if (data.containsKey("version") && data.get("version") instanceof String)
				dto.setVersion(replaceEnv((String) data.get("version"),env));
			if (data.containsKey("services")) {
				for (String key : ((Map<String, Object>) data.get("services")).keySet()) {
					try {
						Map<String, Object> service = ((Map<String, Object>) ((Map<String, Object>) data.get("services")).get(key));
						String containername;
						// The container name is captured inside the argument list because the
						// running and healthy lookups below are keyed by it.
						dto.getServices().add(new DockerComposeServiceDto(
								key,
								StringFromMapWithEnv(service, "hostname",env),
								containername=StringFromMapWithEnv(service, "container_name",env),
								StringFromMapWithEnv(service, "image",env),
								StringFromMapWithEnv(service, "restart",env),
								ArrayFromMapWithEnv(service, "networks",env),
								ArrayFromMapWithEnv(service, "ports",env),
								ArrayFromMapWithEnv(service, "environment",env),
								ArrayFromMapWithEnv(service, "volumes",env),
								ArrayFromMapWithEnv(service, "depends_on",env),
								ArrayFromMapWithEnv(service, "security_opt",env),
								isDockerContainerRunning(containername),
								isDockerContainerRunningHealthy(containername))
						);
					} catch (Exception e) {}
				}
			}
			// A network counts as external when its "external" value reads "true", whether written
			// as a Boolean or as a string.
			if (data.containsKey("networks")) {
				for (String key : ((Map<String, Object>) data.get("networks")).keySet()) {
					try {
						Map<String, Object> network = ((Map<String, Object>) ((Map<String, Object>) data.get("networks")).get(key));
						boolean external = false;
						// StringFromMapWithEnv turns a Boolean true into "true", so external: true
						// is recognized.
						String ext = StringFromMapWithEnv(network, "external",env);
						if (ext.equalsIgnoreCase("true")) external = true;
						dto.getNetworks().add(new DockerComposeNetworkDto(key, external));
					} catch (Exception e) {}
				}
			}
			// Volume entries keep their compose key and their explicit name; a volume declared
			// without a body has no map and is skipped.
			if (data.containsKey("volumes")) {
				for (String key : ((Map<String, Object>) data.get("volumes")).keySet()) {
					try {
						Map<String, Object> volume = ((Map<String, Object>) ((Map<String, Object>) data.get("volumes")).get(key));
						String volumename = StringFromMapWithEnv(volume, "name",env);
						dto.getVolumes().add(new DockerComposeVolumeDto(key, volumename));
					} catch (Exception e) {}
				}
			}
		}
		catch (Exception e) {}
		return dto;
	}

	/**
	 * Uses the cached status in the same way as isDockerContainerRunningHealthy; with several
	 * entries of the same name the last one decides.
	 */
	public boolean isDockerContainerRunningHealthyLive(String containername) {
		try {
			boolean running=false;
			boolean healthy=false;
			for (DockerContainerDto container : dockerStatus.getContainers()) {
				if (container.getName().equals(containername)) {
					running=container.running();
					healthy=container.healthy();
				}
			}
			return running && healthy;
		} catch (Exception e) { return false; }
	}

	/**
	 * True only when the cached container with this name is both running and healthy; no status,
	 * or no such container, gives false.
	 */
	public boolean isDockerContainerRunningHealthy(String containername) {
		try {
			boolean running=false;
			boolean healthy=false;
			for (DockerContainerDto container : dockerStatus.getContainers()) {
				if (container.getName().equals(containername)) {
					running=container.running();
					healthy=container.healthy();
				}
			}
			return running && healthy;
		} catch (Exception e) { return false; }
	}
	/**
	 * True when the cached container with this name is running; the list comes from docker ps
	 * --all and also holds stopped containers.
	 */
	public boolean isDockerContainerRunning(String containername) {
		try {
			boolean running=false;
			for (DockerContainerDto container : dockerStatus.getContainers()) {
				if (container.getName().equals(containername)) {
					running=container.running();
				}
			}
			return running;
		} catch (Exception e) { return false; }
	}
	/**
	 * All setup services must be healthy, and an empty service list counts as not running.
	 */
	public boolean isSetupDockerRunning() {
		List<DockerComposeServiceDto> services = getSetupYml().getServices();
		for (DockerComposeServiceDto service : services)
			if (!service.isHealthy())
				return false;
		// Checked after the loop, so an empty file, which never enters the loop, still gives
		// false.
		if (services.size()==0) return false;
		return true;
	}

	/**
	 * True when at least one LeTTo service is healthy.
	 */
	public boolean isLettoDockerRunning() {
		for (DockerComposeServiceDto service : getLettoYml().getServices())
			if (service.isHealthy())
				return true;
		return false;
	}

	/**
	 * True when every LeTTo service is healthy; an empty service list also gives true.
	 */
	public boolean isLettoDockerRunningComplete() {
		for (DockerComposeServiceDto service : getLettoYml().getServices())
			if (!service.isHealthy())
				return false;
		return true;
	}

	/**
	 * True when any service in that service's compose file is healthy; an unknown name is printed
	 * and gives false.
	 */
	public boolean isServiceDockerRunning(String serviceName) {
		try {
			for (DockerComposeServiceDto service : installedServicesYmls.get(serviceName).getServices())
				if (service.isHealthy())
					return true;
		}
		catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	/**
	 * The database container name is fixed as letto-mysql.
	 */
	public boolean isLettoMysqlDockerRunning() {
		return isDockerContainerRunningHealthy("letto-mysql");
	}

	/**
	 * Checks only networks marked external in the letto compose file, because compose creates the
	 * other networks itself. Needs lettoYml to be loaded.
	 */
	public boolean lettoNetworkOk() {
		for (DockerComposeNetworkDto nw : lettoYml.getNetworks())
			if (nw.isExternal())
				if (!existsNetwork(nw.getName()))
					return false;
		return true;
	}

	/**
	 * Creates each missing external network with a 20 s timeout; the cached status is not
	 * refreshed here.
	 */
	public void createNetworks() {
		for (DockerComposeNetworkDto nw : lettoYml.getNetworks())
			if (nw.isExternal())
				if (!existsNetwork(nw.getName())) {
					cmdService.cmdScriptForeground(20000, "docker network create "+nw.getName());
				}
	}

	/**
	 * Every named volume of the letto compose file must exist in the cached volume list.
	 */
	public boolean lettoVolumesOk() {
		for (DockerComposeVolumeDto vol : lettoYml.getVolumes())
			if (!existsVolume(vol.getName()))
				return false;
		return true;
	}

	/**
	 * Creates each missing volume with a 20 s timeout; the cached status is not refreshed here.
	 */
	public void createVolumes() {
		for (DockerComposeVolumeDto vol : lettoYml.getVolumes())
			if (!existsVolume(vol.getName())) {
				cmdService.cmdScriptForeground(20000, "docker volume create "+vol.getName());
			}
	}

	/**
	 * getDockerStatus runs an analysis first if no status is cached.
	 */
	public boolean existsNetwork(String networkName) {
		for (DockerNetworkDto networkDto : getDockerStatus().getNetworks())
			if (networkDto.getName().equals(networkName))
				return true;
		return false;
	}
	public boolean existsVolume(String volumeName) {
		for (DockerVolumeDto volumeDto : getDockerStatus().getVolumes())
			if (volumeDto.getName().equals(volumeName))
				return true;
		return false;
	}



	/**
	 * Counts setup services as healthy, running but unhealthy, or stopped. Example: 2 healthy, 1
	 * unhealthy and 0 stopped gives orange PROBLEMS(2/1/0); no services at all gives orange
	 * OFF(0).
	 */
	public String setupDockerStatus() {
		if (!existsSetupYml())
			return "<span style=\"color:red;\">YAML missing</span>";
		int runningHealthy=0;
		int runningNotHealthy=0;
		int notRunning=0;
		for (DockerComposeServiceDto service : getSetupYml().getServices()) {
			if (service.isHealthy()) runningHealthy++;
			else if (service.isRunning()) runningNotHealthy++;
			else notRunning++;
		}
		// Green only when nothing is unhealthy or stopped and at least one service is healthy.
		if (notRunning==0 && runningNotHealthy==0) {
			if (runningHealthy>0)
				return "<span style=\"color:green;\">OK"+"("+runningHealthy+")</span>";
			return "<span style=\"color:orange;\">OFF"+"(0)</span>";
		} else {
			// With no healthy service the label is red FAIL with the unhealthy and stopped counts.
			if (runningHealthy==0)
				return "<span style=\"color:red;\">FAIL"+"("+runningNotHealthy+"/"+notRunning+")</span>";
			return "<span style=\"color:orange;\">PROBLEMS</span>"+"(<span style=\"color:green;\">"+runningHealthy+"</span>/<span style=\"color:orange;\">"+runningNotHealthy+"</span>/<span style=\"color:red;\">"+notRunning+"</span>"+")";
		}
	}

	/**
	 * OK needs both letto-mysql and phpmyadmin to be running and healthy.
	 */
	public String mysqlDockerStatus() {
		if (isDockerContainerRunningHealthy("letto-mysql") && isDockerContainerRunningHealthy("phpmyadmin"))
			return "<span style=\"color:green;\">OK</span>";
		return "<span style=\"color:red;\">FAIL</span>";
	}

	/**
	 * Counts healthy and other services of one installed service. The name must be in
	 * installedServicesYmls, otherwise the loop throws.
	 */
	public String serviceStatus(String serviceName) {
		int ok = 0;
		int fail = 0;
		for (DockerComposeServiceDto service : installedServicesYmls.get(serviceName).getServices())
			if (service.isHealthy()) ok++; else fail++;
		// Example: ok=1 and fail=2 gives "1/2" with green and red numbers; ok=0 gives FAIL.
		if (fail==0 && ok>0) return "<span style=\"color:green;\">OK</span>";
		if (ok==0) return "<span style=\"color:red;\">FAIL</span>";
		return "<span style=\"color:green;\">"+ok+"</span>/<span style=\"color:red;\">"+fail+"</span>";
	}


	/**
	 * Like setupDockerStatus, but no running service gives red OFF with the number of stopped
	 * services.
	 */
	public String lettoDockerStatus() {
		if (!existsLettoYml()) return "<span style=\"color:red;\">YAML missing</span>";
		int runningHealthy=0;
		int runningNotHealthy=0;
		int notRunning=0;
		for (DockerComposeServiceDto service : getLettoYml().getServices()) {
			if (service.isHealthy()) runningHealthy++;
			else if (service.isRunning()) runningNotHealthy++;
			else notRunning++;
		}
		// Running counts healthy and unhealthy services together, so any running container keeps
		// the status away from OFF.
		int running = runningHealthy+runningNotHealthy;
		if (running==0) {
			return "<span style=\"color:red;\">OFF"+"("+notRunning+")</span>";
		} else {
			if (notRunning==0 && runningNotHealthy==0) {
				return "<span style=\"color:green;\">OK"+"("+runningHealthy+")</span>";
			} else {
				String ret = "";
				if (runningHealthy==0)
					ret = "<span style=\"color:red;\">FAIL</span>";
				else
					ret = "<span style=\"color:orange;\">PROBLEMS</span>";
				ret+="(<span style=\"color:green;\">"+runningHealthy+"</span>/<span style=\"color:orange;\">"+runningNotHealthy+"</span>/<span style=\"color:red;\">"+notRunning+"</span>"+")";
				return ret;
			}
		}
	}


	/**
	 * Status of the letto-proxy container (name compared ignoring case) with the number of proxy
	 * .conf files in brackets; "" when the file list is not available.
	 */
	public String dockerProxyOk() {
		DockerStatusDto status = getDockerStatus();
		List<FileInfoDto> files = getProxyConfFiles();
		if (files==null) return "";
		int fileAnz = files.size();
		for (DockerContainerDto container : status.getContainers())
			if (container.getName().equalsIgnoreCase("letto-proxy")) {
				if (container.running() && container.healthy())
					return "<span style=\"color:green;\">OK("+fileAnz+")</span>";
				else {
					if (container.running()) {
						return "<span style=\"color:orange;\">FAIL("+fileAnz+")</span>";
					} else {
						return "<span style=\"color:red;\">STOP("+fileAnz+")</span>";
					}
				}
			}
		return "<span style=\"color:red;\">MISSING("+fileAnz+")</span>";
	}

	/**
	 * The proxy configuration lives in the proxy folder of the Docker base path.
	 */
	public String getProxyPath() {
		return getDockerPath()+"/proxy";
	}

	/**
	 * Only regular files ending in .conf count; a missing folder gives an empty list.
	 */
	private List<FileInfoDto> calcProxyConfFiles() {
		List<FileInfoDto> files = new ArrayList<>();
		File folder = new File(getProxyPath());
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles!=null) {
			for (File file : listOfFiles) {
				if (file.isFile() && file.getName().endsWith(".conf")) {
					files.add(new FileInfoDto(file));
				}
			}
		}
		return files;
	}

	/**
	 * Same listing rule for the proxy's servers subfolder.
	 */
	private List<FileInfoDto> calcProxyServerFiles() {
		List<FileInfoDto> files = new ArrayList<>();
		File folder = new File(getProxyPath()+"/servers");
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles!=null) {
			for (File file : listOfFiles) {
				if (file.isFile() && file.getName().endsWith(".conf")) {
					files.add(new FileInfoDto(file));
				}
			}
		}
		return files;
	}


	/**
	 * Dumps are .sql or .sql.gz files in the dump directory; a missing folder gives an empty list.
	 */
	public List<FileInfoDto> calcDatabaseDumpFiles() {
		List<FileInfoDto> files = new ArrayList<>();
		File folder = new File(getDatabaseDumpDirectoryPath());
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles!=null) {
			for (File file : listOfFiles) {
				if (file.isFile() && (file.getName().endsWith(".sql") || file.getName().endsWith(".sql.gz"))) {
					files.add(new FileInfoDto(file));
				}
			}
		}
		return files;
	}


	/**
	 * True when the database holds a non-empty restkey for this school that differs from the
	 * configured one, i.e. the configuration could be taken from the database. Schools marked
	 * licenceNoUpdate always give false.
	 */
	public boolean isSchoolRestkeyFromDb(String school) {
		if (dockerConfiguration.getLettoEnvFile().getSchule(school).licenceNoUpdate)
			return false;
		try {
			String schoolRestkey = dockerStatus.getDatabaseSchoolRestKey().get(school).trim();
			if (schoolRestkey==null || schoolRestkey.length()==0) return false;
			if (schoolRestkey.equals(getRestKey())) return false;
			return true;
		} catch (Exception e) { return false; }
	}


	/**
	 * The reverse case: the configured restkey is non-empty and differs from the database value,
	 * so it could be written into the database.
	 */
	public boolean isSchoolRestkeyInDb(String school) {
		if (dockerConfiguration.getLettoEnvFile().getSchule(school).licenceNoUpdate)
			return false;
		try {
			String restkey = getRestKey();
			String schoolRestkey = dockerStatus.getDatabaseSchoolRestKey().get(school).trim();
			if (restkey==null || restkey.length()<=0) return false;
			if (restkey.equals(schoolRestkey)) return false;
			return true;
		} catch (Exception e) { return false; }
	}


	/**
	 * True when the database holds a licence for the school that differs from the one in the letto
	 * env.
	 */
	public boolean isSchoolLicenseFromDb(String school) {
		if (dockerConfiguration.getLettoEnvFile().getSchule(school).licenceNoUpdate)
			return false;
		try {
			String license = dockerConfiguration.getLettoEnvFile().getSchule(school).licence;
			String schoolLicense = dockerStatus.getDatabaseSchoolLicense().get(school).trim();
			if (schoolLicense == null || schoolLicense.length()==0) return false;
			if (schoolLicense.equals(license)) return false;
			return true;
		} catch (Exception e) { return false; }
	}


	/**
	 * True when the letto env holds a licence that differs from the database value.
	 */
	public boolean isSchoolLicenseInDb(String school) {
		if (dockerConfiguration.getLettoEnvFile().getSchule(school).licenceNoUpdate)
			return false;
		try {
			String license = dockerConfiguration.getLettoEnvFile().getSchule(school).licence;
			String schoolLicense = dockerStatus.getDatabaseSchoolLicense().get(school).trim();
			if (license == null || license.length()<=0) return false;
			if (license.equals(schoolLicense)) return false;
			return true;
		} catch (Exception e) { return false; }
	}

	/**
	 * Docker-style names: first an ASCII letter or digit, then letters, digits, '_', '.' or '-'.
	 * It also accepts compose file names such as "docker-service-math.yml".
	 */
	private static final Pattern DOCKER_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_.-]*$");

	/**
	 * Used before a name is put into a shell command line, so names containing blanks, quotes, ';'
	 * or '/' are rejected.
	 */
	private boolean isDockerName(String name) {
		return name != null && DOCKER_NAME_PATTERN.matcher(name).matches();
	}

	/**
	 * Writes a container's log into <logdir>/<name>.log and returns the file, or null for a
	 * rejected name or a missing file. The existence check also accepts a file left from an
	 * earlier run.
	 */
	public File dockerLogsFile(String containername) {
		if (!isDockerName(containername))
			return null;

		String logdir = getLogDirectoryPath();
		String logfile = logdir+"/"+containername+".log";
		File f = new File(logfile);
		// Bash-style "&>" on Linux and inside the container; a Windows host gets backslash paths
		// and "> file 2>&1".
		if (isDockerRunning() || !analyzeService.isWindows()) {
			cmdService.cmdScriptForeground(20000, "docker logs " + containername + " &>" + logfile);
		} else {
			cmdService.cmdScriptForeground(20000, "docker logs "+containername+" >"+logfile.replaceAll("/","\\\\")+" 2>&1");
		}
		if (f.exists())
			return f;
		else
			return null;
	}

	/**
	 * Writes `docker compose logs` for a compose file in the letto compose directory into the log
	 * directory, e.g. "docker-service-math.yml" gives "docker-service-math.log".
	 */
	public File dockerComposeLogsFile(String ymlFile) {
		if (!isDockerName(ymlFile))
			return null;
		String logdir = getLogDirectoryPath();
		// replaceAll takes a regular expression, so the '.' in ".yml" matches any character.
		String logfile = logdir+"/"+ymlFile.replaceAll(".yml",".log");
		File f = new File(logfile);
		// The name is checked before the directory is prefixed, so only a plain file name is
		// accepted.
		ymlFile = microServiceConfiguration.getComposeDirName()+"/letto/"+ymlFile;
		if (analyzeService.isWindows()) {
			logfile = logfile.replaceAll("/","\\\\");
			ymlFile = ymlFile.replaceAll("/","\\\\");
		}
		if (isDockerRunning() || !analyzeService.isWindows()) {
			cmdService.cmdScriptForeground(20000, "docker compose -f " + ymlFile + " logs &>" + logfile);
		} else {
			cmdService.cmdScriptForeground(20000, "docker compose -f " + ymlFile + " logs >" + logfile + " 2>&1");
		}
		if (f.exists())
			return f;
		else
			return null;
	}



	/**
	 * Default tail of 10000 lines keeps the output for long-running containers small.
	 */
	public String dockerLogs(String containername) {
		return dockerLogs(containername, 10000);
	}

	/**
	 * Returns the container's stdout lines joined with "\n"; a rejected name gives "". A tail of 0
	 * or less returns the whole log.
	 */
	public String dockerLogs(String containername, int tail) {
		if (!isDockerName(containername))
			return "";
		CmdThread t;
		if (tail>0)
			t = cmdService.cmdScriptForeground(20000, "docker logs "+containername+" --tail "+tail);
		else
			t = cmdService.cmdScriptForeground(20000, "docker logs "+containername);
		// Only the first output vector is read; what the command thread collects elsewhere is not
		// included.
		Vector<String> lines = t.getOut().get(0);
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line+"\n");
		return sb.toString();
	}

	public String dockerLogsMysql() {
		return dockerLogs("letto-mysql");
	}
	public String dockerLogsSetup() {
		return dockerLogs("letto-setup");
	}
	public String dockerLogsLogin() {
		return dockerLogs("letto-login");
	}
	public String dockerLogsLTI() {
		return dockerLogs("letto-lti");
	}
	public String dockerLogsSchool(String school) {
		return dockerLogs("letto-server-"+school);
	}
	public String dockerLogsService(String servicename) {
		return dockerLogs("letto-"+servicename);
	}

	public String dockerLogsSchoolData(String school) { return dockerLogs("letto-data-"+school); }

	/**
	 * The school's Tomcat stdout file in the shared log directory; the file is not checked here.
	 */
	public File dockerLogOutSchoolFile(String school) {
		return new File(microServiceConfiguration.getLogDir().getAbsolutePath()+"/letto/"+school+"/tomee_out.log");
	}

	/**
	 * Reads the whole file into memory; a read failure returns a message text instead of the log.
	 */
	public String dockerLogOutSchool(String school) {
		File logFile = dockerLogOutSchoolFile(school);
		StringBuilder sb = new StringBuilder();
		try {
			for (String s : Files.readAllLines(logFile.toPath())) {
				sb.append(s+"\n");
			}
			return sb.toString();
		} catch (IOException e) {
			return "cannot read logfile tomee_out.log";
		}
	}

	public File dockerLogErrSchoolFile(String school) {
		return new File(microServiceConfiguration.getLogDir().getAbsolutePath()+"/letto/"+school+"/tomee_err.log");
	}

	public String dockerLogErrSchool(String school) {
		File logFile = dockerLogErrSchoolFile(school);
		StringBuilder sb = new StringBuilder();
		try {
			for (String s : Files.readAllLines(logFile.toPath())) {
				sb.append(s+"\n");
			}
			return sb.toString();
		} catch (IOException e) {
			return "cannot read logfile tomee_err.log";
		}
	}


	/**
	 * Saves a container's stdout log as <logDir>/<name>/<name>.log, creating the directory first.
	 * A rejected name does nothing.
	 */
	public void archieveLogfile(String containername, String containerID, long minsize) {
		if (!isDockerName(containername))
			return;
		File logdirFile = new File(microServiceConfiguration.getLogDir().getAbsolutePath()+"/"+containername);
		if (!logdirFile.exists()) logdirFile.mkdirs();

		String logdir = logdirFile.getAbsolutePath();
		// Repeated slashes are collapsed, and on Windows forward slashes become backslashes for
		// the cd command.
		logdir=logdir.replaceAll("\\/+","/");
		if (analyzeService.isWindows())
			logdir = logdir.replaceAll("\\/","\\\\");

		// cd and the redirect run in one script so the relative file name lands in the container's
		// log directory.
		cmdService.cmdScriptForeground(20000, "cd "+logdir, "docker logs "+containername+" >"+containername+".log");

	}

	/**
	 * Archives the log of every cached container whose trimmed name equals the given name.
	 */
	public void archieveLogfilePerContainerName(String containername, long minsize) {
		try {
			for (DockerContainerDto containerDto : dockerStatus.getContainers()) {
				if (containerDto.getName().trim().equals(containername.trim()))
					archieveLogfile(containername.trim(),containerDto.getId(),minsize);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Archives the logs of both the school's data container and its server container.
	 */
	public void archieveLogfilePerSchule(SchuleEnv schule, long minsize) {
		try {
			for (DockerContainerDto containerDto : dockerStatus.getContainers()) {
				if (containerDto.getName().trim().equals("letto-data-"+schule.school))
					archieveLogfile(containerDto.getName().trim(),containerDto.getId(),minsize);
				if (containerDto.getName().trim().equals("letto-server-"+schule.school))
					archieveLogfile(containerDto.getName().trim(),containerDto.getId(),minsize);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}


	/**
	 * Archives every container in the cached list; nothing happens when there is no status yet,
	 * because the exception is caught.
	 */
	public void archieveAllLogFiles(long minsize) {
		try {
			for (DockerContainerDto containerDto : dockerStatus.getContainers()) {
				archieveLogfile(containerDto.getName().trim(),containerDto.getId(),minsize);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}


	/**
	 * Requires the running letto-mysql container first, then the root-login result of the last
	 * database check.
	 */
	public String checkDockerDatabase() {
		if (!isLettoMysqlDockerRunning())
			return "<span style=\"color:red;\">NOT RUNNING</span>";
		if (dockerStatus.isDatabaseRootLoginOk())
			return "<span style=\"color:green;\">OK</span>";
		else
			return "<span style=\"color:red;\">RUNNING not Accessible</span>";
	}

	/**
	 * Builds a red text from the user and database checks, e.g. "USER not exist, DATABASE
	 * missing"; "--" is shown if the status cannot be read.
	 */
	public String checkDockerLTI() {
		String msg="--";
		try {
			if (dockerStatus.isDatabaseLTILoginOk())
				return "<span style=\"color:green;\">OK</span>";
			if (dockerStatus.isDatabaseLTILoginPasswordOk())
				msg = ("USER ok, ");
			else {
				if (!dockerStatus.isDatabaseLTILoginExists())
					msg = ("USER not exist, ");
				else
					msg = ("USER not Accessible, ");
			}
			if (dockerStatus.isDatabaseLTIExists())
				msg += ("DATABASE ok");
			else
				msg += ("DATABASE missing");
		} catch (Exception e) { }
		return "<span style=\"color:red;\">"+msg+"</span>";
	}

	/**
	 * Evaluates the global letto database login from the last database check.
	 */
	public String checkDockerLetto() {
		if (dockerStatus.isDatabaseLettoLoginOk())
			return "<span style=\"color:green;\">OK</span>";
		if (!dockerStatus.isDatabaseLettoLoginExists())
			return "<span style=\"color:red;\">USER not exist</span>";
		return "<span style=\"color:red;\">USER not Accessible</span>";
	}

	/**
	 * Shows the licence end date coloured by the days left, followed by "(used/total)" or
	 * "(total)" for student licences. Whole days are counted since the epoch in UTC.
	 */
	public String licenseInfo(SchuleEnv schule) {
		if (schule==null)
			return "<span style=\"color:red;\">NO LICENSE</span>";
		if (schule.licence==null || schule.licence.length()==0) {
			return "<span style=\"color:red;\">NO LICENSE</span>";
		}
		LicenseKey licenseKey = lizenzService.toLicenseKey(schule.licence);
		String ret = "";

		Date licenseDate = licenseKey.getLicenceEnd();
		if (licenseDate==null)
			ret+=" <span style='color:red;'>unknown</span>";
		else {
			// Example: an end 15 days ahead passes the 20-day window and is orange; 30 days ahead
			// is green; today or earlier is red.
			long lDays = (long) (licenseDate.getTime() / 1000.0 / 3600.0 / 24.0);
			long aDays = (long) (new Date().getTime() / 1000.0 / 3600.0 / 24.0);
			String d = Datum.formatSimple(licenseKey.getLicenceEnd());
			if (aDays >= lDays)
				ret+=" <span style='color:red;'>"+d+"</span>";
			else if (aDays >= lDays-20)
				ret+=" <span style='color:orange;'>"+d+"</span>";
			else
				ret+=" <span style='color:green;'>"+d+"</span>";
		}
		ret+="(";
		// The used count comes from the school's database and is left out when it is null.
		Integer sl = databaseService.getSchuelerLizenzen(schule);
		if (sl!=null)
			ret+=sl+"/";
		ret += licenseKey.getSchuelerAnz()+") ";
		return ret;
	}

	/**
	 * Cached container named letto-server-<school>, or null when none exists or no status is
	 * cached.
	 */
	public DockerContainerDto getSchoolContainerLetto(String school) {
		try {
			for (DockerContainerDto c : dockerStatus.getContainers()) {
				if (c.getName().equals("letto-server-" + school)) return c;
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}
	public DockerContainerDto getSchoolContainerData(String school) {
		try {
			for (DockerContainerDto c : dockerStatus.getContainers()) {
				if (c.getName().equals("letto-data-" + school)) return c;
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * CPU percentage of the school's server container, shown in red above 90%; "?" when the
	 * container is not listed.
	 */
	public String getHTMLschoolCpuLetto(String school) {
		try {
			DockerContainerDto c;
			if ((c = getSchoolContainerLetto(school))==null) return "<span style=\"color:red;\">?</span>";
			int x = c.getCpuProzent();
			return x>90?"<span style=\"color:red;\">"+x+"%</span>":x+"%";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<span style=\"color:red;\">err</span>";
		}
	}
	public String getHTMLschoolMemLetto(String school) {
		try {
			DockerContainerDto c;
			if ((c = getSchoolContainerLetto(school))==null) return "<span style=\"color:red;\">?</span>";
			int x = c.getMemProzent();
			return x>90?"<span style=\"color:red;\">"+x+"%</span>":x+"%";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<span style=\"color:red;\">err</span>";
		}
	}
	public String getHTMLschoolCpuData(String school) {
		try {
			DockerContainerDto c;
			if ((c = getSchoolContainerData(school))==null) return "<span style=\"color:red;\">?</span>";
			int x = c.getCpuProzent();
			return x>90?"<span style=\"color:red;\">"+x+"%</span>":x+"%";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<span style=\"color:red;\">err</span>";
		}
	}
	public String getHTMLschoolMemData(String school) {
		try {
			DockerContainerDto c;
			if ((c = getSchoolContainerData(school))==null) return "<span style=\"color:red;\">?</span>";
			int x = c.getMemProzent();
			return x > 90 ? "<span style=\"color:red;\">" + x + "%</span>" : x + "%";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<span style=\"color:red;\">err</span>";
		}
	}


	/**
	 * A school runs only when both its data container and its server container are running and
	 * healthy.
	 */
	public boolean isSchoolRunning(String school) {
		try {
			boolean dataHealthy = false;
			boolean serverHealthy = false;
			for (DockerContainerDto c : dockerStatus.getContainers()) {
				if (c.getName().equals("letto-data-" + school) && c.healthy() && c.running()) dataHealthy = true;
				if (c.getName().equals("letto-server-" + school) && c.healthy() && c.running()) serverHealthy = true;
			}
			return dataHealthy && serverHealthy;
		} catch (Exception ex) {
			return false;
		}
	}


	/**
	 * Short HTML status of a school: "S" and "D" mark the server and data containers (red when
	 * down), STOP when both are down. Licence and restkey flags and database messages follow, and
	 * "OK" is shown when nothing is flagged.
	 */
	public String checkDockerSchool(String school) {
		try {
			boolean dataHealthy = false;
			boolean serverHealthy = false;
			for (DockerContainerDto c : dockerStatus.getContainers()) {
				if (c.getName().equals("letto-data-" + school) && c.healthy() && c.running()) dataHealthy = true;
				if (c.getName().equals("letto-server-" + school) && c.healthy() && c.running()) serverHealthy = true;
			}
			String ret = "";
			if (dataHealthy && !serverHealthy)
				ret += " <span style=\"color:red;\">S</span><span style=\"color:green;\">D</span>";
			if (!dataHealthy && serverHealthy)
				ret += " <span style=\"color:green;\">S</span><span style=\"color:red;\">D</span>";
			if (!dataHealthy && !serverHealthy)
				ret += " <span style=\"color:red;\">STOP</span>";
			String msg = "";
			try {
				// The licence and restkey checks only run when the school's database login worked
				// and the school is not marked licenceNoUpdate.
				if (dockerStatus.getDatabaseSchoolLettoLoginOk().get(school) && !dockerConfiguration.getLettoEnvFile().getSchule(school).licenceNoUpdate) {
					String restkey = dockerConfiguration.getLettoEnvFile().getLettoRestkey().trim();
					String schoolRestkey = dockerStatus.getDatabaseSchoolRestKey().get(school).trim();
					String license = dockerConfiguration.getLettoEnvFile().getSchule(school).licence;
					String schoolLicense = dockerStatus.getDatabaseSchoolLicense().get(school).trim();

					LicenseKey licenseKey = lizenzService.toLicenseKey(license);

					// The restkey stored in the licence key must equal the configured restkey
					// after ENCRYPT.dec decrypts it; otherwise LICrestkey is flagged.
					if (!licenseKey.getRestkey().equals(ENCRYPT.dec(restkey, "RESTKEY_DECRYPTION_KEY_PLACEHOLDER")))
						ret += " <span style=\"color:red;\">LICrestkey</span>";
					// noLIC when neither the env nor the database has a licence, LIC (orange) when
					// the two differ.
					if (license.length() == 0 && schoolLicense.length() == 0)
						ret += " <span style=\"color:red;\">noLIC</span>";
					else if (!license.equals(schoolLicense))
						ret += " <span style=\"color:orange;\">LIC</span>";
					if (!restkey.equals(schoolRestkey))
						ret += " <span style=\"color:orange;\">RESTKEY</span>";
				}
				// Missing map entries for this school throw when unboxed; the catch below then
				// reports the database as not accessible.
				if (!dockerStatus.getDatabaseSchoolLettoLoginPasswordOk().get(school)) {
					if (!dockerStatus.getDatabaseSchoolLettoLoginExists().get(school))
						msg += " USER not exist, ";
					else
						msg += " USER not Accessible ";
				}
				if (!dockerStatus.getDatabaseSchoolLettoExists().get(school))
					msg += " DATABASE missing";
			} catch (Exception ex) {
				// Any failure in the database-derived checks is reported as "DATABASE not
				// accessible".
				msg += " DATABASE not accessible";
			}
			if (msg.length() > 0)
				ret += " <span style=\"color:red;\">" + msg + "</span>";

			// Nothing flagged means OK.
			if (ret.length() == 0)
				ret += "<span style=\"color:green;\">OK</span>";
			return ret;
		} catch (Exception ex) { return "<span style=\"color:red;\">error</span>"; }
	}

	/**
	 * Dump file names offered for restore; the helper files initdb.sql, utf8.sql and change*
	 * scripts are left out.
	 */
	public List<String> getDumpFiles() {
		List<String> ret = new ArrayList<>();
		try {
			for (FileInfoDto f : getDatabaseDumpFiles()) {
				String name = f.getFilename();
				if (name.equals("initdb.sql")) continue;
				if (name.startsWith("change")) continue;
				if (name.equals("utf8.sql")) continue;
				ret.add(name);
			}
		} catch (Exception e) { }
		return ret;
	}

	/**
	 * The database flag helpers below are false when no status is cached or when the school has no
	 * entry, so they never throw on a missing school.
	 */
	public boolean isDatabaseLettoLoginAdd(String school) {
		return dockerStatus!=null &&
				dockerStatus.getDatabaseSchoolLettoLoginAdd().containsKey(school) &&
				dockerStatus.getDatabaseSchoolLettoLoginAdd().get(school);
	}
	public boolean isDatabaseLettoLoginDatabaseAdd(String school) {
		return dockerStatus!=null &&
				dockerStatus.getDatabaseSchoolLettoLoginDatabaseAdd().containsKey(school) &&
				dockerStatus.getDatabaseSchoolLettoLoginDatabaseAdd().get(school);
	}
	public boolean isDatabaseLettoDatabaseAdd(String school) {
		return dockerStatus!=null &&
				dockerStatus.getDatabaseSchoolLettoDatabaseAdd().containsKey(school) &&
				dockerStatus.getDatabaseSchoolLettoDatabaseAdd().get(school);
	}
	public boolean isDatabaseLettoLoginExists(String school) {
		return dockerStatus!=null &&
				dockerStatus.getDatabaseSchoolLettoLoginExists().containsKey(school) &&
				dockerStatus.getDatabaseSchoolLettoLoginExists().get(school);
	}
	public boolean isDatabaseLettoExists(String school) {
		return dockerStatus!=null &&
				dockerStatus.getDatabaseSchoolLettoExists().containsKey(school) &&
				dockerStatus.getDatabaseSchoolLettoExists().get(school);
	}
	public boolean isDatabaseLettoLoginPasswordOk(String school) {
		return dockerStatus!=null &&
				dockerStatus.getDatabaseSchoolLettoLoginPasswordOk().containsKey(school) &&
				dockerStatus.getDatabaseSchoolLettoLoginPasswordOk().get(school);
	}

	/**
	 * Reads the license reachability for the side where this instance runs, taken from the last
	 * service status check.
	 */
	public boolean isLicensServerAvailable() {
		if (isDockerRunning())
			return serviceStatusDto.isLettoLicense();
		else
			return serviceStatusDto.isLettoLicenseHost();
	}

	/**
	 * Only possible inside the container. The configuration is reloaded first so a stale env does
	 * not overwrite newer file contents, then the licence of the matching school is replaced.
	 * Returns "" on success, otherwise an error text.
	 */
	public String setSchoolLicense(SchoolLicenseDto dto) {
		String result = "";
		if (isDockerRunning()) {
			boolean ok= false;
			dockerConfiguration.loadConfiguration();
			Vector<SchuleEnv> schulen = dockerConfiguration.getLettoEnvFile().getSchulen();
			for (SchuleEnv schule : schulen) {
				if (schule.school.trim().equals(dto.getSchool().trim())) {
					ok=true;
					schule.licence=dto.getLicense();
				}
			}
			// The updated list is handed to the env object through setSchulen and written to the file.
			if (ok) {
				dockerConfiguration.getLettoEnvFile().setSchulen(schulen);
				dockerConfiguration.saveConfiguration();
			} else
				result = "Schule "+dto.getSchool()+" kann nicht gefunden werden!";
		} else {
			result = "Lizenz kann nur gesetzt werden wenn das Setup-Service als Docker-Container läuft!";
		}
		return result;
	}

	/**
	 * Takes the restkey that the school's database holds and makes it the global restkey in both
	 * env files.
	 */
	public String restkeyFromDatabase(int envId) {
		try {
			SchuleEnv schule = dockerConfiguration.getLettoEnvFile().getSchule(envId);
			String school = schule.school;
			String restkey = dockerStatus.getDatabaseSchoolRestKey().get(school);
			if (restkey!=null && restkey.length()>0) {
				setRestKey(restkey);
				return "Restkey is set to " + restkey;
			}
			else
				return "cannot set restkey!";
		} catch(Exception e) { return "cannot set restkey!"; }
	}

	/**
	 * Copies the licence that the database holds for the school with this envID into the letto env
	 * and writes the file. An unknown envID leaves schule null, and the exception is turned into
	 * the failure text.
	 */
	public String licenseFromDatabase(int envId) {
		try {
			Vector<SchuleEnv> schulen = dockerConfiguration.getLettoEnvFile().getSchulen();
			SchuleEnv schule = null;
			// With duplicate envIDs the last matching school wins.
			for (SchuleEnv s : schulen) if (s.envID==envId) schule=s;
			String school = schule.school;
			String license = dockerStatus.getDatabaseSchoolLicense().get(school);
			if (license!=null && license.length()>0) {
				schule.licence = license;
				dockerConfiguration.getLettoEnvFile().setSchulen(schulen);
				dockerConfiguration.getLettoEnvFile().writeFile();
				return "License is set for school " + school;
			}
			else
				return "cannot set license!";
		} catch(Exception e) { return "cannot set license!"; }
	}

	/**
	 * The base redirect from the letto env: red when missing, orange when it is "public", green
	 * for any other target.
	 */
	public String baseRedirection() {
		String r = dockerConfiguration.getLettoEnvFile().getRedirect();
		if (r==null || r.length()==0)
			return "<span style='color:red;'>REDIRECT fails</span>";
		if (r.equals("public"))
			return "<span style='color:orange;'>"+r+"</span>";
		else
			return "<span style='color:green;'>"+r+"</span>";
	}

	/**
	 * Changes only the env file; the running LeTTo containers pick it up after a restart.
	 */
	public String setBaseRedirection(String uri) {
		LettoEnvFile envFile = dockerConfiguration.getLettoEnvFile();
		envFile.setRedirect(uri);
		envFile.writeFile();
		return "base redirection changed in letto/.env - you must restart letto-Docker to take effekt";
	}


	/**
	 * Returns "" instead of null, so callers can call equals on the result.
	 */
	public String getServerName() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		if (lettoEnvFile==null)
			return "";
		String name = lettoEnvFile.getServerName();
		if (name==null)
			return "";
		return name;
	}
	public String getServerInfo() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		if (lettoEnvFile==null)
			return "";
		String name = lettoEnvFile.getServerInfo();
		if (name==null)
			return "";
		return name;
	}

	/**
	 * localhost uses a self-signed certificate; otherwise the letto env flag tells whether a
	 * certificate was created.
	 */
	public String certInfo() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		if (getServerName().equals("localhost"))
			return "<span style='color:orange;'>selfsigned</span>";
		if (lettoEnvFile.isCertCreated())
			return "<span style='color:green;'>OK</span>";
		return "<span style='color:red;'>NOT SET</span>";
	}

	/**
	 * A new certificate needs a real server name and a listed letto-proxy container.
	 */
	public boolean isAbleToCreateNewCert() {
		if (getServerName().equals("localhost")) {
			return false;
		}
		if (!isDockerContainerRunning("letto-proxy")) {
			return false;
		}
		return true;
	}

	/**
	 * Renewing also needs a certificate that was created before.
	 */
	public boolean isAbleToRenewCert() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		if (getServerName().equals("localhost")) {
			return false;
		}
		if (!lettoEnvFile.isCertCreated()) {
			return false;
		}
		if (!isDockerContainerRunning("letto-proxy")) {
			return false;
		}
		return true;
	}


	/**
	 * Returns "" when no admin e-mail is set.
	 */
	public String getAdminEmail() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		String email = lettoEnvFile.getEmail();
		return email!=null?email:"";
	}


	public boolean checkDatabaseSchool6500(int id) {
		return databaseService.checkDatabaseSchool6500(id);
	}

	/**
	 * Checks the indexes of the Mongo databases as root with the password of the letto env
	 * (MONGO_ROOT_PASSWORD, else the MySQL root password), as MongoConfig connects, and sets
	 * dockerStatus.mongoIndexOk.
	 */
	public void checkMongoStatus() {
		getDockerStatus().setMongoIndexOk(mongoIndexSetupService.checkNecessaryIndexes(mongoHost(), 27017, "root", mongoPassword()));
	}

	/**
	 * Creates the missing Mongo indexes and reports them, one line each.
	 */
	public String createMongoIndexes() {
		List<String> created = mongoIndexSetupService.createMissingIndexes(mongoHost(), 27017, "root", mongoPassword());
		return created==null || created.isEmpty() ? "no Mongo-DB-Index created" : String.join("\n", created);
	}

	private String mongoHost() {
		return isDockerRunning() ? "letto-mongo.nw-letto" : "localhost";
	}

	private String mongoPassword() {
		LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
		String mongoPassword = lettoEnvFile.getVar("MONGO_ROOT_PASSWORD");
		if (mongoPassword != null && mongoPassword.length()>0) return mongoPassword;
		return lettoEnvFile.getMysqlRootPassword();
	}

	// Ping ************************************************************************************************

	public String pingSelfUri() {
		// The self-ping goes through the public server name, so it also tests DNS and the proxy.
		// The path ends in "config" inside Docker and "setup" on the host.
		String baseuri = "https://"+dockerConfiguration.getLettoEnvFile().getServerName()+"/";
		if (isDockerRunning())
			baseuri+="config";
		else
			baseuri+="setup";
		return baseuri;
	}


	/**
	 * True only when /ping answers with exactly "pong"; any error gives false.
	 */
	public boolean pingSelf() {
		String baseuri = pingSelfUri();
		String pong="";
		try {
			BaseRestClient baseRestClient = new BaseRestClient(baseuri);
			pong = baseRestClient.get("/ping",String.class);
			return pong.equals("pong");
		}
		catch (Exception e) { return false; }
	}

	/**
	 * DockerStatsService reports percentages while the trends store fractions, e.g. 37.5 % becomes
	 * 0.375.
	 */
	public void calcCpuUsage() {
		double cpuLoad = dockerStatsService.cpuUsagePercent()/100.0;
		double cpuLoadDocker = dockerStatsService.cpuDockerUsagePercent()/100.0;
		cpuTrendDto.addCPUload(cpuLoad);
		cpuTrendDtoDocker.addCPUload(cpuLoadDocker);
	}


	// AJAX funktionen für Status****************************************************************
	public String htmlRevision() {
		// Shows the running setup revision in red when it differs from the daily or stable
		// revision, followed by the revisions that differ in grey. Without update data, or when a
		// number cannot be parsed, the plain revision is shown.
		UpdateDto updateDto = updateService.getUpdateDto();
		if (updateDto!=null) {
			int actualRev=0;
			int dailyRev=0;
			int stableRev=0;
			try {
				actualRev = Integer.parseInt(analyzeService.getRevision());
				dailyRev = Integer.parseInt(updateDto.getSetupRevDaily());
				stableRev = Integer.parseInt(updateDto.getSetupRevStable());
				// Example: running 100, daily 105 and stable 102 gives red "100" with
				// "(daily-105,stable-102)".
				if (actualRev != stableRev || actualRev != dailyRev) {
					String ret = "<span style='color:red;'>" + analyzeService.getRevision() + "</span>(";
					// When daily and stable are the same, only that one number is shown in
					// brackets, e.g. "(105)".
					if (dailyRev==stableRev)
						ret += "<span style='color:lightgray;'>" + stableRev + "</span>)";
					else {
						if (actualRev!=dailyRev) {
							ret += "<span style='color:lightgray;'>daily-" + dailyRev + "</span>";
							if (actualRev!=stableRev) ret += ",";
						}
						if (actualRev!=stableRev)
							ret += "<span style='color:lightgray;'>stable-" + stableRev + "</span>";
						ret += ")";
					}
					return ret;
				}
			} catch (Exception e) { }
		}
		return analyzeService.getRevision();
	}

	/**
	 * Usable and total disk space in MiB; "" while no system status has been measured.
	 */
	public String htmlDiskUsage() {
		int use = systemStatusDto.getUseableDiskSpaceMB();
		int total = systemStatusDto.getTotalDiskSpaceMB();
		if (use==0 && total==0) return "";
		return use+"MB / "+total+"MB";
	}

	public String htmlJavaMemoryUsage() {
		int use = systemStatusDto.getMemoryJavaUsedMB();
		int max = systemStatusDto.getMemoryJavaMaxMB();
		if (use==0 && max==0) return "";
		return use+"MB / "+max+"MB";
	}

	/**
	 * Format "free / total / used | available" in MB; all zeros means the top output was not
	 * parsed, and "" is shown.
	 */
	public String htmlMemoryUsage() {
		int free = systemStatusDto.getMemoryFreeMB();
		int total = systemStatusDto.getMemoryTotalMB();
		int used = systemStatusDto.getMemoryUsedMB();
		int av = systemStatusDto.getMemoryAvailableMB();
		if (free==0 && total==0 && used==0 && av==0) return "";
		return free+"MB / "+total+"MB / "+used+"MB | "+av+"MB";
	}

	public String htmlSwapMemoryUsage() {
		int free = systemStatusDto.getMemorySwapFreeMB();
		int total = systemStatusDto.getMemorySwapTotalMB();
		int use = systemStatusDto.getMemorySwapUsedMB();
		if (free==0 && total==0 && use==0) return "";
		return free+"MB / "+total+"MB / "+use+"MB";
	}


	/**
	 * Formats a load fraction as a percentage string. Below 10 % it keeps one decimal, 0.0567 →
	 * i=56 → "5.6"; from 10 % it rounds to whole numbers, 0.1234 → i=123 → (123+5)/10 = "12".
	 * Negative values give "0".
	 */
	private String proz(double d) {
		if (d<0) return "0";
		// The +0.01 compensates for floating-point values that fall just below the next tenth of a
		// percent.
		int i = (int)(d*1000+0.01);
		if (i>99) return ""+(i+5)/10;
		return (i/10)+"."+(i%10);
	}

	/**
	 * Shows the last Docker load, the last host load, the host's one-minute average and the CPU
	 * count; a failing reading shows as 0.
	 */
	public String htmlCpuUsage() {

		double ud=0;
		double u=0;
		double um=0;

		try {
			ud = cpuTrendDtoDocker.getLastCpuLoad();
			u = cpuTrendDto.getLastCpuLoad();
			um = cpuTrendDto.getAvCpuLoadLastMinute();
		} catch (Exception | Error e) { }
		return proz(ud)+"% "+proz(u)+"% "+proz(um)+"% "+analyzeService.getCPUanzahl()+"CPUs";
	}

	/**
	 * Revision of the named container; when UpdateService knows a newer one, the current revision
	 * turns red with the available revision in brackets.
	 */
	public String rev(String containername) {
		String r = "";
		try {
			for (DockerContainerDto c : dockerStatus.getContainers()) {
				if (c.getName().equals(containername))
					r=c.getRevision();
			}
			// Without an available update the revision is returned plainly; an unknown container
			// gives "".
			if (!updateService.availableUpdate(containername)) return r;
			String ru = updateService.availableUpdateRevision(containername);

			String ret = "<span style='color:red;'>"+r+"</span>";
			if (ru.length()>0) ret += "("+ru+")";
			return ret;
		} catch(Exception e) { return r; }
	}

	/**
	 * Asks the edit service to reload its caches for all configured schools. When the edit service
	 * answers with an empty message, a success text is returned instead.
	 */
	public String reloadEditCaches() {
		String msg = "";
		try {
			RestEditLehrerKlasse relk = lettoService.getRestEditLehrerKlasse();
			if (relk==null)
				return "Edit-Service not running, cannot reload caches!";
			// The school list is passed as the space-separated short names from getSchulenString.
			String schulen = getSchulenString();
			if (schulen==null || schulen.trim().length()==0)
				return "No schools defined, cannot reload caches!";
			DtoAndMsg<String> result = relk.reloadCaches(schulen);
			msg = result.getMsg().getMeldung();
			if (msg==null || msg.trim().length()==0) msg="All caches reloaded successfully!";
		}
		catch (Exception ex) { msg+="Exception during reload of edit-service caches\n"; }
		return msg;
	}
}
