package at.letto.setupservice.config;

import at.letto.setupservice.model.LettoSetupConfigFile;
import at.letto.setupservice.model.properties.LettoProperties;
import at.letto.setupservice.service.CmdService;

import java.io.File;

import lombok.Getter;

import org.springframework.context.annotation.Configuration;

/**
 * Alle Konfigurationen, die in jedem der Service gebraucht werden.
 */
@Configuration
public class SetupConfiguration {

    private MicroServiceConfiguration microServiceConfiguration;
    private CmdService cmdService;

    /** letto.conf des Setup-Services, wird beim Start von FinishStartup geladen */
    @Getter
    public LettoSetupConfigFile conf;

    public SetupConfiguration(MicroServiceConfiguration microServiceConfiguration, CmdService cmdService) {
        this.microServiceConfiguration = microServiceConfiguration;
        this.cmdService = cmdService;
        // bis FinishStartup die letto.conf lädt, gilt die vorhandene Datei oder die Voreinstellung
        conf = new LettoSetupConfigFile(LettoProperties.ROOT_PATH + "/letto.conf");
        if (!conf.existsPropertiesFile()) conf.setDockerpath(dockerPath());
    }

    private String dockerPath() {
        return microServiceConfiguration.getLettoSetupHostDocker().replaceAll("\\\\", "/");
    }

    /**
     * Erstkonfiguration: schreibt letto.conf mit den Voreinstellungen des Betriebssystems,
     * das Docker-Verzeichnis kommt aus der Konfiguration des Services.
     */
    public void erstConfiguration() {
        conf.setDockerpath(dockerPath());
        conf.setSetupLettoDocker(false);
        conf.setSetupLettoLocal(new File(conf.getPropertyString("letto_tomee_script_start")).isFile());
        conf.setSetupInit(true);
        conf.save();
    }

    /** Startet eine lokale LeTTo-Installation, wenn letto.conf eine nennt */
    public void startLeTTo() {
        if (!conf.getSetupLettoLocal()) return;
        File startScript = new File(conf.getPropertyString("letto_tomee_script_start"));
        if (!startScript.isFile()) return;
        cmdService.cmdBackground("", startScript.getAbsoluteFile().getParent(), new String[]{startScript.getAbsolutePath()});
    }
}
