/*
 * Bundles the five text fields of a MySQL command request, and Lombok's @Data supplies accessors,
 * equality and toString.
 */
package at.letto.setupservice.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class MysqlCmdDto {
    private String userAction;
    private String cmdline;
    private String cmd;
    private String backlink;
    private String connect;
}
