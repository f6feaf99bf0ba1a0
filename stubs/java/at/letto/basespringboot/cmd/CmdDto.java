// Stand-in for the maker's spring-boot base library: form object of the command console and its output page.
package at.letto.basespringboot.cmd;

import lombok.Data;

@Data
public class CmdDto {
    private String userAction;
    private String id;
    private String cmdline;
    private String cmd;
    private String homedir;
}
