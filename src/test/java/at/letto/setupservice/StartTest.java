package at.letto.setupservice;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class StartTest extends AppTestBase {

    @Test
    void loginPageAnswers() throws Exception {
        mvc.perform(get("/setup/open/login")).andExpect(status().is3xxRedirection());
        mvc.perform(get("/setup/open/loginletto")).andExpect(status().isOk());
    }
}
