/*
 * Builds and serves a file-browser page for admins, on two route prefixes, that lists one
 * directory and performs folder and file actions on it. Each request fills an ExplorerModel
 * through loadExplorerModel and renders the "explorer" template, while the last model shown is
 * kept in a field so a later plain GET without a directory reopens the same place. Posted buttons
 * either change the file system and reload the listing, or hand off to the download service, the
 * file view or edit controllers, or the upload service.
 */
package at.letto.setupservice.controller;

import at.letto.setupservice.beans.FileEditBean;
import at.letto.setupservice.model.DownloadFile;
import at.letto.setupservice.model.ExplorerModel;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.DownloadService;
import at.letto.setupservice.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ExplorerController {

    @Autowired private DockerService dockerService;
    @Autowired private DownloadService downloadService;
    @Autowired private FileEditController fileEditController;
    @Autowired private FileViewController fileViewController;
    @Autowired private UploadService uploadService;
    @Resource(name = "fileEditBean")
    FileEditBean fileEditBean;

    /**
     * Last model rendered, held on the controller across requests; explorerLocal reads it when a
     * GET carries no directory name and overwrites it after each render.
     */
    private ExplorerModel explorerModel = null;

    public ExplorerModel loadExplorerModel(String dir) {
        File f = new File(dir);
        return loadExplorerModel(f);
    }

    /** Filebrowser */
    public ExplorerModel loadExplorerModel(File folder) {
        // A missing folder or one whose listFiles returns null still yields a model with empty
        // file and directory lists plus its parent chain.
        ExplorerModel em = new ExplorerModel();
        em.setDirectoryName(folder.getAbsolutePath());
        if (folder.exists()) {
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        em.getFileList().add(new FileInfoDto(file));
                    } else if (file.isDirectory()) {
                        em.getDirectoryList().add(new FileInfoDto(file));
                    }
                }
            }
        }
        // Splits on either slash or backslash, so "/home/letto" gives "", "home", "letto" and
        // actdir grows as "/", "/home/", "/home/letto/", one parent entry per step.
        String[] dirs = folder.getAbsolutePath().split("[\\\\\\/]");
        String actdir = "";
        for (int i=0 ; i<dirs.length ; i++) {
            String d = dirs[i];
            if (i==0) actdir = d+"/"; else actdir+=d+"/";
            File f = new File(actdir);
            FileInfoDto fileInfoDto = new FileInfoDto(f);
            // Only the first entry, typically the root, can come back with an empty name; it is
            // then labelled with its raw segment, for example "C:" on Windows.
            if (em.getParentList().size()==0 && fileInfoDto.getFilename().length()==0) {
                fileInfoDto.setFilename(d);
            }
            em.getParentList().add(fileInfoDto);
        }
        // Both lists are sorted by the natural order of FileInfoDto before rendering.
        Collections.sort(em.getFileList());
        Collections.sort(em.getDirectoryList());
        return em;
    }

    public String redirectExplorer(String dir, Model model) {
        File f = new File(dir);
        return redirectExplorer(f, model);
    }

    public String redirectExplorer(File dir, Model model) {
        // Stores the freshly loaded model first, and since its user action is null, explorerLocal
        // treats it as a GET and renders it unchanged.
        explorerModel = loadExplorerModel(dir);
        return explorerLocal(explorerModel, model);
    }

    @RequestMapping(path = "/config/session/admin/explorer")

    public String explorerDocker(@ModelAttribute ExplorerModel explorerModel, Model model) {
        return explorerLocal(explorerModel, model);
    }

    @RequestMapping(path = "/setup/session/admin/explorer")
    public String explorerLocal(@ModelAttribute ExplorerModel explorerModel, Model model) {

        model.addAttribute("dockerService", dockerService);
        model.addAttribute("action", (dockerService.explorerEP()));
        model.addAttribute("actionupload", (dockerService.explorerUploadEP()));

        String msg = "";
        // A null user action means no button was posted; a blank directory then falls back to the
        // stored model's directory, otherwise to the Docker path.
        if (explorerModel.getUserAction()==null) {
            // GET call
            if (explorerModel.getDirectoryName()==null || explorerModel.getDirectoryName().trim().length()==0) {
                if (this.explorerModel!=null && this.explorerModel.getDirectoryName()!=null && this.explorerModel.getDirectoryName().trim().length()!=0) {
                    // gespeichertes explorer Model verwenden
                    explorerModel = loadExplorerModel(this.explorerModel.getDirectoryName());
                } else {
                    // Den Docker Pfad verwenden
                    explorerModel = loadExplorerModel(dockerService.getDockerPath());
                }
            }
        } else {
            // POST Call
            String button = explorerModel.getUserAction();
            // Spring joins repeated form fields with commas, so only the first value of the button
            // and the directory is used.
            if (button.contains(",")) button = button.split(",")[0];
            String dirName = explorerModel.getDirectoryName();
            if (dirName!=null && dirName.contains(",")) dirName = dirName.split(",")[0];
            switch (button) {
                case "refresh": break;
                case "cancel":
                    // Leaves without reloading or storing the model.
                    return "redirect:" + dockerService.welcomeEP();

                case "deletedir":
                    File f = new File(dirName);
                    try {
                        // Files.delete fails on a non-empty directory, which ends in the message;
                        // on success the view moves to the parent.
                        Files.delete(f.toPath());
                        dirName = f.getParentFile().getAbsolutePath();
                        explorerModel.setDirectoryName(dirName);
                    } catch (Exception ex) {
                        msg = "cannot delete directory "+f.getAbsolutePath();
                    }
                    break;
                case "createdir":
                    f = new File(dirName + "/" + explorerModel.getNewDir());
                    try {
                        // An already existing directory counts as success; only a failed mkdirs
                        // with no directory in place raises the error.
                        if (!f.mkdirs() && !f.isDirectory()) throw new IOException();
                        dirName = f.getAbsolutePath();
                        explorerModel.setDirectoryName(dirName);
                    } catch (Exception ex) {
                        msg = "cannot create directory "+f.getAbsolutePath();
                    }
                    break;
                case "createfile":
                    f = new File(dirName+"/"+explorerModel.getNewFile());
                    try {
                        // An already existing file is left as is and produces no message.
                        f.createNewFile();
                    } catch (Exception ex) {
                        msg = "cannot create file "+f.getAbsolutePath();
                    }
                    break;
                default:
                    Matcher m;
                    // The letters before the first hyphen form the command and the rest the name,
                    // so "filedownload-a-b.txt" gives command "filedownload" and name "a-b.txt".
                    if ((m=Pattern.compile("^([a-zA-Z]+)-(.*)$").matcher(button)).find()) {
                        String command = m.group(1);
                        String filename = m.group(2);
                        switch (command) {
                        case "parent":
                            // The parent button carries a full path, whereas diropen below carries
                            // a name relative to dirName.
                            String template = redirectExplorer(filename, model);
                            if (template==null || template.length()==0) msg = "Cannot open directory "+filename;
                            else return template;
                            break;
                        case "diropen":
                            template = redirectExplorer(dirName + "/"+filename, model);
                            if (template==null || template.length()==0) msg = "Cannot open directory "+filename;
                            else return template;
                            break;
                        case "dirdelete":
                            f = new File(dirName+"/"+filename);
                            // File.delete does not remove a non-empty directory and reports
                            // nothing here.
                            if (f.exists()) f.delete();
                            break;
                        case "filedownload":
                            f = new File(dirName+"/"+filename);
                            if (f.exists()) {
                                // Registers the file for download and redirects to the endpoint
                                // from globalDownloadEP with the entry's id appended.
                                DownloadFile df = downloadService.newDownloadGlobal(f);
                                return "redirect:"+dockerService.globalDownloadEP()+"/"+df.getId();
                            } else {
                                msg = "File "+filename + " not found!";
                            }
                            break;
                        case "filedelete":
                            f = new File(dirName+"/"+filename);
                            if (f.exists()) f.delete();
                            break;
                        case "filecopydump":
                            f = new File(dirName+"/"+filename);
                            // Copies into the database dump directory under the same name,
                            // replacing any existing file there.
                            File target = new File(dockerService.getDatabaseDumpDirectoryPath() + "/" + filename);
                            try {
                                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                msg = "OK: Datei "+filename + " erfolgreich kopiert nach "+target.getAbsolutePath();
                            } catch (IOException e) {
                                msg = "cannot copy to "+target.getAbsolutePath();
                            }
                            break;
                        case "fileview":
                            f = new File(dirName+"/"+filename);
                            // The explorer endpoint is passed along as the action for returning
                            // from the view page.
                            return fileViewController.viewFile(f, model, dockerService.explorerEP());
                        case "fileedit":
                            f = new File(dirName+"/"+filename);
                            return fileEditController.editFile(f, model, dockerService.explorerEP());
                        }
                    }

                    break;
            }
            // Reached by refresh, unknown buttons and every action that did not return, reloading
            // the listing from dirName, which deletedir and createdir may have changed.
            explorerModel = loadExplorerModel(dirName);
        }
        model.addAttribute("msg", msg);
        model.addAttribute("explorerModel", explorerModel);
        // Remembered so a later GET without a directory reopens this listing.
        this.explorerModel = explorerModel;

        return "explorer";
    }

    @PostMapping("/config/session/admin/explorerupload")
    public String uploadFileDocker(HttpServletRequest request, Model model) {
        return uploadFile(request, model);
    }

    @PostMapping("/setup/session/admin/explorerupload")
    public String uploadFileLocal(HttpServletRequest request, Model model) {
        return uploadFile(request, model);
    }

    /**
     * Shared by both upload routes; it fills the same page attributes as explorerLocal so the
     * rendered explorer form keeps working.
     */
    public String uploadFile(HttpServletRequest request, Model model) {
        String msg = "";
        model.addAttribute("dockerService", dockerService);
        model.addAttribute("action", (dockerService.explorerEP()));
        model.addAttribute("actionupload", (dockerService.explorerUploadEP()));

        String uploadDirectory = "";
        try {
            // On success the listing switches to the uploaded file's folder; on failure
            // uploadDirectory stays empty and new File("") resolves to the process working
            // directory.
            File file = uploadService.handleUpload(request,uploadDirectory);
            uploadDirectory = file.getParentFile().getAbsolutePath();
        } catch (Exception e) {
            msg = "cannot upload file!";
        }
        // Unlike explorerLocal, this path stores the model in the field before rendering it.
        explorerModel = loadExplorerModel(uploadDirectory);
        model.addAttribute("msg", msg);
        model.addAttribute("explorerModel", explorerModel);
        return "explorer";
    }

}
