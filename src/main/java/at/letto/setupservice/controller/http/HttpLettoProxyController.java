/*
 * Serves the proxy administration page for the letto-proxy container. Two request mappings set the
 * post-back action and delegate to one handler. The handler reads a button value, or a committed
 * action that overrides it, which encodes both the command and a file name. It restarts the proxy,
 * creates, edits, deletes or copies proxy configuration files, or hands a file to the file editor.
 * Apart from the editor and the back redirect, every path re-renders the page with a message and
 * freshly analyzed file lists. Paths built from user-supplied names in the servers directory are
 * checked with isInsideDir before use.
 */
package at.letto.setupservice.controller.http;

import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.controller.FileEditController;
import at.letto.setupservice.model.DockerLettoProxyResultModel;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DockerService;
import at.letto.tools.Cmd;

import javax.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class HttpLettoProxyController {

    @Autowired private DockerService dockerService;
    @Autowired private CmdService cmdService;
    @Autowired private FileEditController fileEditController;
    @Autowired private MicroServiceConfiguration microServiceConfiguration;

    /**
     * Chooses the endpoint for the current mode; the file editor returns to this page through it.
     */
    public String dockerLettoProxyEP() { return microServiceConfiguration.isSetupDocker()?"/config/session/admin/dockerlettoproxy":"/setup/session/admin/dockerlettoproxy"; }

    @RequestMapping("/config/session/admin/dockerlettoproxy")
    public String dockerLettoProxyDocker(@ModelAttribute DockerLettoProxyResultModel resultModel, HttpServletRequest request, Model model) {
        model.addAttribute("action","/config/session/admin/dockerlettoproxy");
        return dockerLettoProxy(resultModel, request, model);
    }

    @RequestMapping("/setup/session/admin/dockerlettoproxy")
    public String dockerLettoProxyLocal(@ModelAttribute DockerLettoProxyResultModel resultModel, HttpServletRequest request, Model model) {
        model.addAttribute("action","/setup/session/admin/dockerlettoproxy");
        return dockerLettoProxy(resultModel, request, model);
    }

    /**
     * A non-blank committedAction replaces userAction and is then cleared in the model, so the
     * re-rendered page does not submit it again. Button values carry a prefix and a file name, for
     * example "TEditdefault.conf" → template edit of "default.conf".
     */
    private String dockerLettoProxy(@ModelAttribute DockerLettoProxyResultModel resultModel, HttpServletRequest request, Model model) {
        String msg = "";
        String button = resultModel.getUserAction();
        String commitedAction = resultModel.getCommitedAction();
        if (commitedAction!=null && commitedAction.trim().length()>0) button = commitedAction;
        resultModel.setCommitedAction(null);
        if (button != null) {
            switch (button) {
                case "refresh":
                    break;
                case "back":
                    return "redirect:" + dockerService.welcomeEP();
                case "restart":
                    // Restarts the proxy container and re-analyzes with the true flag so the page
                    // shows the new container state.
                    cmdService.cmdScriptForeground(2000, "docker restart letto-proxy");
                    dockerService.analyze(true);
                    msg = "proxy restarted!";
                    break;
                case "createfile":
                    // Blank names do nothing. Other names are trimmed and get ".conf" appended
                    // when missing, so " myhost " becomes "myhost.conf" in the servers directory,
                    // created when needed.
                    String filename = resultModel.getNewFile();
                    if (filename!=null && filename.trim().length()>0) {
                        filename = filename.trim();
                        if (!filename.endsWith(".conf")) filename+=".conf";
                        File d1 = new File( dockerService.getProxyPath() +"/servers");
                        msg = "";
                        if (!d1.exists()) {
                            try {
                                d1.mkdirs();
                            } catch (Exception ex) {
                                msg = "cannot create directory "+d1.getAbsolutePath();
                                break;
                            }
                        }
                        File f1 = new File(dockerService.getProxyPath() + "/servers/"+filename);
                        // Rejects names that resolve outside the servers directory, such as
                        // "../x.conf", before anything is created.
                        if (!isInsideDir(d1, f1)) {
                            msg = "cannot create file "+filename;
                            break;
                        }
                        // An existing file is never overwritten; the message only reports that it
                        // exists.
                        if (!f1.exists()) {
                            try {
                                f1.createNewFile();
                                msg = filename + " created!";
                            } catch (IOException e) {
                                msg = "cannot create file "+f1.getAbsolutePath();
                                break;
                            }
                        } else {
                            msg = "file "+f1.getAbsolutePath()+" exists!";
                            break;
                        }

                    }
                    break;
                default:
                    // Only names listed by getProxyConfFiles can be edited, and only on an exact
                    // match. A successful match leaves this page for the file editor.
                    if (button.startsWith("Edit")) {
                        filename = button.substring(4);
                        if (filename.length() > 0) {
                            try {
                                for (FileInfoDto fileInfoDto : dockerService.getProxyConfFiles())
                                    if (fileInfoDto.getFilename().equals(filename)) {
                                        File f = fileInfoDto.getFile();
                                        return fileEditController.editFile(f, model, dockerLettoProxyEP());
                                    }
                            } catch (Exception ex) {
                                msg = "Error editing file " + filename;
                            }
                        }
                        break;
                    }
                    // Deletes each listed proxy conf file whose name matches exactly, and the
                    // message names the file.
                    if (button.startsWith("Del")) {
                        filename = button.substring(3);
                        if (filename.length() > 0) {
                            try {
                                for (FileInfoDto fileInfoDto : dockerService.getProxyConfFiles())
                                    if (fileInfoDto.getFilename().equals(filename)) {
                                        msg = filename + " deleted!";
                                        fileInfoDto.getFile().delete();
                                    }
                            } catch (Exception ex) {
                                msg = "Error deleting file " + filename;
                            }
                        }
                        break;
                    }
                    // Same as Edit, but looks the name up among the template files.
                    if (button.startsWith("TEdit")) {
                        filename = button.substring(5);
                        if (filename.length() > 0) {
                            try {
                                for (FileInfoDto fileInfoDto : dockerService.getProxyConfTemplateFiles())
                                    if (fileInfoDto.getFilename().equals(filename)) {
                                        File f = fileInfoDto.getFile();
                                        return fileEditController.editFile(f, model, dockerLettoProxyEP());
                                    }
                            } catch (Exception ex) {
                                msg = "Error editing file " + filename;
                            }
                        }
                        break;
                    }
                    // Copies the matching template's lines into the proxy path root (not servers)
                    // under the same name, replacing any existing file. A failed copy appends its
                    // error to msg.
                    if (button.startsWith("TCopy")) {
                        filename = button.substring(5);
                        if (filename.length() > 0) {
                            try {
                                for (FileInfoDto fileInfoDto : dockerService.getProxyConfTemplateFiles()) {
                                    if (fileInfoDto.getFilename().equals(filename)) {
                                        try {
                                            File f = fileInfoDto.getFile();
                                            Vector<String> data = Cmd.readfile(f);
                                            File f1 = new File(dockerService.getProxyPath() + "/" + fileInfoDto.getFilename());
                                            Cmd.writelnfile(data, f1);
                                            msg = filename + " copied to " + f1.getAbsolutePath();
                                        } catch (Exception ex) {
                                            msg += "cannot copy " + fileInfoDto.getFilename() + " ! ";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                msg = "Error copying file " + filename;
                            }
                        }
                        break;
                    }
                    // Edits a file in the servers directory by name, but only when isInsideDir
                    // confirms it lies inside that directory.
                    if (button.startsWith("SEdit")) {
                        filename = button.substring(5);
                        if (filename.length() > 0) {
                            try {
                                File d = new File( dockerService.getProxyPath() +"/servers");
                                File f = new File( dockerService.getProxyPath() +"/servers/"+filename);
                                if (!isInsideDir(d, f)) {
                                    msg = "Error editing file " + filename;
                                } else {
                                    return fileEditController.editFile(f, model, dockerLettoProxyEP());
                                }
                            } catch (Exception ex) {
                                msg = "Error editing file " + filename;
                            }
                        }
                        break;
                    }
                    // Deletes a servers file after the same containment check; the message reports
                    // the result of the delete.
                    if (button.startsWith("SDel")) {
                        filename = button.substring(4);
                        if (filename.length() > 0) {
                            try {
                                File d = new File( dockerService.getProxyPath() +"/servers");
                                File f = new File( dockerService.getProxyPath() +"/servers/"+filename);
                                if (!isInsideDir(d, f)) {
                                    msg = "Error deleting additional Server " + filename;
                                } else {
                                    msg = f.delete() ? "additional Server " + filename + " deleted!" : "Error deleting additional Server " + filename;
                                }
                            } catch (Exception ex) {
                                msg = "Error deleting additional Server " + filename;
                            }
                        }
                    }
            }
        }
        model.addAttribute("msg",msg);
        model.addAttribute("dockerService",dockerService);
        model.addAttribute("resultModel",resultModel);
        // Re-reads the proxy files just before rendering, so creations and deletions above show up
        // in the lists.
        dockerService.analyzeFiles();
        return "dockerlettoproxy";
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
     * whole name elements, so "/p/servers2/a" is not inside "/p/servers". The directory itself is
     * rejected, and any IOException returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            File base = dir.getCanonicalFile();
            File target = file.getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

}
