// Stand-in for the maker's setup-API library: the answer to the registration of a service or plugin.
package at.letto.setup.dto.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegisterServiceResultDto {
    private boolean ok;
    private boolean isnew;
    private int count;
    private String msg;
}
