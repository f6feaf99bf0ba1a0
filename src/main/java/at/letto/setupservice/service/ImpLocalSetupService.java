/*
 * Implements the local setup REST interface by passing work on. Shell commands go to CmdService,
 * and start, restart, stop and update of the setup and proxy containers go to SetupUpdateService.
 * Every delegated call except the foreground command run gets a path from welcome(), which depends
 * on whether MicroServiceConfiguration reports that the setup runs in Docker. The lifecycle
 * methods return fixed texts that do not reflect how the job ends.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setup.dto.CmdResultDto;
import at.letto.setup.dto.CommandDto;
import at.letto.setup.restclient.LocalSetupService;
import at.letto.setupservice.config.MicroServiceConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImpLocalSetupService implements LocalSetupService {
    @Autowired
    CmdService cmdService;

    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    SetupUpdateService setupUpdateService;

    @Override
    public boolean ping() {
        return true;
    }

    public String welcome() {
        // Path handed to CmdService and SetupUpdateService. The config variant is used when the
        // setup runs as a Docker container.
        return microServiceConfiguration.isSetupDocker() ? "/config/session/welcome" : "/setup/session/welcome";
    }

    @Override
    public CmdResultDto callCommand(CommandDto dto) {
        CmdThread t;
        // A timeout of 0 runs the script in the background with the base directory and welcome
        // path. Any other value runs it in the foreground with that timeout and without the base
        // directory. The returned DTO holds the thread's id, finished flag and HTML output as they
        // are at that moment.
        if (dto.getTimeoutMillis() == 0) {
            t = cmdService.cmdScriptBackground(welcome(),dto.getBasedir(),dto.getCommands());
        } else {
            t = cmdService.cmdScriptForeground(dto.getTimeoutMillis(),true,dto.getCommands());
        }
        return new CmdResultDto(t.getId(),t.isFinished(),t.getHtmlOutput());
    }

    @Override
    public String setupDockerStart() {
        setupUpdateService.setupStart(welcome());
        return "setup docker container start as background Job!";
    }

    @Override
    public String setupDockerRestart() {
        setupUpdateService.setupRestart(welcome());
        return  "setup docker container restart as background Job!";
    }

    @Override
    public String setupDockerStop() {
        setupUpdateService.setupStop(welcome());
        return  "setup docker container stop as background Job!";
    }

    @Override
    public String setupDockerUpdate() {
        setupUpdateService.setupUpdate(welcome());
        return  "setup docker container update as background Job!";
    }

    @Override
    public String lettoDockerStart() {
        setupUpdateService.dockerProxyStart(welcome());
        return  "Proxy docker container start as background Job!";
    }

    @Override
    public String lettoDockerRestart() {
        setupUpdateService.dockerProxyRestart(welcome());
        return  "Proxy docker container restart as background Job!";
    }

    @Override
    public String lettoDockerStop() {
        setupUpdateService.dockerProxyStop(welcome());
        return  "Proxy docker container stop as background Job!";
    }

    @Override
    public String lettoDockerUpdate() {
        setupUpdateService.dockerProxyUpdate(welcome());
        return  "Proxy docker container update as background Job!";
    }

}
