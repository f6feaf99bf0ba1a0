package at.letto.setupservice.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PluginsModel {
	private String userAction;
}
