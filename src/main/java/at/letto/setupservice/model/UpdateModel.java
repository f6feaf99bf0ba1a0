/*
 * Holds one user action with the requested plan and setup revision.
 */
package at.letto.setupservice.model;

import lombok.Data;

@Data
public class UpdateModel {
    private String userAction;
    private String newplan;
    private String newsetuprev;
}
