// Stand-in for the maker's setup-API library: the licence of one school.
package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchoolLicenseDto {
    private String school;
    private String license;
}
