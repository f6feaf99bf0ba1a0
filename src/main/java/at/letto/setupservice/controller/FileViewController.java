package at.letto.setupservice.controller;

import at.letto.setupservice.beans.FileEditBean;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.model.DownloadFile;
import at.letto.setupservice.model.FileEditDialogDto;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.DownloadService;

import javax.annotation.Resource;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller

public class FileViewController {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    private DownloadService downloadService;

    @Autowired
    private DockerService dockerService;

    @SuppressWarnings({"SpringJavaAutowiredFieldsWarningInspection", "RedundantSuppression"})
    @Resource(name = "fileEditBean")
    FileEditBean fileEditBean;

    /**
     * Start File View
     * @param fileEditDialogDto das ModelAttribut fileEditDialogDto
     * @return fileview
     */
    @RequestMapping(value= { "/config/session/fileview"})
    public String fileViewDocker(@ModelAttribute FileEditDialogDto fileEditDialogDto, Model model) {
        return fileViewLocal(fileEditDialogDto, model);
    }


    /**
     * File View
     * @param fileEditDialogDto das ModelAttribut fileEditDialogDto
     * @param model das sessionbezogene Model
     * @return  file
     */
    @RequestMapping(value= { "/setup/session/fileview"})
    public String fileViewLocal(@ModelAttribute FileEditDialogDto fileEditDialogDto, Model model) {
        model.addAttribute("action",dockerService.fileviewEP());
        model.addAttribute("dockerService",dockerService);
        final String button = fileEditDialogDto.getUserAction();
        if (button != null) {
            switch (button) {
                case "reload" -> fileEditBean.reloadFile(dockerService);
                case "save" -> {
                }
                case "reset" -> fileEditBean.reloadFile(dockerService);
                case "cancel" -> {
                    return "redirect:" + fileEditBean.getBacklink();
                }
                case "enter", "gotoLine" -> {
                    try {
                        int line = Integer.parseInt(fileEditDialogDto.getGotoLine());
                        fileEditBean.toLine(line);
                    } catch (Exception ignored) {
                    }
                }
                case "first" -> fileEditBean.setPart(0);
                case "previous" ->
                        fileEditBean.setPart((fileEditBean.getPart() > 0 ? fileEditBean.getPart() - 1 : 0));
                case "next" ->
                        fileEditBean.setPart((fileEditBean.getPart() < fileEditBean.getParts() - 1 ? fileEditBean.getPart() + 1 : fileEditBean.getParts() - 1));
                case "last" -> fileEditBean.setPart(fileEditBean.getParts() - 1);
                case "part30" -> {
                    fileEditBean.setPartLines(30);
                    fileEditBean.splitTextIntoParts();
                }
                case "part50" -> {
                    fileEditBean.setPartLines(50);
                    fileEditBean.splitTextIntoParts();
                }
                case "part200" -> {
                    fileEditBean.setPartLines(200);
                    fileEditBean.splitTextIntoParts();
                }
                case "part1000" -> {
                    fileEditBean.setPartLines(1000);
                    fileEditBean.splitTextIntoParts();
                }
                case "part10k" -> {
                    fileEditBean.setPartLines(10000);
                    fileEditBean.splitTextIntoParts();
                }
                case "ok" -> {
                    return "redirect:" + fileEditBean.getOklink();
                }
                case "downloadFile" -> {
                    DownloadFile df = downloadService.newDownloadGlobal(fileEditBean.getFile());
                    return "redirect:" + (microServiceConfiguration.isSetupDocker() ? "/config/session/global/download" : "/setup/session/global/download") + "/" + df.getId();
                }
            }
        }
        model.addAttribute("fileEditBean",fileEditBean);
        return "fileview";

    }

    /**
     * Datei Editor aufrufen
     * @param f -> zu editierende Datei
     * @param model -> Model
     * @return Fileview.html
     */
    public String viewFile(File f, Model model, String endpoint) {
        model.addAttribute("action",dockerService.fileviewEP());
        model.addAttribute("dockerService",dockerService);
        if (f != null) {
            fileEditBean.loadFile(f);
            fileEditBean.setBacklink(endpoint);
            fileEditBean.setOklink(endpoint);
            fileEditBean.setHelplink("https://help.example");
            fileEditBean.setInfo("Information<span style=\"color:red;\"> Info </span>");
            fileEditBean.setLogfile(false);
            fileEditBean.setContainer("");
            model.addAttribute("fileEditBean", fileEditBean);
            return "fileview";
        } else return Msg.message(MsgType.ERROR,model,endpoint,"Datei konnte nicht gefunden werden!","");
    }

    /**
     * Datei Editor aufrufen Wobei im Fehlerfall auf /welcome weitergeleitet wird
     * @param f -> zu editierende Datei
     * @param model -> Model
     * @return Fileview.html
     */
    public String viewFileWelcome(File f, Model model) {
        model.addAttribute("action",dockerService.fileviewEP());
        model.addAttribute("dockerService",dockerService);
        if (f != null) {
            fileEditBean.loadFile(f);
            fileEditBean.setBacklink(microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome");
            fileEditBean.setOklink(microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome");
            fileEditBean.setHelplink("https://help.example");
            fileEditBean.setInfo("Information<span style=\"color:red;\"> Info </span>");
            fileEditBean.setLogfile(false);
            fileEditBean.setContainer("");
            model.addAttribute("fileEditBean", fileEditBean);
            return "fileview";
        } else return Msg.message(MsgType.ERROR,model,microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome","Datei konnte nicht gefunden werden!","");
    }

    /**
     * Anzeige Logdatei
     * @param container  Name des Docker-Containers
     * @param model das session bezogene Model
     * @return fileview.html
     */
    public String viewLogfile(String container, Model model, String endpoint) {
        model.addAttribute("action",dockerService.fileviewEP());
        model.addAttribute("dockerService",dockerService);
        if (container != null) {
            fileEditBean.setLogfile(true);
            fileEditBean.setContainer(container);
            fileEditBean.reloadFile(dockerService);
            fileEditBean.setBacklink(endpoint);
            fileEditBean.setOklink(endpoint);
            fileEditBean.setHelplink("https://help.example");
            fileEditBean.setInfo("Information<span style=\"color:red;\"> Info </span>");
            fileEditBean.setLogfile(false);
            fileEditBean.setContainer("");
            model.addAttribute("fileEditBean", fileEditBean);
            return "fileview";
        }
        else return Msg.message(MsgType.ERROR,model,endpoint,"Datei konnte nicht gefunden werden!","");
    }

    /**
     * Anzeige Logdatei, im Fehlerfall wird auf /welcome weitergeleitet
     * @param container  Name des Docker-Containers
     * @param model das session bezogene Model
     * @return fileview.html
     */
    public String viewLogfileWelcome(String container, Model model) {
        model.addAttribute("action",dockerService.fileviewEP());
        model.addAttribute("dockerService",dockerService);
        if (container != null) {
            fileEditBean.setLogfile(true);
            fileEditBean.setContainer(container);
            fileEditBean.reloadFile(dockerService);
            fileEditBean.setBacklink(microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome");
            fileEditBean.setOklink(microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome");
            fileEditBean.setHelplink("https://help.example");
            fileEditBean.setInfo("Information<span style=\"color:red;\"> Info </span>");
            model.addAttribute("fileEditBean", fileEditBean);
            return "fileview";
        }
        else return Msg.message(MsgType.ERROR,model,microServiceConfiguration.isSetupDocker()?"/config/session/welcome":"/setup/session/welcome","Datei konnte nicht gefunden werden!","");
    }


}
