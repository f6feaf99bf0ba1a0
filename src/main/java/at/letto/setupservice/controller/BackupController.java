package at.letto.setupservice.controller;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.model.BackupModel;
import at.letto.setupservice.model.DownloadFile;
import at.letto.setupservice.service.BackupService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.DownloadService;
import at.letto.setupservice.service.UploadService;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**Controller fuer die Backup-Funktionen auf der Servicemaschine.
 *
 *
 */
@Controller
public class BackupController {

    @Autowired
    private DockerService          dockerService;
    @Autowired
    private DownloadService        downloadService;
    @Autowired
    private BackupService          backupService;
    @Autowired
    private CommandController      commandController;
    @Autowired
    private ExplorerController     explorerController;
    @Autowired
    private UploadService          uploadService;

    /** zuletzt angezeigtes BackupModel */
    private BackupModel backupModel = null;

    /**Backup-Seite anzeigen.
     * Wird von der Seite selber aufgerufen.
     *
     * @return String Weiterleitung zum HTML-Template
     */
    @RequestMapping("/config/session/admin/backup")
    public String backupDocker(@ModelAttribute BackupModel backupModel, HttpServletRequest request, Model model) {
        return backupLocal(backupModel,request,model);
    }

    @RequestMapping("/setup/session/admin/backup")
    public String backupLocal(@ModelAttribute BackupModel backupModel, HttpServletRequest request, Model model) {
        model.addAttribute("dockerService", dockerService);
        model.addAttribute("backupService", backupService);
        model.addAttribute("action",        dockerService.backupEP());
        model.addAttribute("actionupload",  dockerService.backupUploadEP());
        String msg = "";

        // BackupModel aus den Systemeinstellungen laden, wenn nicht von der Seite
        if (backupModel.getUserAction()==null) {
            backupModel = backupService.loadBackupModel();
        } else {
            // Aktion von der Seite ausführen
            CmdThread cmdThread = null;
            String button = backupModel.getUserAction();
            if (button.contains(",")) button = button.split(",")[0];
            switch (button) {
                case "refresh":
                    backupModel = backupService.loadBackupModel();
                    break;
                case "ok":
                    backupService.saveBackupModel(backupModel);
                    return "redirect:"+dockerService.welcomeEP();
                case "cancel":
                    return "redirect:"+dockerService.welcomeEP();
                case "startbackup":   // Dumps und Koppieren der Konfigs starten
                    backupService.saveBackupModel(backupModel);
                    cmdThread = backupService.backup(backupModel);
                    if (cmdThread != null) return commandController.getCmdOutputTemplate(model,cmdThread);
                    else                   msg = "thread konnte nicht gestartet werden!";
                    break;

                // Erkennen der Aktionen on the fly
                default:
                    Matcher m;

                    // dump-Aktionen
                    if ((m=Pattern.compile("^dump-([a-zA-Z0-9]+)-(.*)$").matcher(button)).find()) {
                        String command = m.group(1);
                        String filename = m.group(2);
                        switch (command) {
                            case "download":
                                File f = fileInDirectory(dockerService.getDatabaseDumpDirectoryPath(), filename);
                                if (f != null && f.exists()) {
                                    DownloadFile df = downloadService.newDownloadGlobal(f);
                                    return "redirect:"+dockerService.globalDownloadEP()+"/"+df.getId();
                                } else {
                                    msg = "File "+filename+" not found!";
                                }
                                break;
                            case "delete":
                                f = fileInDirectory(dockerService.getDatabaseDumpDirectoryPath(), filename);
                                if (f != null && f.exists()) {
                                    f.delete();
                                }
                                break;
                        }
                    }

                    // backup-Aktionen
                    else if ((m=Pattern.compile("^backup-([a-zA-Z0-9]+)-(.*)$").matcher(button)).find()) {
                        String command = m.group(1);
                        String filename = m.group(2);
                        switch (command) {
                            case "open":
                                File f = fileInDirectory(dockerService.getBackupDirectoryPath(), filename);
                                if (f != null && f.exists()) {
                                    String template = explorerController.redirectExplorer(f,model);
                                    if (template==null || template.length()==0) msg = "Cannot open directory "+filename;
                                    else                                         return template;
                                } else {
                                    msg = "Directory "+filename+" not found!";
                                }
                                break;
                        }
                    }

                    backupModel = backupService.loadBackupModel();
                    break;
            }
        }
        // Ansonsten alles in die MODEL-Liste einfügen und das entsprechende Thymeleaf-Template laden
        model.addAttribute("msg", msg);
        model.addAttribute("backupModel", backupModel);
        this.backupModel = backupModel;
        return "backup";
    }

    /**Liefert die Datei im angegebenen Verzeichnis oder null, wenn der Name aus dem Verzeichnis hinausführt. */
    private File fileInDirectory(String directory, String filename) {
        File f = new File(directory+"/"+filename);
        Path base = new File(directory).getAbsoluteFile().toPath().normalize();
        Path target = f.getAbsoluteFile().toPath().normalize();
        return target.startsWith(base) ? f : null;
    }

    /**POST-Befehl zum Hochladen eines Files.
     * Wird von der Seite selber aufgerufen.
     *
     * @return String Weiterleitung zum HTML-Template
     */
    @PostMapping("/config/session/admin/backupupload")
    public String uploadFileDocker(HttpServletRequest request, Model model) {
        return uploadFile(request,model);
    }

    @PostMapping("/setup/session/admin/backupupload")
    public String uploadFileLocal(HttpServletRequest request, Model model) {
        return uploadFile(request,model);
    }

    /**POST-Befehl zum Hochladen eines Files.
     * Wird von der Seite selber aufgerufen.
     *
     * @return String Weiterleitung zum HTML-Template
     */
    public String uploadFile(HttpServletRequest request, Model model) {
        String msg = "";
        model.addAttribute("dockerService", dockerService);
        model.addAttribute("backupService", backupService);
        model.addAttribute("action",        dockerService.backupEP());
        model.addAttribute("actionupload",  dockerService.backupUploadEP());
        String uploadDirectory = dockerService.getDatabaseDumpDirectoryPath();
        try {
            uploadService.handleUpload(request,uploadDirectory);
        } catch (Exception e) {
            msg= "cannot upload file!";
        }
        backupModel = backupService.loadBackupModel();
        model.addAttribute("msg", msg);
        model.addAttribute("backupModel", backupModel);
        return "backup";
    }

}
