/*
 * Holds mail server settings and a test message's recipient, subject and text as a mutable Lombok
 * bean; the all-args constructor takes the fields in declaration order.
 */
package at.letto.setupservice.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EmailConfigDto {

    private String userAction;
    private String emailHost                        = "";
    /**
     * Defaults to 465; being a boxed Integer, the port can also be set to null, unlike the
     * primitive boolean flags.
     */
    private Integer port                            = 465;
    private String username                         = "";
    private String password                         = "";
    private boolean authentication                  = true;
    private boolean startTTLsEnabled                = true;
    private boolean sshEnabled                      = true;
    private String addressNoReply                   = "";
    private String addressReply                     = "";
    private String emailTestTo                      = "";
    private String emailTestSubject                 = "";
    private String emailTestText                    = "";
}
