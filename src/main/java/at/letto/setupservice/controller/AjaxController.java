package at.letto.setupservice.controller;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.dto.ajax.AjaxCmdOutputResult;
import at.letto.setup.dto.ajax.AjaxEditSchoolSetButtonsDto;
import at.letto.setup.dto.ajax.AjaxWelcomeInfo;
import at.letto.setupservice.beans.SchoolEditBean;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DatabaseService;
import at.letto.setupservice.service.DockerService;

import java.sql.Connection;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**Controller zum Bearbeiten der Ajax-Aufrufe zu diesem Configurator.
 *
 *
 */
@RestController
public class AjaxController {

    @Autowired
    private DockerService      dockerService;
    @Autowired
    private AnalyzeService     analyzeService;
    @Autowired
    private CmdService         cmdService;
    @Autowired
    private DatabaseService    databaseService;

    @Resource(name = "schoolEditBean")
    SchoolEditBean             schoolEditBean;

    @RequestMapping("/config/open/ajax/analyzedocker")
    public String analyzeDockerDocker() {
        return analyzeDocker();
    }

    @RequestMapping("/setup/open/ajax/analyzedocker")
    public String analyzeDocker() {
        return ""+dockerService.isAnalyzeRunning();
    }

    @GetMapping("/config/session/admin/ajax/editschoolsetbuttons")
    public ResponseEntity<AjaxEditSchoolSetButtonsDto> editschoolSetButtonsDocker(@RequestParam String school,
                                                                                  @RequestParam String importfile,
                                                                                  @RequestParam String mysqlhost,
                                                                                  @RequestParam String mysqldb,
                                                                                  @RequestParam String mysqluser,
                                                                                  @RequestParam String mysqlpw) {
        return editschoolSetButtons(school,importfile,mysqlhost,mysqldb,mysqluser,mysqlpw);
    }

    @GetMapping("/setup/session/admin/ajax/editschoolsetbuttons")
    public ResponseEntity<AjaxEditSchoolSetButtonsDto> editschoolSetButtons(@RequestParam String school,
                                                                            @RequestParam String importfile,
                                                                            @RequestParam String mysqlhost,
                                                                            @RequestParam String mysqldb,
                                                                            @RequestParam String mysqluser,
                                                                            @RequestParam String mysqlpw) {
        AjaxEditSchoolSetButtonsDto resultDto = new AjaxEditSchoolSetButtonsDto();
        school = school==null?"":school.trim();
        if (schoolEditBean.isEdit() && school.length()==0) school = schoolEditBean.getSchool();
        mysqlhost = mysqlhost==null?"":mysqlhost.trim(); if (mysqlhost.length()==0) mysqlhost="letto-mysql.nw-letto";
        mysqldb   = mysqldb==null?"":mysqldb.trim();     if (mysqldb.length()==0)   mysqldb="letto_"+school;
        mysqluser = mysqluser==null?"":mysqluser.trim();
        mysqlpw   = mysqlpw==null?"":mysqlpw.trim();
        boolean   useImportFile = importfile!=null && importfile.trim().length()>0;
        boolean   isSchoolOk = school.length()>1;
        boolean   existDb = false;
        boolean   isDbLoginOk = false;
        // Prüfen ob die Schule schon existiert
        for (ServiceSchuleDto s : dockerService.getSchulen()) {
            if (s.getShortname().equals(school)) {
                isSchoolOk = false;
                if (schoolEditBean.isAdd()) resultDto.setMsgNeuSchoolExist(true);
            }
        }
        // Prüfen ob ein Backup existiert
        boolean existBackup = false;
        for (FileInfoDto dto: dockerService.getDatabaseDumpFiles()) {
            if (dto.getFilename().equals("letto_"+school+".sql")) {
                existBackup = true;
            }
        }

        //Prüfen ob Datenbank-Login funktioniert
        isDbLoginOk = databaseService.checkConnection(mysqlhost, mysqluser, mysqlpw);
        resultDto.setMsgLoginFail(!isDbLoginOk);
        // Prüfen ob DB existiert
        if (isDbLoginOk) {
            Connection con = databaseService.getConnection(mysqlhost,mysqldb,mysqluser, mysqlpw);
            if (con != null) {
                // Prüfen ob eine Datenbank mit diesem Namen existiert
                if (databaseService.existsDatabase(con,mysqldb) && databaseService.countTables(con)>0) {
                    existDb = true;
                    if (schoolEditBean.isAdd()) resultDto.setMsgNeuExistDb(true);
                }
                try {con.close();} catch (Exception e) {};
            }
        }

        // Buttons auf der Edit-Seite fürs neue anlegen der Schule
        if (schoolEditBean.isAdd()) {
            resultDto.setButtonNeuAnlegen(isSchoolOk && !existDb && !useImportFile);     // Anlegen nur möglich wenn kein Import verwendet wird
            resultDto.setButtonNeuDeleteDb(isSchoolOk && existDb && !useImportFile);
            resultDto.setButtonNeuUseDb(isSchoolOk && existDb && !useImportFile);
            resultDto.setButtonNeuImportDb(isSchoolOk && useImportFile);
            resultDto.setViewSchoolData(isSchoolOk && !useImportFile);
        }

        // Buttons auf der Edit-Seite für die existierende Schule
        if (schoolEditBean.isEdit()) {
            resultDto.setButtonImportLastBackup(existDb && !useImportFile && existBackup);
            resultDto.setButtonImportDb(existDb && useImportFile);
            resultDto.setViewSchoolData(!useImportFile);
        }
        return ResponseEntity.ok(resultDto);
    }

    @GetMapping("/config/session/admin/ajax/welcomeinfo")
    public ResponseEntity<AjaxWelcomeInfo> welcomeInfoDocker() {
        return welcomeInfo();
    }

    /**Informationen für die Welcomeseite der Applikation
     * @return ResponseEntity<AjaxWelcomeInfo> aktuelle Statusinformationen
     */
    @GetMapping("/setup/session/admin/ajax/welcomeinfo")
    public ResponseEntity<AjaxWelcomeInfo> welcomeInfo() {
        AjaxWelcomeInfo resultDto = new AjaxWelcomeInfo();
        resultDto.setHtmlRevision(dockerService.htmlRevision());
        resultDto.setHtmlAnalyzeInfo(dockerService.isAnalyzeRunning()?"Analyzing Docker":"");
        resultDto.setHtmlLizenzserver((dockerService.isLicensServerAvailable())?"<span style='color:green;'>OK</span>":"<span style='color:red;'>FAIL</span>");
        resultDto.setHtmlDiskUsage(dockerService.htmlDiskUsage());
        resultDto.setHtmlJavaMemory(dockerService.htmlJavaMemoryUsage());
        resultDto.setHtmlCpuUsage(dockerService.htmlCpuUsage());
        resultDto.setHtmlMemory(dockerService.htmlMemoryUsage());
        resultDto.setHtmlSwap(dockerService.htmlSwapMemoryUsage());
        resultDto.setHtmlServices(dockerService.htmlServiceStatus());
        resultDto.setHtmlRunningTasks(analyzeService.runningTasks());
        resultDto.setHtmlInfoDockerPfade(dockerService.dockerPathOk());
        resultDto.setHtmlInfoMysqlDocker(dockerService.mysqlDockerStatus());
        resultDto.setRevLettoMysql(dockerService.rev("letto-mysql"));
        resultDto.setHtmlInfoSetupDocker(dockerService.setupDockerStatus());
        resultDto.setRevSetupDocker(dockerService.rev("letto-setup"));
        resultDto.setHtmlInfoLettoDocker(dockerService.lettoDockerStatus());
        resultDto.setRevLettoDocker("Login-"+dockerService.rev("letto-login")+",Proxy-"+dockerService.rev("letto-proxy"));
        for (String service : dockerService.getInstalledServices()) {
            resultDto.getServices().add(new AjaxWelcomeInfo.AjaxServiceInfo(service,
                                         dockerService.serviceStatus(service),
                                         dockerService.rev("letto-"+service)));
        }
        resultDto.setHtmlInfoHttpsCertificate(dockerService.certInfo());
        resultDto.setHtmlInfoMysqlDatabase(dockerService.checkDockerDatabase());
        resultDto.setHtmlInfoMysqlLti(dockerService.checkDockerLTI());
        resultDto.setHtmlInfoLettoProxy(dockerService.dockerProxyOk());
        resultDto.setHtmlInfoRedirection(dockerService.baseRedirection());
        for (SchuleEnv schuleEnv : dockerService.getSchulenEnv()) {
            String school = schuleEnv.school;
            resultDto.getSchulen().add(new AjaxWelcomeInfo.AjaxWelcomeSchuleInfo( school,
                                                            dockerService.checkDockerSchool(school),
                                                            dockerService.licenseInfo(schuleEnv),
                                                            dockerService.rev("letto-server-"+school),
                                                            dockerService.rev("letto-data-"+school),
                                                            dockerService.getHTMLschoolCpuLetto(school),
                                                            dockerService.getHTMLschoolMemLetto(school),
                                                            dockerService.getHTMLschoolCpuData(school),
                                                            dockerService.getHTMLschoolMemData(school)));
        }
        return ResponseEntity.ok(resultDto);
    }

    @GetMapping("/config/session/admin/ajax/cmdoutput")
    public ResponseEntity<AjaxCmdOutputResult> cmdOutputDocker(@RequestParam String id) {
        return cmdOutputLocal(id);
    }

    /**Liefert den Status des CMDThreads mit der angegebenen ID zurück
     *
     * @param id       ID des Threads
     * @return ResponseEntity<AjaxCmdOutputResult> aktueller Status des Threads
     */
    @GetMapping("/setup/session/admin/ajax/cmdoutput")
    public ResponseEntity<AjaxCmdOutputResult> cmdOutputLocal(@RequestParam String id) {
        AjaxCmdOutputResult resultDto = new AjaxCmdOutputResult();
        CmdThread cmdThread = cmdService.getThread(id);
        if (id!=null && cmdThread!=null) {

            resultDto.setHtmlOutput(cmdThread.getHtmlOutput());
            resultDto.setHtmlThreadStatus(cmdThread.getThreadStatus().toString());
            resultDto.setHtmlTimeInfo(cmdThread.getTimeInfoHTML());
            resultDto.setFinished(cmdThread.isFinished());
        } else {
            resultDto.setError(true);
        }
        return ResponseEntity.ok(resultDto);
    }



}
