/*
 * Lombok data bean carrying only a userAction string, initially null.
 */
package at.letto.setupservice.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserStatisticModel {
	private String userAction;
}
