// Stand-in for the maker's setup-API library: one registered service or plugin (one JSON line in services.json).
package at.letto.setup.dto.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigServiceDto {
    private String name;
    private String dockerName;
    private String uriExtern;
    private String uriIntern;
    private String username;
    private String password;
    private boolean plugin;
}
