// Stand-in for the maker's tools library: JSON conversion with Jackson.
package at.letto.tools;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSON {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** liest ein Objekt der Klasse cls aus dem JSON-String, wirft eine RuntimeException bei einem Fehler */
    public static <T> T jsonToObj(String json, Class<T> cls) {
        try {
            return mapper.readValue(json, cls);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** wandelt das Objekt in einen einzeiligen JSON-String */
    public static String objToJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
