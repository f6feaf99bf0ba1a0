/*
 * Drives the local-backup page of the setup web UI. One handler renders the page or redirects,
 * depending on the button pressed. Another receives an uploaded SQL dump, stores it under
 * /sicherung with a fixed name, and passes the stored path to AnalyzeService.setOwnerLetto. Upload
 * results reach the page as flash attributes that survive the redirect.
 */
package at.letto.setupservice.controller;

import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.SetupConfiguration;
import at.letto.setupservice.config.TomcatConfiguration;
import at.letto.setupservice.model.SicherungLocalDto;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.DownloadService;
import at.letto.setupservice.service.InstallService;
import at.letto.setupservice.service.LettoService;
import at.letto.setupservice.service.UpdateService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Spring MVC controller returning view names; Lombok generates a getter and a setter for every
 * injected field.
 */
@Controller
@Getter
@Setter
public class SicherungLocalController {

    @Autowired TomcatConfiguration   tomcatConfiguration;
    @Autowired SetupConfiguration    setupConfiguration;
    @Autowired ApplicationContext applicationContext;
    @Autowired private MicroServiceConfiguration microServiceConfiguration;
    @Autowired private LettoService lettoService;
    @Autowired private DockerConfiguration dockerConfiguration;
    @Autowired private AnalyzeService analyzeService;
    @Autowired private UpdateService updateService;
    @Autowired private InstallService installService;
    @Autowired private CmdService cmdService;
    @Autowired private DockerService dockerService;
    @Autowired private DownloadService downloadService;

    /**
     * Handles both the first display and the button submissions; the pressed button arrives as
     * userAction in the bound SicherungLocalDto.
     */
    @RequestMapping(value = "/setup/session/sicherunglocal")
    public String sicherungLocal(@ModelAttribute SicherungLocalDto sicherungLocalDto, Model model) {
        // The DockerService instance itself is exposed to the template under the name
        // dockerService.
        model.addAttribute("dockerService",dockerService);
        String button = sicherungLocalDto.getUserAction();
        // A null action, as on a first visit, or an unknown one falls through to rendering the
        // page. downloadFile also just re-renders, while cancel and ok leave via redirect.
        if (button != null) {
            switch (button) {
                case "downloadFile":
                    break;

                case "cancel":
                    return "redirect:/setup/session/welcome";

                case "ok":
                    return "redirect:/setup/session/welcomeanalyze";
            }
        }
        // The bound DTO is put back into the model so the form keeps its values when re-rendered.
        model.addAttribute("sicherungLocalDto", sicherungLocalDto);
        return "sicherunglocal";
    }



    @PostMapping("/setup/session/uploadlettosql")
    public String uploadFile(@RequestParam("file") MultipartFile file, RedirectAttributes attributes) {

        // An empty upload is rejected before anything is written, and a message is shown after the
        // redirect.
        if (file.isEmpty()) {
            attributes.addFlashAttribute("message", "Please select a file to upload.");
            return "redirect:/setup/session/sicherunglocal";
        }

        // cleanPath normalises the client-supplied name. The result is used only for the suffix
        // test and the messages, never as the target path.
        String fileName = StringUtils.cleanPath(file.getOriginalFilename());

        try {
            // Read the bytes from the MultipartFile and save them to a file
            Path path;
            // Only the .gz suffix is checked. For example, backup.sql.gz is stored as
            // letto-upload.sql.gz, while backup.sql or any other name becomes letto-upload.sql, so
            // a later upload of the same kind overwrites the earlier one.
            if ( fileName.endsWith(".gz")) {
                path = Paths.get("/sicherung/letto-upload.sql.gz");
            } else {
                path = Paths.get("/sicherung/letto-upload.sql");
            }
            Files.copy(file.getInputStream(), path, StandardCopyOption.REPLACE_EXISTING);
            // Runs only after the copy has finished, so setOwnerLetto receives the path of the
            // complete file.
            analyzeService.setOwnerLetto(path.toString());
        } catch (IOException e) {
            // On failure the page gets an error message instead, and the stack trace goes to
            // standard error.
            e.printStackTrace();
            attributes.addFlashAttribute("message", "Upload of " + fileName + " failed!");
            return "redirect:/setup/session/sicherunglocal";
        }

        attributes.addFlashAttribute("message", "You successfully uploaded " + fileName + '!');

        // Every outcome redirects back to the backup page, where the flash message is shown once.
        return "redirect:/setup/session/sicherunglocal";
    }

}
