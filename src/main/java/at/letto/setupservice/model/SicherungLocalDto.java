package at.letto.setupservice.model;

import lombok.Data;

@Data
public class SicherungLocalDto {
    private String userAction = null;   // aktuelle Useraction speichern, die dann commited wird
}
