package at.letto.setupservice.beans;

import at.letto.setupservice.dto.pluginconfig.PluginConfigServiceDto;

import java.util.List;

import lombok.Data;

@Data
public class PluginEditBean {

    /** liste der konfigurierbaren Plugins **/
    private List<PluginConfigServiceDto> plugins;
    /** index des ausgewählten Plugins / -1 = keines **/
    private int selectedPluginIndex=-1;


}
