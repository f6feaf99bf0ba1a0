package at.letto.setupservice.files;

import at.letto.setupservice.AppTestBase;
import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The static files of host mode under /setup/open/**, open to everyone and typed so that browsers take them. */
class StaticFilesTest extends AppTestBase {

    @Test
    void servesOpenFilesWithTheirTypes() throws Exception {
        mvc.perform(get("/setup/open/css/style.css"))
                .andExpect(status().isOk()).andExpect(content().contentTypeCompatibleWith("text/css"));
        mvc.perform(get("/setup/open/images/lettoTT.png"))
                .andExpect(status().isOk()).andExpect(content().contentType("image/png"));
        mvc.perform(get("/setup/open/images/missing.png")).andExpect(status().isNotFound());
    }
}
