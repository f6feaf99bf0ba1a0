// Stand-in for the maker's setup DTO library: status of the whole installation for the welcome page (AJAX).
package at.letto.setup.dto.ajax;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
public class AjaxWelcomeInfo {
    private String htmlRevision             = "";
    private String htmlAnalyzeInfo          = "";
    private String htmlLizenzserver         = "";
    private String htmlDiskUsage            = "";
    private String htmlJavaMemory           = "";
    private String htmlCpuUsage             = "";
    private String htmlMemory               = "";
    private String htmlSwap                 = "";
    private String htmlServices             = "";
    private String htmlRunningTasks         = "";
    private String htmlInfoDockerPfade      = "";
    private String htmlInfoMysqlDocker      = "";
    private String revLettoMysql            = "";
    private String htmlInfoSetupDocker      = "";
    private String revSetupDocker           = "";
    private String htmlInfoLettoDocker      = "";
    private String revLettoDocker           = "";
    private String htmlInfoHttpsCertificate = "";
    private String htmlInfoMysqlDatabase    = "";
    private String htmlInfoMysqlLti         = "";
    private String htmlInfoLettoProxy       = "";
    private String htmlInfoRedirection      = "";
    private List<AjaxServiceInfo>       services = new ArrayList<>();
    private List<AjaxWelcomeSchuleInfo> schulen  = new ArrayList<>();

    /** one row per installed service */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AjaxServiceInfo {
        private String service;
        private String htmlStatus;
        private String rev;
    }

    /** one row per school */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AjaxWelcomeSchuleInfo {
        private String school;
        private String htmlStatus;
        private String htmlLicense;
        private String revLetto;
        private String revData;
        private String htmlCpuLetto;
        private String htmlMemLetto;
        private String htmlCpuData;
        private String htmlMemData;
    }
}
