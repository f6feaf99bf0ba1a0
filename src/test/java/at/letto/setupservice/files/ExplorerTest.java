package at.letto.setupservice.files;

import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.controller.FileViewController;
import at.letto.setupservice.model.DownloadFile;
import at.letto.setupservice.model.ExplorerModel;
import at.letto.setupservice.service.DownloadService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import java.io.File;
import java.nio.file.Files;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The file explorer with upload and download, the editor and the viewer. */
class ExplorerTest extends AppTestBase {

    static final RequestPostProcessor ADMIN = user("admin").authorities(
            new SimpleGrantedAuthority("admin"), new SimpleGrantedAuthority("global"));

    @Autowired DownloadService downloadService;
    @Autowired FileViewController fileViewController;

    private MvcResult explorer(String dir, String userAction, String name, String value) throws Exception {
        return mvc.perform(post("/setup/session/admin/explorer").with(ADMIN).with(csrf())
                        .param("directoryName", dir).param("userAction", userAction).param(name, value))
                .andExpect(view().name("explorer")).andReturn();
    }

    @Test
    void createsFolderAndFileUploadsAndDownloads() throws Exception {
        File base = new File(RUN, "explorer");
        base.mkdirs();
        File sub = new File(base, "sub");
        MvcResult r = explorer(base.getPath(), "createdir", "newDir", "sub");
        assertTrue(sub.isDirectory());
        assertEquals(sub.getAbsolutePath(), ((ExplorerModel) r.getModelAndView().getModel().get("explorerModel")).getDirectoryName());
        explorer(sub.getPath(), "createfile", "newFile", "empty.txt");
        assertTrue(new File(sub, "empty.txt").isFile());

        r = mvc.perform(multipart("/setup/session/admin/explorerupload")
                        .file(new MockMultipartFile("file", "up.txt", "text/plain", "hello upload".getBytes()))
                        .param("directoryName", sub.getAbsolutePath()).with(ADMIN).with(csrf()))
                .andExpect(view().name("explorer"))
                .andExpect(content().string(containsString("filedownload-up.txt"))).andReturn();
        assertEquals(sub.getAbsolutePath(), ((ExplorerModel) r.getModelAndView().getModel().get("explorerModel")).getDirectoryName());

        String location = mvc.perform(post("/setup/session/admin/explorer").with(ADMIN).with(csrf())
                        .param("directoryName", sub.getAbsolutePath()).param("userAction", "filedownload-up.txt"))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        assertTrue(location.startsWith("/setup/session/global/download/"), location);
        mvc.perform(get(location).with(ADMIN))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString("up.txt")))
                .andExpect(content().string("hello upload"));
    }

    @Test
    void downloadWithoutRightIsRefused() throws Exception {
        File f = new File(RUN, "secret.txt");
        Files.writeString(f.toPath(), "secret");
        DownloadFile df = downloadService.newDownloadAdmin(f);
        mvc.perform(get("/setup/session/global/download/" + df.getId())
                        .with(user("admin").authorities(new SimpleGrantedAuthority("admin"))))
                .andExpect(status().isForbidden());
        RequestPostProcessor teacher = user("teacher").authorities(new SimpleGrantedAuthority("teacher"));
        Exception ex = assertThrows(Exception.class, () -> mvc.perform(get("/config/session/teacher/download/" + df.getId()).with(teacher)));
        assertTrue(String.valueOf(ex.getCause()).contains("Permission denied"), String.valueOf(ex));
    }

    @Test
    void editorSavesChangedPartWithPlainLineEndsAndTrailingBlankLines() throws Exception {
        File dir = new File(RUN, "edit");
        dir.mkdirs();
        File f = new File(dir, "notes.txt");
        Files.writeString(f.toPath(), "one\ntwo\nthree\n");
        MockHttpSession session = new MockHttpSession();
        // MockMvc prints the model after the request; the session-scoped fileEditBean then needs a session
        MockHttpServletRequest outer = new MockHttpServletRequest();
        outer.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(outer));
        try {
            mvc.perform(post("/setup/session/admin/explorer").session(session).with(ADMIN).with(csrf())
                            .param("directoryName", dir.getAbsolutePath()).param("userAction", "fileedit-notes.txt"))
                    .andExpect(view().name("fileedit"))
                    .andExpect(content().string(containsString("two")));
            mvc.perform(post("/setup/session/fileedit").session(session).with(ADMIN).with(csrf())
                            .param("userAction", "save").param("partText", "one\r\nzwei\r\nthree\r\n\r\n"))
                    .andExpect(view().name("fileedit"))
                    .andExpect(content().string(containsString("zwei")));
            assertEquals("one\nzwei\nthree\n\n\n", Files.readString(f.toPath()));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void viewerWithoutFileShowsMessagePage() {
        ExtendedModelMap model = new ExtendedModelMap();
        assertEquals("message", fileViewController.viewFile(null, model, "/setup/session/admin/explorer"));
        assertEquals("/setup/session/admin/explorer", model.get("backlink"));
    }
}
