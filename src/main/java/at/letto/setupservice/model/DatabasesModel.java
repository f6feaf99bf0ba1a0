/*
 * Form model whose only field is the user action text.
 */
package at.letto.setupservice.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DatabasesModel {
    private String userAction;
}
