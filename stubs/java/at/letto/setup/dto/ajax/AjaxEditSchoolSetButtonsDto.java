// Stand-in for the maker's setup DTO library: messages and buttons to show on the add/edit-school page.
package at.letto.setup.dto.ajax;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AjaxEditSchoolSetButtonsDto {
    private boolean msgNeuSchoolExist      = false;
    private boolean msgLoginFail           = false;
    private boolean msgNeuExistDb          = false;
    private boolean buttonNeuAnlegen       = false;
    private boolean buttonNeuDeleteDb      = false;
    private boolean buttonNeuUseDb         = false;
    private boolean buttonNeuImportDb      = false;
    private boolean viewSchoolData         = false;
    private boolean buttonImportLastBackup = false;
    private boolean buttonImportDb         = false;
}
