/*
 * Starts the setup service as a Spring Boot application that scans its own package plus shared
 * security, config, controller and database packages. It keeps the running context and the jar
 * manifest in static fields. The helpers find the jar directory, detect a Docker environment and
 * restart the service; restart needs main to have set the context first.
 */
package at.letto.setupservice;

import at.letto.setupservice.model.properties.LettoProperties;
import at.letto.tools.Cmd;
import at.letto.tools.ServerStatus;

import java.io.File;
import java.security.CodeSource;
import java.util.Map;
import java.util.jar.Manifest;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication(scanBasePackages = {
        "at.letto.setupservice",
        "at.letto.basespringboot.security",
        "at.letto.basespringboot.config",
        "at.letto.basespringboot.controller",
        "at.letto.databaseclient.config.mongo",
        "at.letto.databaseclient.service",
        "at.letto.databaseclient.repository",
})
public class SetupserviceApplication {

	public static ConfigurableApplicationContext context;
	public static Manifest manifest;

	// Takes the location of the class's code source and returns its parent directory; any failure,
	// such as a missing code source, returns an empty string.
	public static String getRootPath(Class mainClass) {
		try {
			CodeSource codeSource = mainClass.getProtectionDomain().getCodeSource();
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			return jarFile.getParentFile().getPath();
		} catch (Exception ex) {
			return "";
		}
	}

	public static boolean isDocker() {
		Map<String,String> env=System.getenv();
		// Any value other than "true" in any letter case, or an unset variable, counts as not
		// Docker.
		if (env.containsKey("SETUP_DOCKER") && env.get("SETUP_DOCKER").equalsIgnoreCase("true")) return true;
		return false;
	}

	public static void main(String[] args) {
		context=SpringApplication.run(SetupserviceApplication.class, args);
		try {
			// Runs after startup; if no manifest resource exists, the exception is ignored and
			// manifest stays null.
			manifest=new Manifest(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/MANIFEST.MF"));
		} catch (Exception ex) {}
	}

	public static  void restart() {
		ApplicationArguments args = context.getBean(ApplicationArguments.class);
		// On Linux only a restart.setup marker file is written before exit; on Windows the context
		// is closed and the batch file is launched first.
		Thread thread = new Thread(() -> {
			System.out.println("lettosetup soll neu gestartet werden!");
			if (ServerStatus.isLinux()) {
				try {
					File restartfile=new File(LettoProperties.ROOT_PATH + "/restart.setup");
					restartfile.createNewFile();
					System.out.println("lettosetup wird gestoppt.");
					System.exit(0);
				} catch (Exception ex) {}
			}
			if (ServerStatus.isWindows()) {
				context.close();
				Cmd.systemcall(LettoProperties.ROOT_PATH + "/startlettosetup.bat");
				System.out.println("startlettosetup.bat wurde gestartet! Setup wird beendet!");
				System.exit(0);
			}

			// Sofern es nicht gestoppt wurde, hat die Neu-Start Prozedur nicht funktioniert!
			System.out.println("lettosetup kann nicht neu gestartet werden!");
		});
		// Non-daemon, so the JVM keeps running until this thread calls System.exit.
		thread.setDaemon(false);
		thread.start();
	}
}
