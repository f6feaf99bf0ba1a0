package at.letto.setupservice.users;

import at.letto.data.restclient.RestLettoDataService;
import at.letto.databaseclient.modelMongo.login.LeTToSession;
import at.letto.databaseclient.modelMongo.login.LeTToUser;
import at.letto.databaseclient.modelMongo.login.LeTToUserWithSessions;
import at.letto.databaseclient.service.DatabaseConnectionService;
import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.dto.UserListItem;
import at.letto.setupservice.dto.pluginconfig.PluginConfigServiceDto;
import at.letto.setupservice.service.LettoService;
import at.letto.setupservice.service.setupStorage.SetupStorageService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** Users page, user page, user search and statistics, LDAP settings and plugins, with users and sessions in the Mongo stand-in. */
class UsersTest extends AppTestBase {

    private static final long MIN = 60_000L;

    @Autowired DatabaseConnectionService databaseConnectionService;
    @Autowired LettoService lettoService;
    @Autowired SetupStorageService setupStorageService;

    @Autowired WebApplicationContext context;

    /** own MockMvc without the result printer of the base, which reads the session-scoped beans of the model after the request */
    private MockMvc mvc;
    private MongoTemplate mongo;
    private MockHttpSession session;
    private HttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        mongo = databaseConnectionService.lettoMongoTemplate();
        mongo.dropCollection(LeTToUser.class);
        mongo.dropCollection(LeTToSession.class);
        session = (MockHttpSession) mvc.perform(post("/setup/open/loginletto").param("name", "admin").param("passwort", "letto"))
                .andExpect(redirectedUrl("/setup/session/welcome")).andReturn().getRequest().getSession();
    }

    @AfterEach
    void tearDown() {
        if (server != null) server.stop(0);
    }

    private LeTToUser user(String school, long id, String username, String nachname) {
        LeTToUser u = new LeTToUser(null, school, 1, id, username, "Max", nachname, username + "@example.org", null, false, false, true, false);
        return mongo.insert(u);
    }

    private LeTToSession session(LeTToUser u, boolean active, long login, long logout) {
        return mongo.insert(new LeTToSession(null, u.getId(), u.getSchool(), active, login, logout, new ArrayList<>()));
    }

    private MockHttpServletRequestBuilder form(String url, String userAction) {
        return post(url).session(session).with(csrf()).param("userAction", userAction);
    }

    private MockHttpServletRequestBuilder search(String userAction, String nachname) {
        return form("/config/session/admin/userseach", userAction).param("nachname", nachname)
                .param("beurteilungen", "0").param("klassen", "0").param("sessions", "0");
    }

    @SuppressWarnings("unchecked")
    private <T> T attr(MvcResult r, String name) {
        return (T) r.getModelAndView().getModel().get(name);
    }

    private List<String> nachnamen(MvcResult r) {
        List<UserListItem> l = attr(r, "userlist");
        return l.stream().map(UserListItem::getNachname).collect(Collectors.toList());
    }

    /** a stand-in of another service on a free port: path -> JSON answer, /ping answers pong */
    private String serve(Map<String, String> answers) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/ping") ? "pong" : answers.get(path);
            byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", path.equals("/ping") ? "text/plain" : "application/json");
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void usersPageListsLoggedInAndRecentlyLoggedOut() throws Exception {
        long now = System.currentTimeMillis();
        session(user("schule1", 1, "meier", "Meier"), true, now - 5 * MIN, 0);
        session(user("schule1", 2, "huber", "Huber"), false, now - 30 * MIN, now - 10 * MIN);
        session(user("schule1", 3, "alt", "Alt"), false, now - 3000 * MIN, now - 2000 * MIN);
        MvcResult r = mvc.perform(get("/config/session/admin/users").session(session))
                .andExpect(view().name("users")).andExpect(content().string(containsString("meier"))).andReturn();
        List<LeTToUserWithSessions> in = attr(r, "usersLoggedIn"), out = attr(r, "usersLoggedOut");
        assertEquals(List.of("meier"), in.stream().map(u -> u.getUser().getUsername()).collect(Collectors.toList()));
        assertEquals(List.of("huber"), out.stream().map(u -> u.getUser().getUsername()).collect(Collectors.toList()));
    }

    @Test
    void userPageLogsSessionOutAndDeletesIt() throws Exception {
        long now = System.currentTimeMillis();
        LeTToUser u = user("schule1", 1, "meier", "Meier");
        LeTToSession s1 = session(u, true, now - 5 * MIN, 0), s2 = session(u, true, now - 4 * MIN, 0);
        mvc.perform(form("/config/session/admin/users", "User-" + u.getId())).andExpect(redirectedUrl("/config/session/admin/user"));
        mvc.perform(get("/config/session/admin/user").session(session))
                .andExpect(view().name("user")).andExpect(content().string(containsString(s1.getId())));

        mvc.perform(form("/config/session/admin/user", "Logout-" + s1.getId())).andExpect(view().name("user"));
        LeTToSession s1db = mongo.findById(s1.getId(), LeTToSession.class);
        assertFalse(s1db.isActive());
        assertTrue(s1db.getDateIntegerLogout() >= now);

        mvc.perform(form("/config/session/admin/user", "Delete-" + s2.getId())).andExpect(view().name("user"));
        assertNull(mongo.findById(s2.getId(), LeTToSession.class));
        assertNotNull(mongo.findById(s1.getId(), LeTToSession.class));
    }

    @Test
    void userOfDataServiceIsShownFromUsersPageAndSearchAndSaved() throws Exception {
        File file = new File(RUN, "data-users.json");
        Files.writeString(file.toPath(), "{\"dataschule\": [{\"id\": 1, \"name\": \"meier\", \"vorname\": \"Max\", "
                + "\"nachname\": \"Meier\", \"activeDirectoryName\": \"ad-meier\"}, "
                + "{\"id\": 2, \"name\": \"huber\", \"vorname\": \"Eva\", \"nachname\": \"Huber\"}]}");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process dataService = new ProcessBuilder("python3", "stubs/dataservice.py", file.getPath(), "" + port).start();
        try {
            String uri = "http://127.0.0.1:" + port;
            long end = System.currentTimeMillis() + 20000;
            while (!new RestLettoDataService(uri, "user", "", "dataschule").ping() && System.currentTimeMillis() < end) Thread.sleep(100);
            lettoService.getUriLettoData().put("dataschule", uri);
            long now = System.currentTimeMillis();
            LeTToUser meier = user("dataschule", 1, "meier", "Meier"), huber = user("dataschule", 2, "huber", "Huber");
            LeTToSession sm = session(meier, true, now - 5 * MIN, 0), sh = session(huber, true, now - 4 * MIN, 0);

            mvc.perform(form("/config/session/admin/users", "User-" + meier.getId())).andExpect(redirectedUrl("/config/session/admin/user"));
            mvc.perform(get("/config/session/admin/user").session(session))
                    .andExpect(content().string(containsString("ad-meier"))).andExpect(content().string(containsString(sm.getId())));

            mvc.perform(search("reload", ""));
            mvc.perform(search("User-" + huber.getId(), "")).andExpect(redirectedUrl("/config/session/admin/user"));
            String page = mvc.perform(get("/config/session/admin/user").session(session)).andReturn().getResponse().getContentAsString();
            assertTrue(page.contains("value=\"Eva\"") && page.contains(sh.getId()) && !page.contains(sm.getId()), page);

            mvc.perform(form("/config/session/admin/user", "save").param("username", "huber").param("vorname", "Evi").param("nachname", "Huber")
                            .param("idAbteilung", "3"))
                    .andExpect(view().name("user"));
            assertTrue(Files.readString(file.toPath()).contains("\"vorname\": \"Evi\""));
            assertTrue(Files.readString(file.toPath()).contains("\"idAbteilung\": 3"));
            mvc.perform(form("/config/session/admin/user", "reload")).andExpect(content().string(containsString("value=\"Evi\"")));
        } finally {
            dataService.destroy();
        }
    }

    @Test
    void saveOfUserWithoutDataServiceSaysNotSaved() throws Exception {
        LeTToUser u = user("schule1", 1, "meier", "Meier");
        session(u, true, System.currentTimeMillis() - 5 * MIN, 0);
        mvc.perform(form("/config/session/admin/users", "User-" + u.getId())).andExpect(redirectedUrl("/config/session/admin/user"));
        mvc.perform(form("/config/session/admin/user", "save").param("username", "meier").param("vorname", "Max").param("nachname", "Meier"))
                .andExpect(view().name("user")).andExpect(content().string(containsString("Benutzer meier nicht gespeichert")));
    }

    @Test
    void searchWithWildcardMatchesAndDotIsLiteral() throws Exception {
        user("schule1", 1, "meier", "Meier");
        user("schule1", 2, "mayer", "Mayer");
        assertEquals(List.of("Meier"), nachnamen(mvc.perform(search("search", "Mei*r")).andExpect(view().name("usersearch")).andReturn()));
        assertEquals(List.of("Meier"), nachnamen(mvc.perform(search("search", "M?ier")).andReturn()));
        assertEquals(List.of(), nachnamen(mvc.perform(search("search", "Mei.r")).andReturn()));
    }

    @Test
    void pagingShowsTheNextTwenty() throws Exception {
        for (int i = 1; i <= 45; i++) user("schule1", i, "n" + i, String.format("Nutzer%02d", i));
        MvcResult r = mvc.perform(search("search", "Nutzer*")).andReturn();
        assertEquals(45, (int) attr(r, "indexMax"));
        mvc.perform(search("20", "Nutzer*"));
        r = mvc.perform(search("right", "Nutzer*")).andReturn();
        assertEquals(21, (int) attr(r, "indexStart"));
        assertEquals(40, (int) attr(r, "indexEnd"));
        List<String> names = nachnamen(r);
        assertEquals(20, names.size());
        assertEquals("Nutzer21", names.get(0));
        assertEquals("Nutzer40", names.get(19));
    }

    @Test
    void statisticsCountUserWithTwoDepartmentsOnce() throws Exception {
        String uri = serve(Map.of("/auth/user/userlist",
                "[{\"id\":7,\"name\":\"lehrer\",\"nachname\":\"Lehrer\",\"teacher\":true,\"abteilungen\":[\"EL\",\"IT\"]}]"));
        lettoService.getUriLettoData().put("statschule", uri);
        LeTToUser u = user("statschule", 7, "lehrer", "Lehrer");
        session(u, false, System.currentTimeMillis() - 10 * MIN, System.currentTimeMillis() - 5 * MIN);
        String html = attr(mvc.perform(search("reload", "").param("school", "statschule")).andReturn(), "statistics");
        assertTrue(html.contains("<tr><td>statschule</td><td>1</td><td>0</td><td style='color:orange;'>1</td>"), html);
        assertTrue(html.contains("<tr><td>statschule</td><td>EL</td><td>1</td>"), html);
        assertTrue(html.contains("<tr><td>statschule</td><td>IT</td><td>1</td>"), html);

        mvc.perform(search("UserStatistic-" + u.getId(), "")).andExpect(redirectedUrl("/config/session/admin/userstatistic"));
        UserListItem uli = attr(mvc.perform(get("/config/session/admin/userstatistic").session(session))
                .andExpect(view().name("userstatistic")).andReturn(), "uli");
        assertEquals(1, uli.getSessions().size());
    }

    @Test
    void ldapSettingsAreSavedInLettoEnvAndReloaded() throws Exception {
        boolean existed = LETTO_ENV.exists();
        try {
            mvc.perform(form("/config/session/admin/ldap", "save").param("ldapMode", "2").param("adServer", "")
                            .param("ldapServer", "ldap.example.org").param("domain", "example.org")
                            .param("doLogging", "false").param("doLdapLogin", "true"))
                    .andExpect(redirectedUrl("/config/session/admin/users"));
            LettoEnvFile env = new LettoEnvFile(LETTO_ENV);
            assertEquals("ldap.example.org", env.getVar("LDAP_SERVER"));
            assertEquals("2", env.getVar("LDAP_MODE"));
            assertEquals("on", env.getVar("LDAP_LOGIN"));
            MvcResult r = mvc.perform(get("/config/session/admin/ldap").session(session)).andExpect(view().name("ldapconfig")).andReturn();
            at.letto.setupservice.model.LdapModel m = attr(r, "model");
            assertEquals("ldap.example.org", m.getLdapServer());
            assertEquals("example.org", m.getDomain());
            assertEquals(2, m.getLdapMode());
            assertTrue(m.isDoLdapLogin());
            assertFalse(m.isDoLogging());
        } finally {
            if (!existed) LETTO_ENV.delete();
        }
    }

    @Test
    void ldapTestLoginWithoutDirectoryFails() throws Exception {
        mvc.perform(form("/config/session/admin/ldap", "login").param("ldapServer", "127.0.0.1:1")
                        .param("username", "lehrer").param("password", "geheim"))
                .andExpect(view().name("ldapconfig")).andExpect(content().string(containsString("Login FAIL")));
    }

    @Test
    void pluginsPageListsRegisteredService() throws Exception {
        String uri = serve(Map.of("/auth/user/plugingeneralinfolist", "[{\"typ\":\"PluginUhr\",\"name\":\"Uhr\"}]"));
        ConfigServiceDto plugin = new ConfigServiceDto("plugintest", "letto-plugin-test", "", uri, "user", "pw", true);
        setupStorageService.addUpdateService(plugin);
        try {
            MvcResult r = mvc.perform(get("/setup/session/admin/plugins").session(session)).andExpect(view().name("plugins"))
                    .andExpect(content().string(containsString("letto-plugin-test")))
                    .andExpect(content().string(containsString("PluginUhr"))).andReturn();
            List<PluginConfigServiceDto> plugins = attr(r, "plugins");
            int id = plugins.stream().filter(p -> p.getConfigServiceDto().getDockerName().equals("letto-plugin-test")).findFirst().get().getId();
            mvc.perform(post("/setup/session/admin/plugins").session(session).with(csrf()).param("userAction", "edit-" + id))
                    .andExpect(view().name("pluginedit")).andExpect(content().string(containsString("Uhr")));
        } finally {
            setupStorageService.removeService(plugin);
        }
    }
}
