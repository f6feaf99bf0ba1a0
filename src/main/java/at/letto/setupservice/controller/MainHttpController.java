/*
 * Redirects the root and the bare /config and /setup paths to a login or welcome page, and renders
 * the teacher and student views with the current user's name. The root picks its login page from
 * the setup-docker flag. Each path with or without a trailing slash redirects to the same welcome
 * page.
 */
package at.letto.setupservice.controller;

import at.letto.security.JwtAuthentication;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.service.DockerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class MainHttpController {
    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

	@Autowired
	private DockerService dockerService;

	@RequestMapping({"/"})
    public String root() {
        return "redirect:" + (microServiceConfiguration.isSetupDocker() ? "/config/open/login" : "/setup/open/login");
    }

    @RequestMapping({"/config"})
    public String service() {
        return "redirect:/config/session/welcome";
    }

    @RequestMapping({"/config/"})
    public String serviceBS() {
        return "redirect:/config/session/welcome";
    }

    @RequestMapping({"/setup"})
    public String servicelocal() {
        return "redirect:/setup/session/welcome";
    }

    @RequestMapping({"/setup/"})
    public String servicelocalBS() {
        return "redirect:/setup/session/welcome";
    }

    @RequestMapping("/config/api/teacher/lehrer")
    public String lehrer(Model model) {
        try {
            // The cast fails when the current authentication is not a JwtAuthentication, and a
            // null authentication fails at getName. Both are caught, so the view then renders
            // without a username attribute.
            JwtAuthentication auth = (JwtAuthentication) SecurityContextHolder.getContext().getAuthentication();
            model.addAttribute("username", auth.getName());
        } catch (Exception e) {
        }
		model.addAttribute("dockerService", dockerService);
        return "lehrer";
    }

    @RequestMapping("/config/api/student/schueler")
    public String schueler(Model model) {
		// This adds dockerService before the try, while the teacher view adds it after. Both views
		// receive it in every case.
		model.addAttribute("dockerService", dockerService);
		try {
            JwtAuthentication auth = (JwtAuthentication) SecurityContextHolder.getContext().getAuthentication();
            model.addAttribute("username", auth.getName());
        } catch (Exception e) {
        }
        return "schueler";
    }
}
