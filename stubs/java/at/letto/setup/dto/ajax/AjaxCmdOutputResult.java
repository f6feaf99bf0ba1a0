// Stand-in for the maker's setup DTO library: answer of the AJAX poll of a command's output.
package at.letto.setup.dto.ajax;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AjaxCmdOutputResult {
    private String  htmlOutput       = "";
    private String  htmlThreadStatus = "";
    private String  htmlTimeInfo     = "";
    private boolean finished         = false;
    private boolean error            = false;
}
