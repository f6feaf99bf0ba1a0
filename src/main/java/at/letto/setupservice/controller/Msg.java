package at.letto.setupservice.controller;

import at.letto.setupservice.service.DockerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**Meldungsseite: zeigt eine Meldung an, OK führt zum Backlink zurück.
 */
@Controller
public class Msg {

    @Autowired
    private DockerService dockerService;

    /**Meldung in das Model laden
     *
     * @param type     Art der Meldung
     * @param model    Model der Seite
     * @param backlink Seite, zu der OK zurückführt
     * @param text     Meldung
     * @param detail   weitere Information
     * @return String Name des HTML-Templates
     */
    public static String message(MsgType type, Model model, String backlink, String text, String detail) {
        model.addAttribute("msgType", type);
        model.addAttribute("msgText", text);
        model.addAttribute("msgDetail", detail);
        model.addAttribute("backlink", backlink);
        model.addAttribute("action", backlink!=null && backlink.startsWith("/config") ? "/config/session/message" : "/setup/session/message");
        return "message";
    }

    @RequestMapping("/config/session/message")
    public String messageDocker(@RequestParam(required = false) String userAction, @RequestParam(required = false) String backlink, Model model) {
        return messagePage(userAction, backlink, model);
    }

    @RequestMapping("/setup/session/message")
    public String messageLocal(@RequestParam(required = false) String userAction, @RequestParam(required = false) String backlink, Model model) {
        return messagePage(userAction, backlink, model);
    }

    private String messagePage(String userAction, String backlink, Model model) {
        if (backlink==null || backlink.length()==0) backlink = dockerService.welcomeEP();
        if ("ok".equals(userAction)) return "redirect:" + backlink;
        model.addAttribute("dockerService", dockerService);
        return message(MsgType.INFO, model, backlink, "", "");
    }
}
