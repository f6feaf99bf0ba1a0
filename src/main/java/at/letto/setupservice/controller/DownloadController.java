package at.letto.setupservice.controller;

import at.letto.setupservice.component.LettoSetupComponent;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.SetupConfiguration;
import at.letto.setupservice.config.TomcatConfiguration;
import at.letto.setupservice.model.DownloadFile;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DownloadService;
import at.letto.setupservice.service.InstallService;
import at.letto.setupservice.service.SetupUserDetailsService;
import at.letto.setupservice.service.UpdateService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@Controller
public class DownloadController {

    @Autowired TomcatConfiguration    tomcatConfiguration;
    @Autowired SetupConfiguration     setupConfiguration;
    @Autowired ApplicationContext     applicationContext;

    @Autowired private LettoSetupComponent        lettoSetupComponent;
    @Autowired private MicroServiceConfiguration  microServiceConfiguration;
    @Autowired private SetupUserDetailsService    setupUserDetailsService;
    @Autowired private AnalyzeService analyzeService;
    @Autowired private UpdateService updateService;
    @Autowired private InstallService installService;
    @Autowired private CmdService cmdService;
    @Autowired private DownloadService downloadService;

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/config/session/global/download/{id}")
    public void downloadGlobal(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.GLOBAL, "");
    }

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/setup/session/global/download/{id}")
    public void downloadGlobalLocal(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.GLOBAL, "");
    }

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/config/open/download/{id}")
    public void downloadOpen(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.OPEN, "");
    }

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/config/session/teacher/download/{id}")
    public void downloadTeacher(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.TEACHER, "");
    }

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/config/session/student/download/{id}")
    public void downloadStudent(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.STUDENT, "");
    }

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/config/session/download/{id}")
    public void downloadAuth(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.AUTH, "");
    }

    /**
     * This method will be used to download a file
     *
     * @param id id of the file
     * @param response HttpServletResponse
     */
    @GetMapping("/config/session/admin/download/{id}")
    public void downloadAdmin(@PathVariable String id, HttpServletResponse response) throws IOException {
        downloadService.download(id, response, DownloadFile.RIGHT.ADMIN, "");
    }


        public TomcatConfiguration getTomcatConfiguration () { return tomcatConfiguration; }
    public SetupConfiguration getSetupConfiguration () { return setupConfiguration; }
    public ApplicationContext getApplicationContext () { return applicationContext; }
    public LettoSetupComponent getLettoSetupComponent () { return lettoSetupComponent; }
    public MicroServiceConfiguration getMicroServiceConfiguration () { return microServiceConfiguration; }
    public SetupUserDetailsService getSetupUserDetailsService () { return setupUserDetailsService; }
    public AnalyzeService getAnalyzeService () { return analyzeService; }
    public UpdateService getUpdateService () { return updateService; }
    public InstallService getInstallService () { return installService; }
    public CmdService getCmdService () { return cmdService; }
    public DownloadService getDownloadService () { return downloadService; }
    public void setTomcatConfiguration(final TomcatConfiguration tomcatConfiguration) { this.tomcatConfiguration = tomcatConfiguration; }
    public void setSetupConfiguration(final SetupConfiguration setupConfiguration) { this.setupConfiguration = setupConfiguration; }
    public void setApplicationContext(final ApplicationContext applicationContext) { this.applicationContext = applicationContext; }
    public void setLettoSetupComponent(final LettoSetupComponent lettoSetupComponent) { this.lettoSetupComponent = lettoSetupComponent; }
    public void setMicroServiceConfiguration(final MicroServiceConfiguration microServiceConfiguration) { this.microServiceConfiguration = microServiceConfiguration; }
    public void setSetupUserDetailsService(final SetupUserDetailsService setupUserDetailsService) { this.setupUserDetailsService = setupUserDetailsService; }
    public void setAnalyzeService(final AnalyzeService analyzeService) { this.analyzeService = analyzeService; }
    public void setUpdateService(final UpdateService updateService) { this.updateService = updateService; }
    public void setInstallService(final InstallService installService) { this.installService = installService; }
    public void setCmdService(final CmdService cmdService) { this.cmdService = cmdService; }
    public void setDownloadService(final DownloadService downloadService) { this.downloadService = downloadService; }
}
