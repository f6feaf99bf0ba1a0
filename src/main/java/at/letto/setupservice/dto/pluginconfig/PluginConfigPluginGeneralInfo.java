/*
 * Holds one plugin's general info in a public field, with Lombok getters, setters and
 * constructors.
 */
package at.letto.setupservice.dto.pluginconfig;

import at.letto.plugins.dto.PluginGeneralInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PluginConfigPluginGeneralInfo {

    public PluginGeneralInfo pi;

}
