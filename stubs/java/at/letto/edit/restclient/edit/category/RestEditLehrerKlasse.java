// Stand-in for the maker's edit-service client library: teacher/class calls of the edit service.
package at.letto.edit.restclient.edit.category;

import at.letto.edit.restclient.EditService;
import at.letto.tools.rest.DtoAndMsg;

public class RestEditLehrerKlasse {

    private final EditService editService;

    public RestEditLehrerKlasse(EditService editService) {
        this.editService = editService;
    }

    /** lässt das Edit-Service die Caches der angegebenen Schulen (durch Leerzeichen getrennt) neu laden */
    @SuppressWarnings("unchecked")
    public DtoAndMsg<String> reloadCaches(String schulen) {
        return editService.post("/edit/auth/admin/reloadcaches", schulen, DtoAndMsg.class);
    }
}
