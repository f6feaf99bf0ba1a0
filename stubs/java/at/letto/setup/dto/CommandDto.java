// Stand-in for the maker's setup-API library: a command for the host command API (timeoutMillis 0 = background).
package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommandDto {
    private long timeoutMillis;
    private String basedir;
    private String[] commands;
}
