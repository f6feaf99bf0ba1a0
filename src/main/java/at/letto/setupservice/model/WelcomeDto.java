/*
 * Carries user and committed actions, a database root password and two revision strings.
 */
package at.letto.setupservice.model;

import lombok.Data;

@Data
public class WelcomeDto {
    private String  userAction    = null;
    private String  commitedAction;
    private String  dbrootpassword;
    private String  lettoRevision;
    private String  ltiRevision;
}
