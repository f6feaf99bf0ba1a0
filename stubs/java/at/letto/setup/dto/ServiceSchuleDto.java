// Stand-in for the maker's setup-API library: what other services learn about one school of the installation.
package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceSchuleDto {
    private int id;
    private String shortname;
    private String longname;
    private String dataUri;
    private String lettoUri;
    private String lettoUriExtern;
    private String loginUriExtern;
}
