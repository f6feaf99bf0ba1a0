package at.letto.setupservice.controller;

import at.letto.basespringboot.cmd.CmdDto;
import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.SetupConfiguration;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.UpdateService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**Controller fuer alle Commands, die vom Browser aus gestartet werden.
 *
 *
 */
@Controller
public class CommandController {

    @Autowired
    private SetupConfiguration     config;
    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    @Autowired
    private DockerConfiguration dockerConfiguration;
    @Autowired
    private AnalyzeService         analyzeService;
    @Autowired
    private UpdateService          updateService;
    @Autowired
    private CmdService             cmdService;
    @Autowired
    private DockerService          dockerService;

    /**Command-Controller, wird vom Formular selber verwendet
     *
     * @return String Weiterleitung zum HTML-Template
     */
    @RequestMapping("/config/session/admin/cmd")
    public String cmdDocker(@ModelAttribute CmdDto cmdDto, HttpServletRequest request, Model model) {
        return cmd(cmdDto,request,model);
    }

    @RequestMapping("/setup/session/admin/cmd")
    public String cmdLocal(@ModelAttribute CmdDto cmdDto, HttpServletRequest request, Model model) {
        return cmd(cmdDto,request,model);
    }

    /**Command-Controller, wird vom Formular selber verwendet
     *
     * @return String Weiterleitung zum HTML-Template
     */
    public String cmd(@ModelAttribute CmdDto cmdDto, HttpServletRequest request, Model model) {

        model.addAttribute("cmdControl", this);
        model.addAttribute("dockerService", dockerService);

        // Befehl von der Seite ausführen
        String button = cmdDto.getUserAction();
        if (button!=null) {
            if (button.equals("ok")) {
                String cmd = "";
                if (cmdDto.getCmdline()!=null && cmdDto.getCmdline().length()>0) cmd += cmdDto.getCmdline();
                if (cmdDto.getCmd()!=null && cmdDto.getCmd().length()>0)          cmd += (cmd.length()>0?"\n":"")+cmdDto.getCmd();
                if (cmd.length()>0) {
                    CmdThread cmdThread = cmdService.cmdScriptBackgroundTL(dockerService.cmdEP(),"cmd",cmdDto.getHomedir(),new String[] {cmd});
                    model.addAttribute("cmdDto", cmdDto);
                    if (cmdThread != null) {
                        model.addAttribute("cmdThread", cmdThread);
                        model.addAttribute("threads", cmdService.getThreads());
                        model.addAttribute("action", dockerService.cmdOutputEP());
                        model.addAttribute("cmdControl", this);
                        return "cmdoutput";
                    } else {
                        return Msg.message(MsgType.ERROR, model, dockerService.welcomeEP(),"Command konnte nicht durchgeführt werden! "+cmd,"");
                    }
                }
            }

            // Zurück
            if (button.equals("back"))  return "redirect:"+dockerService.welcomeEP();

            // Erkennen der Aktionen on the fly
            Matcher m;

            // Command wieder öffnen
            if ((m=Pattern.compile("^open(\\d+)$").matcher(button)).find()) {
                CmdThread cmdThread = cmdService.getThread(m.group(1));
                if (cmdThread!=null) {
                    cmdThread.backlink(dockerService.cmdEP());
                    cmdThread.template("");
                    return cmdService.opencmd(model,dockerService.cmdEP(),cmdThread);
                }
            }

            // Command stoppen
            if ((m=Pattern.compile("^stop(\\d+)$").matcher(button)).find()) {
                CmdThread cmdThread = cmdService.getThread(m.group(1));
                if (cmdThread!=null) {
                    cmdThread.stop();
                }
            }

            // Command entfernen
            if ((m=Pattern.compile("^remove(\\d+)$").matcher(button)).find()) {
                CmdThread cmdThread = cmdService.getThread(m.group(1));
                if (cmdThread!=null) {
                    cmdService.removeThread(cmdThread);
                }
            }

            // Alle Commands stoppen
            if (button.equals("stop.all")) {
                for (int i=0; i<cmdService.getThreads().size(); i++) {
                    CmdThread cmdThread = cmdService.getThreads().get(i);
                    cmdThread.stop();
                }
            }

            // Alle fertigen Commands entfernen
            if (button.equals("remove.finished")) {
                for (int i=0; i<cmdService.getThreads().size(); i++) {
                    CmdThread cmdThread = cmdService.getThreads().get(i);
                    if (cmdThread.isFinished()) {
                        cmdService.removeThread(cmdThread);
                        i--;
                    }
                }
            }

            // Alle Commands entfernen
            if (button.equals("remove.all")) {
                while (cmdService.getThreads().size()>0) {
                    cmdService.removeThread(cmdService.getThreads().get(0));
                }
            }

        }

        else {
            cmdDto.setCmd("");
            cmdDto.setHomedir(analyzeService.getUserDir());
        }
        model.addAttribute("cmdDto", cmdDto);
        model.addAttribute("threads", cmdService.getThreads());
        model.addAttribute("dockerService", dockerService);
        return "cmd";
    };

    /**Ausgabeseite eines Befehls anzeigen, wird vom Formular selber verwendet.
     *
     * @return String Weiterleitung zum HTML-Template
     */
    @RequestMapping("/config/session/admin/cmdoutput")
    public String cmdoutputDocker(@ModelAttribute CmdDto cmdDto, Model model) {
        return cmdoutput(cmdDto,model);
    }

    @RequestMapping("/setup/session/admin/cmdoutput")
    public String cmdoutputLocal(@ModelAttribute CmdDto cmdDto, Model model) {
        return cmdoutput(cmdDto,model);
    }

    /**Ausgabeseite eines Befehls anzeigen und die Aktionen der Seite ausführen.
     *
     * @param model Model Ergebnis des Bean
     * @return String Weiterleitung zum HTML-Template
     */
    private String cmdoutput(@ModelAttribute CmdDto cmdDto, Model model) {
        model.addAttribute("cmdControl", this);

        CmdThread cmdThread = cmdService.getThread(cmdDto.getId());
        String button = cmdDto.getUserAction();
        if (button!=null) {
            switch (button) {
                case "ok":
                    if (cmdThread==null || cmdThread.getBacklink()==null || (cmdThread.getBacklink().length()<1 && cmdThread.getTemplate().length()<1)) {
                        return "redirect:"+dockerService.welcomeEP();
                    } else {
                        if (cmdThread.getTemplate().length()>1) {
                            model.addAttribute("cmdDto", cmdDto);
                            model.addAttribute("cmdThread", cmdThread);
                            model.addAttribute("threads", cmdService.getThreads());
                            model.addAttribute("config", config.getConf());
                            model.addAttribute("analyzeService", analyzeService);
                            model.addAttribute("updateService", updateService);
                            model.addAttribute("dockerService", dockerService);
                            model.addAttribute("dockerConfiguration", dockerConfiguration);
                            return cmdThread.getTemplate();
                        } else {
                            return "redirect:" + cmdThread.getBacklink();
                        }
                    }
                case "refreshButton":
                    break;
                case "stop":
                    cmdThread.htmlErr("try to stop process");
                    cmdThread.stop();
                    if (cmdThread.isFinished()) cmdThread.htmlErr("process stopped by user");
                    else                        cmdThread.htmlErr("cannot stop process");
                    break;
            }
        }
        else {
            cmdDto.setCmd("");
            cmdDto.setHomedir(analyzeService.getUserDir());
        }
        model.addAttribute("cmdDto", cmdDto);
        model.addAttribute("cmdThread", cmdThread);
        model.addAttribute("cmdControl", this);
        model.addAttribute("dockerService", dockerService);
        return "cmdoutput";
    }

    /**Template laden für die neue Befehlsseite und den aktuellen Befehl in die Model laden.
     * Wird aus dem Backup-Controller verwendet.
     *
     * @param model     Model Ergebnis des Bean
     * @param cmdThread aktueller Thread
     * @return String Weiterleitung zum HTML-Template
     */
    public String getCmdOutputTemplate(Model model, CmdThread cmdThread) {
        model.addAttribute("cmdDto", cmdThread.getCmdDto());
        model.addAttribute("cmdThread", cmdThread);
        model.addAttribute("threads", cmdService.getThreads());
        model.addAttribute("action", dockerService.cmdOutputEP());
        model.addAttribute("cmdControl", this);
        model.addAttribute("dockerService", dockerService);
        return "cmdoutput";
    }


}
