/*
 * Mutable Lombok bean for one directory view: a directory name, three FileInfoDto lists and names
 * typed for a new directory or file.
 */
package at.letto.setupservice.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExplorerModel {
    private String userAction   = null;
    private String commitedAction;

    private String directoryName;
    /**
     * Lists start empty rather than null, so callers can add entries without a null check.
     */
    private List<FileInfoDto> parentList    = new ArrayList<>();
    private List<FileInfoDto> fileList      = new ArrayList<>();
    private List<FileInfoDto> directoryList = new ArrayList<>();
    private String newDir = "";
    private String newFile = "";
}
