// Stand-in for the maker's setup-API library: a list of registered services or plugins.
package at.letto.setup.dto.config;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigServicesDto {
    private List<ConfigServiceDto> services = new ArrayList<>();
}
