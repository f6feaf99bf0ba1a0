package at.letto.setupservice.service;

import at.letto.setup.dto.config.ConfigServiceDto;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltung der registrierten Plugins
 */
public class SetupPluginManagerService {

    private static final Logger logger = LoggerFactory.getLogger(SetupPluginManagerService.class);

    private final ImpSetupService impSetupService;

    public SetupPluginManagerService(ImpSetupService impSetupService) {
        this.impSetupService = impSetupService;
    }

    /**
     * Nach der Registrierung eines Plugins: die Javascript-Bibliotheken der Plugins werden von den Plugins
     * selbst ausgeliefert, hier werden nur die registrierten Plugins protokolliert
     */
    public void saveJsLibs() {
        List<ConfigServiceDto> plugins = impSetupService.getPlugins().getServices();
        for (ConfigServiceDto plugin : plugins)
            logger.info("Plugin registriert: " + plugin.getName() + " " + plugin.getUriIntern());
    }
}
