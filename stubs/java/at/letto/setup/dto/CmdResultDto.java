// Stand-in for the maker's setup-API library: id, state and output of a command thread of the host command API.
package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CmdResultDto {
    private String id;
    private boolean finished;
    private String htmlOutput;
}
