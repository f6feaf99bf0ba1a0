// Stand-in for the maker's tools library: a REST answer carrying a DTO and a message.
package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DtoAndMsg<T> {
    private T dto;
    private Msg msg = new Msg();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Msg {
        private String meldung = "";
    }
}
