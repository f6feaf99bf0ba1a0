/*
 * Wraps one user action string; Lombok @Data generates its accessors.
 */
package at.letto.setupservice.model;

import lombok.Data;

@Data
public class RequestButtonDto {
    private String userAction;
}
