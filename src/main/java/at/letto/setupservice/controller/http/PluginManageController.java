/*
 * Builds and shows an overview of the configured plugin services and an edit page for one of them.
 * loadPluginInformation asks each stored service over REST for its plugin list and stores the
 * results in pluginEditBean, indexed by position. checkAndLoadPluginInformation fills that list
 * only when it is null or empty, so later requests reuse it. The overview endpoints turn an
 * edit-<n> button into a selected index, and the edit endpoint renders the entry at that index.
 */
package at.letto.setupservice.controller.http;

import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.restclient.RestPluginConnectionService;
import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setupservice.beans.PluginEditBean;
import at.letto.setupservice.dto.pluginconfig.PluginConfigPluginGeneralInfo;
import at.letto.setupservice.dto.pluginconfig.PluginConfigServiceDto;
import at.letto.setupservice.model.PluginsModel;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.LettoService;
import at.letto.setupservice.service.setupStorage.SetupStorageService;

import javax.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PluginManageController {

    /**
     * Service-Bean
     */
    @Autowired
    private DockerService dockerService;

    @Autowired
    private LettoService lettoService;

    @Autowired
    private SetupStorageService setupStorageService;

    /**
     * Session-Bean
     */
    @Resource(name = "pluginEditBean")
    PluginEditBean pluginEditBean;


    /**
     * Services are numbered 0, 1, 2 in the order getPlugins returns them, and that number is the
     * index the edit buttons refer to. Any exception while connecting or reading is swallowed, so
     * an unreachable service still gets an entry, with an empty info list. With three services and
     * the second one down, entries 0 to 2 exist and entry 1 shows no plugins.
     */
    public void loadPluginInformation() {
        List<PluginConfigServiceDto> plugins = new ArrayList<>();
        int i = 0;
        for (ConfigServiceDto c : setupStorageService.getPlugins()) {
            List<PluginConfigPluginGeneralInfo> pluginGeneralInfoList = new ArrayList<>();
            try {
                RestPluginConnectionService con = new RestPluginConnectionService(c.getUriIntern(), c.getUsername(), c.getPassword());
                for (PluginGeneralInfo pgi : con.getPluginGeneralInfoList()) {
                    PluginConfigPluginGeneralInfo p = new PluginConfigPluginGeneralInfo(pgi);
                    pluginGeneralInfoList.add(p);
                }
            } catch (Exception ignored) {
            }
            PluginConfigServiceDto pluginConfigServiceDto = new PluginConfigServiceDto(i, c, pluginGeneralInfoList);
            plugins.add(pluginConfigServiceDto);
            i++;
        }
        pluginEditBean.setPlugins(plugins);
    }

    public void checkAndLoadPluginInformation() {
        if (pluginEditBean == null) {
            loadPluginInformation();
            return;
        }
        // A list that already holds entries is kept as it is and not reloaded from storage.
        if (pluginEditBean.getPlugins() == null || pluginEditBean.getPlugins().size() == 0) loadPluginInformation();
    }

    /**
     * Plugin Übersichtsseite fuer Docker
     *
     * @param pluginsModel
     * @param model
     * @return
     */
    @RequestMapping("/config/session/admin/plugins")
    public String pluginsDocker(@ModelAttribute PluginsModel pluginsModel, Model model) {
        return plugins(pluginsModel, model);
    }

    /**
     * Plugin Übersichtsseite fuer das Setup Interface
     *
     * @param pluginsModel
     * @param model
     * @return
     */
    @RequestMapping("/setup/session/admin/plugins")
    public String pluginsLocal(@ModelAttribute PluginsModel pluginsModel, Model model) {
        return plugins(pluginsModel, model);
    }

    private String plugins(@ModelAttribute PluginsModel pluginsModel, Model model) {
        String msg = "";
        checkAndLoadPluginInformation();
        model.addAttribute("dockerService", dockerService);

        String button = pluginsModel.getUserAction();
        if (button != null) {
            switch (button) {
                case "cancel" -> {
                    return "redirect:" + dockerService.welcomeEP();
                }
                default -> {
                    // edit-3 yields id 3 through substring(5). An id at or past the list size
                    // leaves the switch through break, and the overview is shown. A parse failure,
                    // or any exception while building the edit page, becomes the error message on
                    // the overview.
                    if (button.startsWith("edit-")) {
                        try {
                            int id = Integer.parseInt(button.substring(5));
                            if (id >= pluginEditBean.getPlugins().size()) break;
                            pluginEditBean.setSelectedPluginIndex(id);
                            return loadPluginEdit(model, pluginsModel, msg);
                        } catch (Exception e) {
                            msg = "Fehler beim Laden der Plugin Informationen: " + e.getMessage();
                        }
                    }
                }
            }
        }

        return loadPlugin(model, pluginsModel, msg);
    }

    /**
     * Editieren eines Plugins
     *
     * @param pluginsModel
     * @param model
     * @return
     */
    @RequestMapping("/config/session/admin/pluginedit")
    public String pluginEdit(@ModelAttribute PluginsModel pluginsModel, Model model) {
        String msg = "";
        checkAndLoadPluginInformation();
        model.addAttribute("dockerService", dockerService);

        String button = pluginsModel.getUserAction();
        if (button != null) {
            switch (button) {
                case "cancel" -> {
                    return loadPlugin(model, pluginsModel, msg);
                }
                default -> {
                }
            }
        }

        // The selected index comes from the last edit- button pressed on the overview. With no
        // plugins there is nothing to edit, so the overview is shown instead.
        return pluginEditBean.getPlugins().isEmpty() ? loadPlugin(model, pluginsModel, msg) : loadPluginEdit(model, pluginsModel, msg);
    }

    private String loadPluginEdit(Model model, PluginsModel pluginsModel, String msg) {
        // Reads the entry at the index stored in pluginEditBean, which plugins() sets only after
        // checking that it is below the list size.
        PluginConfigServiceDto pluginConfigServiceDto = pluginEditBean.getPlugins().get(pluginEditBean.getSelectedPluginIndex());

        model.addAttribute("msg", msg);
        model.addAttribute("model", pluginsModel);
        model.addAttribute("dockername", pluginConfigServiceDto.getConfigServiceDto().getDockerName());
        model.addAttribute("service", pluginConfigServiceDto.getConfigServiceDto());
        model.addAttribute("pluginEditBean", pluginEditBean);
        // The edit form always posts to the config pluginedit route, whichever overview route led
        // here.
        model.addAttribute("action", "/config/session/admin/pluginedit");
        model.addAttribute("pluginInfos", pluginConfigServiceDto.getPluginGeneralInfoList());

        return "pluginedit";
    }

    private String loadPlugin(Model model, PluginsModel pluginsModel, String msg) {
        model.addAttribute("msg", msg);
        model.addAttribute("model", pluginsModel);
        model.addAttribute("plugins", pluginEditBean.getPlugins());
        return "plugins";
    }

}
