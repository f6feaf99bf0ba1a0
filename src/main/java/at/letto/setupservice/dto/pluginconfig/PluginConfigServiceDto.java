/*
 * Pairs a service's configuration with its list of plugin infos and can render their types as one
 * text line.
 */
package at.letto.setupservice.dto.pluginconfig;

import at.letto.setup.dto.config.ConfigServiceDto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PluginConfigServiceDto {
    public int id;
    private ConfigServiceDto configServiceDto;

    List<PluginConfigPluginGeneralInfo> pluginGeneralInfoList = new ArrayList<>();

    /**
     * The separator goes only before the second and later types, so types A and B give "A, B"; an
     * empty list gives "".
     */
    public String getPluginListAsString() {
        StringBuilder sb = new StringBuilder();
        for (PluginConfigPluginGeneralInfo pgi : pluginGeneralInfoList) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(pgi.getPi().getTyp());
        }
        return sb.toString();
    }
}
