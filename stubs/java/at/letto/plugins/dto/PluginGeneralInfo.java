// Stand-in for the maker's plugin library: general information about one plugin type a plugin service offers.
package at.letto.plugins.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PluginGeneralInfo {
    private String typ;
    private String name;
    private String version;
    private String help;
}
