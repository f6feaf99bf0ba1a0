/*
 * Reads and writes the LDAP settings kept as LDAP_* variables in the env file held by
 * DockerService's configuration, and serves the LDAP configuration page. The load methods copy six
 * variables into either the injected LdapBean or a form LdapModel, setting each field to a default
 * first. The save methods write the same keys back in text forms that the load methods read. The
 * ldapConfig endpoint loads the model on a plain visit; on a button press it saves and redirects,
 * reloads, cancels, or tests a login against the entered server settings before rendering
 * ldapconfig.
 */
package at.letto.setupservice.controller.http;

import at.letto.basespringboot.security.MessageService;
import at.letto.databaseclient.service.LettoUserLoginService;
import at.letto.login.dto.CheckLoginADResponseDto;
import at.letto.setupservice.beans.LdapBean;
import at.letto.setupservice.beans.SessionBean;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.model.LdapModel;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.LettoService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LdapConfigController{

    private Logger logger = LoggerFactory.getLogger(UserInfoController.class);

    /** Service-Bean */
    @Autowired
    private DockerService dockerService;

    @Autowired private LettoUserLoginService lettoUserLoginService;

    @Autowired
    private LettoService lettoService;

    @Autowired
    private MessageService messageService;

    @Autowired private MicroServiceConfiguration microServiceConfiguration;

    /** Session-Bean */
    @Resource(name="sessionBean")
    SessionBean sessionBean;

    /** LDAP-Bean */
    @Resource(name = "ldapBean")
    LdapBean ldapBean;

    /**
     * Each field is first set to its default (mode 0, empty strings, both switches off) and is
     * only overwritten when its key exists and yields a non-null value. So an absent key never
     * leaves a value from an earlier load in the bean.
     */
    public void loadLdapBean() {
        LettoEnvFile lettoEnvFile = dockerService.dockerConfiguration.getLettoEnvFile();
        ldapBean.setLdapMode(0);
        if (lettoEnvFile.containsKey("LDAP_MODE")) {
            // If getVarInteger gives null, the mode keeps its default of 0.
            Integer mode = lettoEnvFile.getVarInteger("LDAP_MODE");
            if (mode != null) ldapBean.setLdapMode(mode);
        }
        ldapBean.setAdServer("");
        if (lettoEnvFile.containsKey("LDAP_AD_SERVER")) {
            String adServer = lettoEnvFile.getVar("LDAP_AD_SERVER");
            if (adServer != null) ldapBean.setAdServer(adServer);
        }
        ldapBean.setLdapServer("");
        if (lettoEnvFile.containsKey("LDAP_SERVER")) {
            String ldapServer = lettoEnvFile.getVar("LDAP_SERVER");
            if (ldapServer != null) ldapBean.setLdapServer(ldapServer);
        }
        ldapBean.setDomain("");
        if (lettoEnvFile.containsKey("LDAP_DOMAIN")) {
            String domain = lettoEnvFile.getVar("LDAP_DOMAIN");
            if (domain != null) ldapBean.setDomain(domain);
        }
        ldapBean.setDoLogging(false);
        if (lettoEnvFile.containsKey("LDAP_LOGGING")) {
            String doLogging = lettoEnvFile.getVar("LDAP_LOGGING");
            if (doLogging != null) {
                // The value is trimmed and lowercased before matching, so " ON " or "True" turn
                // logging on, while any other text such as "yes" or "off" leaves it false. The
                // three accepted cases fall through to the single setter.
                doLogging = doLogging.trim().toLowerCase();
                switch (doLogging) {
                    case "on":
                    case "true":
                    case "1":
                        ldapBean.setDoLogging(true);
                }
            }
        }
        ldapBean.setDoLdapLogin(false);
        if (lettoEnvFile.containsKey("LDAP_LOGIN")) {
            String doLogin = lettoEnvFile.getVar("LDAP_LOGIN");
            if (doLogin != null) {
                doLogin = doLogin.trim().toLowerCase();
                switch (doLogin) {
                    case "on":
                    case "true":
                    case "1":
                        ldapBean.setDoLdapLogin(true);
                }
            }
        }
    }

    /**
     * Sets the six keys on the env file object, writing both switches as on or off, which the load
     * methods map back to true and false.
     */
    public void saveLdapBean() {
        LettoEnvFile lettoEnvFile = dockerService.dockerConfiguration.getLettoEnvFile();
        lettoEnvFile.setVar("LDAP_MODE", ldapBean.getLdapMode());
        lettoEnvFile.setVar("LDAP_AD_SERVER", ldapBean.getAdServer());
        lettoEnvFile.setVar("LDAP_SERVER", ldapBean.getLdapServer());
        lettoEnvFile.setVar("LDAP_DOMAIN", ldapBean.getDomain());
        lettoEnvFile.setVar("LDAP_LOGGING", ldapBean.isDoLogging() ? "on":"off");
        lettoEnvFile.setVar("LDAP_LOGIN", ldapBean.isDoLdapLogin() ? "on":"off");
    }

    /**
     * Follows the same defaults-then-override rules as loadLdapBean, but fills the form model. It
     * runs on a first visit and for the reload button, where it replaces any unsaved form edits
     * with the file's values.
     */
    public void loadLdapModel(LdapModel ldapModel) {
        LettoEnvFile lettoEnvFile = dockerService.dockerConfiguration.getLettoEnvFile();
        ldapModel.setLdapMode(0);
        if (lettoEnvFile.containsKey("LDAP_MODE")) {
            Integer mode = lettoEnvFile.getVarInteger("LDAP_MODE");
            if (mode != null) ldapModel.setLdapMode(mode);
        }
        ldapModel.setAdServer("");
        if (lettoEnvFile.containsKey("LDAP_AD_SERVER")) {
            String adServer = lettoEnvFile.getVar("LDAP_AD_SERVER");
            if (adServer != null) ldapModel.setAdServer(adServer);
        }
        ldapModel.setLdapServer("");
        if (lettoEnvFile.containsKey("LDAP_SERVER")) {
            String ldapServer = lettoEnvFile.getVar("LDAP_SERVER");
            if (ldapServer != null) ldapModel.setLdapServer(ldapServer);
        }
        ldapModel.setDomain("");
        if (lettoEnvFile.containsKey("LDAP_DOMAIN")) {
            String domain = lettoEnvFile.getVar("LDAP_DOMAIN");
            if (domain != null) ldapModel.setDomain(domain);
        }
        ldapModel.setDoLogging(false);
        if (lettoEnvFile.containsKey("LDAP_LOGGING")) {
            String doLogging = lettoEnvFile.getVar("LDAP_LOGGING");
            if (doLogging != null) {
                doLogging = doLogging.trim().toLowerCase();
                switch (doLogging) {
                    case "on":
                    case "true":
                    case "1":
                        ldapModel.setDoLogging(true);
                }
            }
        }
        ldapModel.setDoLdapLogin(false);
        if (lettoEnvFile.containsKey("LDAP_LOGIN")) {
            String doLogin = lettoEnvFile.getVar("LDAP_LOGIN");
            if (doLogin != null) {
                doLogin = doLogin.trim().toLowerCase();
                switch (doLogin) {
                    case "on":
                    case "true":
                    case "1":
                        ldapModel.setDoLdapLogin(true);
                }
            }
        }
    }

    /**
     * Sets the same six keys as saveLdapBean, then calls writeFile on the env file object.
     */
    public void saveLdapModel(LdapModel ldapModel) {
        LettoEnvFile lettoEnvFile = dockerService.dockerConfiguration.getLettoEnvFile();
        lettoEnvFile.setVar("LDAP_MODE", ldapModel.getLdapMode());
        lettoEnvFile.setVar("LDAP_AD_SERVER", ldapModel.getAdServer());
        lettoEnvFile.setVar("LDAP_SERVER", ldapModel.getLdapServer());
        lettoEnvFile.setVar("LDAP_DOMAIN", ldapModel.getDomain());
        lettoEnvFile.setVar("LDAP_LOGGING", ldapModel.isDoLogging() ? "on":"off");
        lettoEnvFile.setVar("LDAP_LOGIN", ldapModel.isDoLdapLogin() ? "on":"off");
        lettoEnvFile.writeFile();
    }

    /**
     * LDAP Konfiguration
     * @param ldapModel
     * @param model
     */
    @RequestMapping("/config/session/admin/ldap")
    public String ldapConfig(@ModelAttribute LdapModel ldapModel, Model model) {
        String msg = "";
        model.addAttribute("dockerService",dockerService);
        model.addAttribute("action", "/config/session/admin/ldap");

        // Reset on every request, so a login test result appears only on the response to the login
        // button.
        model.addAttribute("loginmsg", "");

        // Without an action the form is filled from the env file. With an action the posted form
        // values are kept, unless reload replaces them.
        String button = ldapModel.getUserAction();
        if (button != null) {
            switch (button) {
                case "cancel" -> {
                    return "redirect:/config/session/admin/users";
                }
                // Saves the posted form values rather than the stored ones, then goes to the user
                // administration page, which cancel also does without saving.
                case "save" -> {
                    saveLdapModel(ldapModel);
                    return "redirect:/config/session/admin/users";
                }
                case "reload" -> loadLdapModel(ldapModel);
                case "login" -> {
                    // The test uses the server, domain and mode currently in the form, so settings
                    // can be checked before they are saved. Only the HTML info from the response
                    // is added to the page.
                    CheckLoginADResponseDto response = lettoService.getLoginService().checkUserPasswordAD(
                            ldapModel.getUsername(), ldapModel.getPassword(), ldapModel.getAdServer(), ldapModel.getLdapServer(), ldapModel.getDomain(), ldapModel.getLdapMode()
                    );
                    String loginmsg = "Login "+(response.isSuccess() ? "OK":"FAIL")+" ";
                    loginmsg += response.getConnectionInfo();
                    loginmsg += " SCHOOL:"+response.getSchool();
                    model.addAttribute("loginmsg", response.getHtmlInfo());
                }
            }
        } else loadLdapModel(ldapModel);

        model.addAttribute("msg", msg);
        model.addAttribute("model", ldapModel);

        return "ldapconfig";
    }

}
