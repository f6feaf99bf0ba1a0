/*
 * Mutable Lombok bean with three string fields, all null until set.
 */
package at.letto.setupservice.model;

import lombok.Data;

@Data
public class DockerLettoProxyResultModel {
    private String userAction   = null;
    private String commitedAction;
    private String newFile;
}
