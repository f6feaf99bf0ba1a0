package at.letto.setupservice.security;

import at.letto.security.LettoToken;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.beans.SessionBean;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.service.LoginService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class SecurityTest extends AppTestBase {

    @Autowired private LoginService loginService;
    @Autowired private JwtTokenService jwtTokenService;
    @Autowired private DockerConfiguration dockerConfiguration;
    @Autowired private MicroServiceConfiguration microServiceConfiguration;

    private MockHttpSession login(String name, String passwort) throws Exception {
        return (MockHttpSession) mvc.perform(post("/setup/open/loginletto").param("name", name).param("passwort", passwort))
                .andReturn().getRequest().getSession();
    }

    private Map<?, ?> loginServiceSessions() {
        return (Map<?, ?>) ReflectionTestUtils.getField(loginService, "sessions");
    }

    @Test
    void adminLogsInAndOpensAdminPage() throws Exception {
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/setup/open/loginletto").param("name", "admin").param("passwort", "letto"))
                .andExpect(redirectedUrl("/setup/session/welcome"))
                .andReturn().getRequest().getSession();
        assertTrue(loginServiceSessions().containsKey(session.getId()));
        mvc.perform(get("/setup/session/admin/cmd").session(session)).andExpect(status().isOk());
    }

    @Test
    void wrongPasswordOrEmptyFieldStaysOnLoginPage() throws Exception {
        mvc.perform(post("/setup/open/loginletto").param("name", "admin").param("passwort", "falsch"))
                .andExpect(status().isOk()).andExpect(view().name("loginletto"))
                .andExpect(model().attribute("action", "/setup/open/loginletto"));
        mvc.perform(post("/setup/open/loginletto").param("name", "admin").param("passwort", ""))
                .andExpect(view().name("loginletto"));
        mvc.perform(get("/setup/session/admin/cmd").accept(MediaType.TEXT_HTML))
                .andExpect(redirectedUrlPattern("**/setup/open/login"));
    }

    @Test
    void logoutEndsSession() throws Exception {
        MockHttpSession session = login("admin", "letto");
        String id = session.getId();
        mvc.perform(get("/setup/open/logout").session(session)).andExpect(redirectedUrl("/setup/open/login"));
        assertTrue(session.isInvalid());
        assertFalse(loginServiceSessions().containsKey(id));
        mvc.perform(get("/setup/session/admin/cmd").session(session).accept(MediaType.TEXT_HTML))
                .andExpect(redirectedUrlPattern("**/setup/open/login"));
    }

    @Test
    void minuteJobRefreshesTokenAndEndsExpiredSession() throws Exception {
        MockHttpSession session = login("admin", "letto");
        SessionBean sessionBean = (SessionBean) session.getAttribute("scopedTarget.sessionBean");
        Map<String, Object> claims = sessionBean.getLettoToken().getClaims();
        sessionBean.setLettoToken(jwtTokenService.createToken(claims, 60000));
        loginService.checkSessionsAlive();
        assertTrue(sessionBean.getLettoToken().getValidMillis() > microServiceConfiguration.getJwtRefreshTime());
        assertEquals("admin", sessionBean.getLettoToken().getUsername());
        session.invalidate();
        loginService.checkSessionsAlive();
        assertFalse(loginServiceSessions().containsKey(session.getId()));
    }

    @Test
    void minuteJobKeepsEachSessionsOwnToken() throws Exception {
        MockHttpSession[] sessions = {login("admin", "letto"), login("admin", "letto")};
        for (MockHttpSession session : sessions) {
            SessionBean sessionBean = (SessionBean) session.getAttribute("scopedTarget.sessionBean");
            sessionBean.setLettoToken(jwtTokenService.createToken(sessionBean.getLettoToken().getClaims(), 60000));
        }
        loginService.checkSessionsAlive();
        for (MockHttpSession session : sessions) {
            SessionBean sessionBean = (SessionBean) session.getAttribute("scopedTarget.sessionBean");
            SecurityContext context = (SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT");
            assertEquals(sessionBean.getLettoToken().getToken(), context.getAuthentication().getCredentials());
        }
    }

    @Test
    void restAdminPathNeedsRoleAdmin() throws Exception {
        String gast = dockerConfiguration.getSetupEnvFile().getServiceGastPassword();
        String admin = dockerConfiguration.getSetupEnvFile().getServiceAdminPassword();
        mvc.perform(post("/setup/auth/admin/checkservicestatus").with(httpBasic("gast", gast))).andExpect(status().isForbidden());
        mvc.perform(post("/setup/auth/admin/checkservicestatus").with(httpBasic("admin", "falsch"))).andExpect(status().isUnauthorized());
        mvc.perform(post("/setup/auth/admin/checkservicestatus").with(httpBasic("admin", admin))).andExpect(status().isOk());
    }

    @Test
    void bearerTokenOpensTeacherPage() throws Exception {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", "lehrer1");
        claims.put("roles", List.of("teacher"));
        LettoToken token = jwtTokenService.createToken(claims, 60000);
        mvc.perform(get("/config/api/teacher/lehrer").header("Authorization", "Bearer " + token.getToken()))
                .andExpect(status().isOk()).andExpect(model().attribute("username", "lehrer1"));
        mvc.perform(get("/config/api/student/schueler").header("Authorization", "Bearer " + token.getToken()))
                .andExpect(status().isForbidden());
        mvc.perform(get("/config/api/teacher/lehrer")).andExpect(status().isUnauthorized());
        LettoToken expired = jwtTokenService.createToken(claims, -1000);
        mvc.perform(get("/config/api/teacher/lehrer").header("Authorization", "Bearer " + expired.getToken()))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void checkPasswordAnswersTokenOrEmpty() throws Exception {
        String user = dockerConfiguration.getSetupEnvFile().getServiceUserPassword();
        // the login service asks only a setup service that runs in docker
        ReflectionTestUtils.setField(microServiceConfiguration, "setupDocker", true);
        try {
            String jwt = mvc.perform(post("/config/auth/user/checkpassword").with(httpBasic("user", user))
                            .contentType(MediaType.APPLICATION_JSON).content("{\"username\":\"admin\",\"password\":\"letto\"}"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            LettoToken token = new LettoToken(jwt, microServiceConfiguration.getJwtSecret());
            assertEquals("LeTTo-Setup", token.getIssuer());
            assertTrue(token.isGlobal());
            mvc.perform(post("/config/auth/user/checkpassword").with(httpBasic("user", user))
                            .contentType(MediaType.APPLICATION_JSON).content("{\"username\":\"admin\",\"password\":\"falsch\"}"))
                    .andExpect(status().isOk()).andExpect(content().string(""));
        } finally {
            ReflectionTestUtils.setField(microServiceConfiguration, "setupDocker", false);
        }
    }
}
