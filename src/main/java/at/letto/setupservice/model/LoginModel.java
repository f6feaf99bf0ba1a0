/*
 * Holds login form input with Lombok-generated accessors; fields start empty or zero, not null.
 */
package at.letto.setupservice.model;

import lombok.Data;

@Data
public class LoginModel {
    private String name = "";
    private String passwort = "";
    private String schule = "";
    private int idSchule = 0;
}
