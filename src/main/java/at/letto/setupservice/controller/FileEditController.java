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
public class FileEditController {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    @Autowired
    private DownloadService downloadService;
    @Autowired
    private DockerService dockerService;

    @Resource(name = "fileEditBean")
    FileEditBean fileEditBean;


    /**
     * Editiere Dateien mit dem Docker Service
     * @param fileEditDialogDto das ModelAttribut fileEditDialogDto
     * @param model  Das Model muss mit beans.checkbasedata ergänzt werden!
     * @return file
     */
    @RequestMapping(value= { "/config/session/fileedit"})
    public String fileEditDocker(@ModelAttribute FileEditDialogDto fileEditDialogDto, Model model) {
        model.addAttribute("action","/config/session/fileedit");
        return fileEdit(fileEditDialogDto,model);
    }

    /**
     * Edit File local
     * @param fileEditDialogDto das ModelAttribut fileEditDialogDto
     * @param model (muss mit beans.checkbasedata ergänzt werden)
     * @return file
     */
    @RequestMapping(value= { "/setup/session/fileedit"})
    public String fileEditLocal(@ModelAttribute FileEditDialogDto fileEditDialogDto, Model model) {
        model.addAttribute("action","/setup/session/fileedit");
        return fileEdit(fileEditDialogDto,model);
    }

   @SuppressWarnings({"unused","ConstantConditions"})
    private String fileEdit(FileEditDialogDto fileEditDialogDto, Model model) {
        model.addAttribute("dockerService",dockerService);
        final String button = fileEditDialogDto.getUserAction();
        if (button != null) {
            switch (button) {
                case "reload":
                    fileEditBean.reloadFile(dockerService);
                    break;
                case "save": {
                    int part = fileEditBean.getPart();
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.saveAndReload(dockerService);
                    fileEditBean.setPart(part);
                    break;
                }
                case "reset":
                    fileEditBean.reloadFile(dockerService);
                    break;
                case "cancel":
                    return "redirect:" + fileEditBean.getBacklink();
                case "enter":
                case "gotoLine":
                    try {
                        int line = Integer.parseInt(fileEditDialogDto.getGotoLine());
                        fileEditBean.setPartText(fileEditDialogDto.getPartText());
                        fileEditBean.toLine(line);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case "first":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.setPart(0);
                    break;
                case "previous":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.setPart((fileEditBean.getPart() > 0 ? fileEditBean.getPart() - 1 : 0));
                    break;
                case "next":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.setPart((fileEditBean.getPart() < fileEditBean.getParts() - 1 ? fileEditBean.getPart() + 1 : fileEditBean.getParts() - 1));
                    break;
                case "last":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.setPart(fileEditBean.getParts() - 1);
                    break;
                case "part30":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.partsToText();
                    fileEditBean.setPartLines(30);
                    fileEditBean.splitTextIntoParts();
                    break;
                case "part50":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.partsToText();
                    fileEditBean.setPartLines(50);
                    fileEditBean.splitTextIntoParts();
                    break;
                case "part200":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.partsToText();
                    fileEditBean.setPartLines(200);
                    fileEditBean.splitTextIntoParts();
                    break;
                case "part1000":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.partsToText();
                    fileEditBean.setPartLines(1000);
                    fileEditBean.splitTextIntoParts();
                    break;
                case "part10k":
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.partsToText();
                    fileEditBean.setPartLines(10000);
                    fileEditBean.splitTextIntoParts();
                    break;
                case "ok": {
                    fileEditBean.setPartText(fileEditDialogDto.getPartText());
                    fileEditBean.saveAndReload(dockerService);
                    return "redirect:" + fileEditBean.getOklink();
                }
                case "downloadFile": {
                    DownloadFile df = downloadService.newDownloadGlobal(fileEditBean.getFile());
                    return "redirect:" + (microServiceConfiguration.isSetupDocker() ? "/config/session/global/download" : "/setup/session/global/download") + "/" + df.getId();
                }
            }
        }
        model.addAttribute("fileEditBean", fileEditBean);
        return "fileedit";

    }

    /**
     * Datei Editor aufrufen
     * @param f -> zu editierende Datei
     * @param model -> Model
     * @return Fileedit.html
     */
    public String editFile(File f, Model model, String endpoint) {
        if (microServiceConfiguration.isSetupDocker()) {
            model.addAttribute("action", "/config/session/fileedit");
        } else {
            model.addAttribute("action", "/setup/session/fileedit");
        }
        model.addAttribute("dockerService", dockerService);
        if (f != null) {
            fileEditBean.loadFile(f);
            fileEditBean.setBacklink(endpoint);
            fileEditBean.setOklink(endpoint);
            fileEditBean.setHelplink("https://help.example");
            fileEditBean.setInfo("Information<span style=\"color:red;\"> Info </span>");
            fileEditBean.setLogfile(false);
            fileEditBean.setContainer("");
            model.addAttribute("fileEditBean", fileEditBean);
            return "fileedit";
        } else return Msg.message(MsgType.ERROR,model,endpoint,"Datei konnte nicht gefunden werden!","");
    }

    /**
     * Datei Editor aufrufen Wobei im Fehlerfall auf /welcome weitergeleitet wird
     * @param f -> zu editierende Datei
     * @param model -> Model
     * @return Fileedit.html
     */
    public String editFileWelcome(File f, Model model) {
        if (microServiceConfiguration.isSetupDocker()) {
            model.addAttribute("action", "/config/session/fileedit");
        } else {
            model.addAttribute("action", "/setup/session/fileedit");
        }
        model.addAttribute("dockerService", dockerService);
        if (f != null) {
            fileEditBean.loadFile(f);
            fileEditBean.setBacklink(microServiceConfiguration.isSetupDocker() ? "/config/session/welcome" : "/setup/session/welcome");
            fileEditBean.setOklink(microServiceConfiguration.isSetupDocker() ? "/config/session/welcome" : "/setup/session/welcome");
            fileEditBean.setHelplink("https://help.example");
            fileEditBean.setInfo("Information<span style=\"color:red;\"> Info </span>");
            fileEditBean.setLogfile(false);
            fileEditBean.setContainer("");
            model.addAttribute("fileEditBean", fileEditBean);
            return "fileedit";
        } else return Msg.message(MsgType.ERROR,model,microServiceConfiguration.isSetupDocker() ? "/config/session/welcome" : "/setup/session/welcome","Datei konnte nicht gefunden werden!","");
    }

}
