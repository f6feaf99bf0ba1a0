/*
 * Serves a Docker status page for the current environment and runs Docker commands chosen by a
 * form button. The two mapped endpoints differ only in the form action they store in the model, so
 * the page posts back to the route it came from. Both hand off to dockerLettoStatus, which reads
 * the user action, runs the matching docker command through CmdService, asks DockerService to
 * recompute its status, and puts a result message in the model before rendering the
 * dockerlettostatus view. Actions that target a container, network or volume carry that name
 * directly after a fixed prefix.
 */
package at.letto.setupservice.controller.http;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.controller.FileViewController;
import at.letto.setupservice.model.DockerInitEnvDto;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DockerService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class HttpLettoStatusController{

    @Autowired private DockerService dockerService;

    @Autowired private CmdService cmdService;

    @Autowired private FileViewController fileViewController;

    /**
     * Anzeige der Container des aktuellen Docker Environments über das Config-Interface
     * @param dockerInitEnvDto Formulardaten mit der Benutzeraktion
     * @param request HTTP-Request
     * @param model Seite
     * @return HTML Seite im Browser
     */
    @RequestMapping("/config/session/admin/dockerlettostatus")
    public String dockerLettoStatusDocker(@ModelAttribute DockerInitEnvDto dockerInitEnvDto, HttpServletRequest request, Model model ) {
        // The rendered form posts to this action, so later clicks stay on the config route. It is
        // set before delegating so the shared method need not know which route was used.
        model.addAttribute("action","/config/session/admin/dockerlettostatus");
        return dockerLettoStatus(dockerInitEnvDto,request,model);
    }

    /**
     * Anzeige der Container des aktuellen Docker Environments über das Setup-Interface
     * @param dockerInitEnvDto Formulardaten mit der Benutzeraktion
     * @param request HTTP-Request
     * @param model Seite
     * @return HTML Seite im Browser
     */
    @RequestMapping("/setup/session/admin/dockerlettostatus")
    public String dockerLettoStatusLocal(@ModelAttribute DockerInitEnvDto dockerInitEnvDto, HttpServletRequest request, Model model) {
        // Same as the config route, except that the form's later posts go to the setup route.
        model.addAttribute("action","/setup/session/admin/dockerlettostatus");
        return dockerLettoStatus(dockerInitEnvDto,request,model);
    }

    /**
     * Anzeige der Container des aktuellen Docker Environments
     * @param dockerInitEnvDto Formulardaten mit der Benutzeraktion
     * @param request HTTP-Request
     * @param model Seite
     * @return HTML Seite im Browser
     */
    public String dockerLettoStatus(@ModelAttribute DockerInitEnvDto dockerInitEnvDto, HttpServletRequest request, Model model ) {
        // Put into the model so the template can read the container, network and volume state
        // straight from the service.
        model.addAttribute("dockerService",dockerService);

        String msg = "";

        // A null action means a plain page load with no button pressed: the switch is skipped and
        // the page renders with an empty message.
        String button = dockerInitEnvDto.getUserAction();
        if (button != null) {
            switch (button) {
                // Only refresh starts a new analysis. The reload case does nothing and simply
                // re-renders the page with the status DockerService already holds.
                case "refresh" -> dockerService.analyzeBackground(false);
                case "reload" -> {
                }
                case "back" -> {return "redirect:"+dockerService.welcomeEP();}
                case "systemPrune" -> {
                    // The prune runs in the foreground. calcDockerStatus then recomputes the
                    // state, so the page no longer lists what the prune removed. The message ends
                    // with output that lastOutputLine(3) takes from the finished command thread.
                    CmdThread t = cmdService.cmdScriptForeground(40000, "docker system prune -a -f");
                    dockerService.calcDockerStatus();
                    msg = "Docker system pruned! "+t.lastOutputLine(3);
                }
                case "imagesPrune" -> {
                    CmdThread t = cmdService.cmdScriptForeground(40000, "docker image prune -a -f");
                    dockerService.calcDockerStatus();
                    msg = "Docker system pruned! "+t.lastOutputLine(3);
                }
                case "volumePrune" -> {
                    CmdThread t = cmdService.cmdScriptForeground(10000, "docker volume prune -f");
                    dockerService.calcDockerStatus();
                    msg = "Docker volumes pruned! "+t.lastOutputLine(3);
                }
                case "networkPrune" -> {
                    CmdThread t = cmdService.cmdScriptForeground(2000, "docker network prune -f");
                    dockerService.calcDockerStatus();
                    msg = "Docker networks pruned! "+t.lastOutputLine(3);
                }
                // Every other action is a prefix followed by a target name. For example,
                // Restartweb goes through substring(7), which drops the seven letters of Restart
                // and leaves web, giving docker restart web. Each substring argument equals its
                // prefix length, so changing a prefix means changing that number too. An action
                // matching no prefix runs nothing and just re-renders the page.
                default -> {
                    if (button.startsWith("Log")) {
                        String container = button.substring(3);
                        // An empty name, as from the bare action Log, skips this branch and the
                        // status page renders. Otherwise the log viewer page is returned instead,
                        // given the status endpoint as its way back.
                        if (container.length() > 0)
                            return fileViewController.viewLogfile(container,model,dockerService.dockerLettoStatusEP());
                    } else if (button.startsWith("Start")) {
                        String container = button.substring(5);
                        // A name that fails isDockerName runs no command and leaves msg empty, so
                        // the page renders as if no button had been pressed.
                        if (isDockerName(container)) {
                            cmdService.cmdScriptForeground(2000, "docker start " + container);
                            dockerService.calcDockerStatus();
                            msg = "container " + container + " started!";
                        }
                    } else if (button.startsWith("Stop")) {
                        String container = button.substring(4);
                        if (isDockerName(container)) {
                            cmdService.cmdScriptForeground(2000, "docker stop " + container);
                            dockerService.calcDockerStatus();
                            msg = "container " + container + " stopped!";
                        }
                    } else if (button.startsWith("Restart")) {
                        String container = button.substring(7);
                        if (isDockerName(container)) {
                            cmdService.cmdScriptForeground(2000, "docker restart " + container);
                            dockerService.calcDockerStatus();
                            msg = "container " + container + " restarted!";
                        }
                    } else if (button.startsWith("Remove")) {
                        String container = button.substring(6);
                        if (isDockerName(container)) {
                            cmdService.cmdScriptForeground(2000, "docker rm " + container);
                            dockerService.calcDockerStatus();
                            msg = "container " + container + " removed!";
                        }
                    } else if (button.startsWith("NWcreate")) {
                        String networkname = button.substring(8);
                        if (isDockerName(networkname)) {
                            cmdService.cmdScriptForeground(2000, "docker network create " + networkname);
                            dockerService.calcDockerStatus();
                            msg = "network " + networkname + " created!";
                        }
                    } else if (button.startsWith("VOLcreate")) {
                        String volumename = button.substring(9);
                        if (isDockerName(volumename)) {
                            cmdService.cmdScriptForeground(2000, "docker volume create " + volumename);
                            dockerService.calcDockerStatus();
                            msg = "volume " + volumename + " created!";
                        }
                    } else if (button.startsWith("VOLclear")) {
                        String volumename = button.substring(8);
                        if (isDockerName(volumename)) {
                            // Clearing is a remove followed by a create of the same name, passed
                            // in one call. VOLclearpgdata, for example, removes pgdata and creates
                            // it again, so the volume comes back empty under its old name.
                            cmdService.cmdScriptForeground(2000, "docker volume rm " + volumename, "docker volume create " + volumename);
                            msg = "volume " + volumename + " cleared!";
                            dockerService.calcDockerStatus();
                        }
                    } else if (button.startsWith("DN")) {
                        String networkname = button.substring(2);
                        if (isDockerName(networkname)) {
                            cmdService.cmdScriptForeground(2000, "docker network rm " + networkname);
                            msg = "network " + networkname + " deleted!";
                            dockerService.calcDockerStatus();
                        }
                    } else if (button.startsWith("DV")) {
                        String volumename = button.substring(2);
                        if (isDockerName(volumename)) {
                            cmdService.cmdScriptForeground(2000, "docker volume rm " + volumename);
                            msg = "volume " + volumename + " deleted!";
                            dockerService.calcDockerStatus();
                        }
                    }
                }
            }
        }

        model.addAttribute("msg",msg);
        return "dockerlettostatus";
    }

    /** prüft, ob der Name ein gültiger Docker-Name ohne Shell-Sonderzeichen ist */
    private static boolean isDockerName(String name) {
        // The first character must be a letter or digit, and the rest letters, digits, underscore,
        // dot or hyphen. matches requires the whole string to fit, so web-1 passes, while an empty
        // name, -x or web;ls fail and no command is built from them.
        return name.matches("[a-zA-Z0-9][a-zA-Z0-9_.-]*");
    }

}
