/*
 * Lombok-generated data bean describing one service, with every text field defaulting to an empty
 * string and deleteable to false. It also has a helper that joins the compose directory and the
 * yml file name into a File.
 */
package at.letto.setupservice.model;

import java.io.File;

import lombok.Data;

@Data
public class UpdateServiceDto {

                   private String servicename   = "";
                   private String containername = "";
                   private String image         = "";
                   private String lettohubImage = "";
                   private String revision      = "";
                   private String running       = "";
                   private String plan          = "";
                   private String composePath   = "";
                   private String ymlFilename   = "";
                   private String betaVersion   = "";
                   private String dailyVersion  = "";
                   private String stableVersion = "";
                   private String latestVersion = "";
                   private boolean deleteable = false;

    public File ymlFile() {
        // Backslashes become slashes, a slash is appended, and then a doubled slash is collapsed.
        // For example, "C:\docker\" with "app.yml" gives "C:/docker/app.yml", while an empty
        // composePath gives "/app.yml".
        String p = composePath.trim().replaceAll("\\\\","/")+"/";
        p = p.replace("//","/").trim() + ymlFilename.trim();
        return new File(p);
    }




    public UpdateServiceDto() {

    }

}
