package at.letto.setupservice.controller;

import at.letto.setupservice.controller.http.HttpInitEnvController;
import at.letto.setupservice.model.WelcomeDto;
import at.letto.setupservice.service.DockerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**Controller der Startseite nach dem Login.
 *
 */
@Controller
public class WelcomeController {

    @Autowired
    private DockerService          dockerService;
    @Autowired
    private HttpInitEnvController  httpInitEnvController;

    @RequestMapping("/config/session/welcome")
    public String welcomeDocker(@ModelAttribute WelcomeDto welcomeDto, Model model) {
        return welcome(welcomeDto, model);
    }

    @RequestMapping("/setup/session/welcome")
    public String welcomeLocal(@ModelAttribute WelcomeDto welcomeDto, Model model) {
        return welcome(welcomeDto, model);
    }

    /**Analyse des Docker-Systems durchführen und dann die Startseite anzeigen */
    @RequestMapping("/config/session/welcomeanalyze")
    public String welcomeAnalyzeDocker() {
        return welcomeAnalyze();
    }

    @RequestMapping("/setup/session/welcomeanalyze")
    public String welcomeAnalyze() {
        dockerService.analyze(true);
        return "redirect:" + dockerService.welcomeEP();
    }

    /**Konfiguration speichern, neu laden und dann die Startseite anzeigen */
    @RequestMapping("/config/session/reload")
    public String reloadDocker() {
        return reload();
    }

    @RequestMapping("/setup/session/reload")
    public String reload() {
        dockerService.saveAndReloadConfiguration();
        return "redirect:" + dockerService.welcomeEP();
    }

    /**Startseite: ohne Docker-Konfiguration geht es zur Initialisierung, sonst wird der Status angezeigt,
     * den die Seite über welcomeinfo laufend nachlädt.
     *
     * @return String Weiterleitung zum HTML-Template
     */
    private String welcome(WelcomeDto welcomeDto, Model model) {
        if (dockerService.needDockerInit()) return httpInitEnvController.redirectDockerInit(model);
        model.addAttribute("dockerService", dockerService);
        model.addAttribute("welcomeDto", welcomeDto);
        model.addAttribute("action", dockerService.welcomeEP());
        model.addAttribute("msg", "");
        return "welcome";
    }
}
