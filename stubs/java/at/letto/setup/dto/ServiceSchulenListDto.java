// Stand-in for the maker's setup-API library: the list of the schools of the installation.
package at.letto.setup.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceSchulenListDto {
    private List<ServiceSchuleDto> schulen = new ArrayList<>();
}
