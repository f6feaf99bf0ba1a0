/*
 * Handles login and logout for two URL families: /config for the Docker-based setup and /setup for
 * the local one. A login arrives either as a temporary token, which is exchanged for a JWT, or as
 * a form with name and password. The form is tried first against the login service and then, for
 * the name admin only, against the setup user check. A global token is stored in three places: the
 * setup component, the Spring security context and a session created by the login service. A token
 * that is not global is forwarded to a temp-token URI instead, and logout clears the same three
 * places.
 */
package at.letto.setupservice.controller;

import at.letto.login.restclient.RestLoginService;
import at.letto.security.JwtAuthentication;
import at.letto.security.LettoToken;
import at.letto.setupservice.component.LettoSetupComponent;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.model.LoginModel;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.LettoService;
import at.letto.setupservice.service.LoginService;
import at.letto.setupservice.service.SetupUserDetailsService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LoginController {


    @Autowired
    private LettoSetupComponent lettoSetupComponent;
    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    @Autowired
    private SetupUserDetailsService setupUserDetailsService;
    @Autowired
    private LettoService lettoService;
    @Autowired
    private AnalyzeService analyzeService;
    @Autowired
    private LoginService loginService;

    @Autowired
	private DockerService dockerService;

    /**
     * Exchanges the temporary token for a JWT using the server secret and decodes it with the JWT
     * secret. It then stores the token in the component, the security context and the session, in
     * that order. Any exception skips the remaining steps, but the redirect to the welcome page is
     * returned either way.
     */
    @GetMapping("/setup/open/tokenlogin")
    public String tokenLoginLocal(@RequestParam final String token, HttpServletRequest request) {
        try {
            String jwts = lettoService.getLoginService().jwtTokenFromTempToken(microServiceConfiguration.getServerSecret(), token); //Ticket abholen
            LettoToken lettoToken = new LettoToken(jwts, microServiceConfiguration.getJwtSecret());
            lettoSetupComponent.setLettoToken(lettoToken);
            SecurityContextHolder.getContext().setAuthentication(new JwtAuthentication(lettoToken));
            loginService.createSession(request, lettoToken);
        } catch (Exception e) { }
        return "redirect:/setup/session/welcome";
    }

    /**
     * Does the same exchange as the local variant; only the target differs. The target is chosen
     * by the setup-docker flag, so this /config entry point lands on /setup/session/welcome when
     * that flag is false.
     */
    @GetMapping("/config/open/tokenlogin")
    public String tokenLogin(@RequestParam final String token, HttpServletRequest request) {
        try {
            String jwts = lettoService.getLoginService().jwtTokenFromTempToken(microServiceConfiguration.getServerSecret(), token); //Ticket abholen
            LettoToken lettoToken = new LettoToken(jwts, microServiceConfiguration.getJwtSecret());
            lettoSetupComponent.setLettoToken(lettoToken);
            SecurityContextHolder.getContext().setAuthentication(new JwtAuthentication(lettoToken));
            loginService.createSession(request, lettoToken);
        } catch (Exception e) { }
        return "redirect:" + (microServiceConfiguration.isSetupDocker() ? "/config/session/welcome" : "/setup/session/welcome");
    }

    /**
     * Records the request URL before redirecting to the form, and the form handler records it
     * again on the follow-up request.
     */
    @RequestMapping("/config/open/login")
    public String login(@ModelAttribute LoginModel loginModel, Model model, HttpServletRequest request) {
        analyzeService.analyzeRequestUrl(request);
        return "redirect:/config/open/loginletto";
    }

    @RequestMapping("/setup/open/login")
    public String loginLocal(@ModelAttribute LoginModel loginModel, Model model, HttpServletRequest request) {
        analyzeService.analyzeRequestUrl(request);
        return "redirect:/setup/open/loginletto";
    }

    @RequestMapping("/config/open/loginletto")
    public String loginForm(@ModelAttribute LoginModel loginModel, Model model, HttpServletRequest request, HttpServletResponse response)  {
        // The docker flag is fixed by the path here, unlike in tokenLogin where it is read from
        // the configuration. It only chooses the welcome target and the form action.
        return loginForm(loginModel, model, request, true);
    }

    @RequestMapping("/setup/open/loginletto")
    public String loginFormLocal(@ModelAttribute LoginModel loginModel, Model model, HttpServletRequest request, HttpServletResponse response)  {
        return loginForm(loginModel, model, request, false);
    }

    /**
     * Shared form handler: if the name or password is empty, it just renders the form with an
     * empty message. Otherwise it asks the login service and, when that gives no token and the
     * name is admin, the setup user check. A global token logs in here, and any other token is
     * forwarded to its temp-token URI. When neither check gives a token, the form is shown again
     * with an empty message and the password blanked.
     */
    private String loginForm(@ModelAttribute LoginModel loginModel, Model model, HttpServletRequest request, boolean docker)  {
        analyzeService.analyzeRequestUrl(request);
        String msg = "";
        if((loginModel!=null)&&(loginModel.getName().length()>0)&&(loginModel.getPasswort().length()>0)) {
            // Any exception in this block puts its message into msg, sets paramerror and
            // redisplays the form. On that path the password field is not blanked.
            try {
                String username = loginModel.getName();
                String password = loginModel.getPasswort();
                Integer.valueOf(loginModel.getIdSchule());
                loginModel.getSchule();
                RestLoginService loginService = lettoService.getLoginService();
                LettoToken lettoToken = null;
                // The rest client may be null; then only the admin fallback can produce a token.
                if (loginService != null) {
                    lettoToken = loginService.jwtLogin(username, password, "", microServiceConfiguration.getJwtSecret());
                }
                String redirection = (docker ? "/config/session/welcome" : "/setup/session/welcome");
                // The fallback runs only when the login service returned no token, so an admin
                // known to the login service takes precedence over the setup user check.
                if (lettoToken==null && username.equals("admin")) { // Direktlogin auf setupservice
                    lettoToken = setupUserDetailsService.checkSetupUsernamePassword(username, password);
                }
                if (lettoToken!=null) {
                    if (lettoToken.isGlobal()) { // Direktlogin auf setupservice
                        JwtAuthentication jwtAuthentication = new JwtAuthentication(lettoToken);
                        SecurityContextHolder.getContext().setAuthentication(jwtAuthentication);
                        lettoSetupComponent.setLettoToken(lettoToken);
                        this.loginService.createSession(request, lettoToken);
                        dockerService.analyzeBackground(true); // Services im Hintergrund analysieren
                        return "redirect:" + redirection;
                    }
                    // Login auf Schulebene mit Redirect auf die Temp-Token-URI
                    String uri = lettoService.getLoginService().jwtGetTempTokenUri(lettoToken.getToken());
                    if ((uri != null) && (uri.length() > 0)) {
                        return "redirect:" +  uri;
                    } else
                        msg = "Login fehlerhaft!";
                }
                loginModel.setPasswort("");
            } catch (Exception ex) {
                msg = ex.getMessage();
                model.addAttribute("paramerror", true);
            }
        }
        // The action attribute makes the form post back to the same URL family, so the docker flag
        // stays the same across repeated attempts.
        model.addAttribute("loginModel", loginModel);
        model.addAttribute("test", "ABC");
        model.addAttribute("msg", msg);
        model.addAttribute("action", docker ? "/config/open/loginletto" : "/setup/open/loginletto");
        model.addAttribute("dockerService", dockerService);
        return "loginletto";
    }

    // Logout SetupService
    @GetMapping("/config/open/logout")
    public String logoutPage(HttpServletRequest request, HttpServletResponse response) {
        // The authentication is read before anything is cleared because the logout handler needs
        // it. If nobody is logged in, the token and session are still cleared and only the handler
        // call is skipped.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        lettoSetupComponent.setLettoToken(null);
        loginService.destroySession();
        if (auth != null) {
            new SecurityContextLogoutHandler().logout(request, response, auth);
        }
        return "redirect:/config/open/login";
    }

    @GetMapping("/setup/open/logout")
    public String logoutPageLocal(HttpServletRequest request, HttpServletResponse response) {
        // Mirrors the /config logout; only the redirect back to the login page differs.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        lettoSetupComponent.setLettoToken(null);
        loginService.destroySession();
        if (auth != null) {
            new SecurityContextLogoutHandler().logout(request, response, auth);
        }
        return "redirect:/setup/open/login";
    }

}
