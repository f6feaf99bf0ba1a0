package at.letto.setupservice.cmd;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.AppTestBase;
import at.letto.setupservice.controller.CommandController;
import at.letto.setupservice.service.CmdService;
import at.letto.tools.threads.ThreadStatus;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.ui.ExtendedModelMap;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/** The admin shell: run, poll, stop, empty input, the error page. */
class CmdConsoleTest extends AppTestBase {

    static final RequestPostProcessor ADMIN = user("admin").authorities(new SimpleGrantedAuthority("admin"));

    @Autowired CmdService cmdService;
    @Autowired CommandController commandController;

    private MvcResult run(String cmdline, String homedir) throws Exception {
        return mvc.perform(post("/setup/session/admin/cmd").with(ADMIN).with(csrf())
                        .param("userAction", "ok").param("cmdline", cmdline).param("cmd", "").param("homedir", homedir))
                .andExpect(status().isOk()).andReturn();
    }

    private static void waitFinished(CmdThread t, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!t.isFinished() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Test
    void runsScriptAndPollsItsOutput() throws Exception {
        MvcResult r = run("echo hello; echo oops 1>&2", "");
        assertEquals("cmdoutput", r.getModelAndView().getViewName());
        CmdThread t = (CmdThread) r.getModelAndView().getModel().get("cmdThread");
        waitFinished(t, 10000);
        mvc.perform(get("/setup/session/admin/ajax/cmdoutput").with(ADMIN).param("id", t.getId()))
                .andExpect(jsonPath("$.finished").value(true))
                .andExpect(jsonPath("$.error").value(false))
                .andExpect(jsonPath("$.htmlThreadStatus").value("FINISHED"));
        assertEquals(ThreadStatus.FINISHED, t.getThreadStatus());
        assertEquals("hello", t.getOut().get(0).get(0));
        assertTrue(t.getHtmlOutput().contains("hello<br>"));
        assertTrue(t.getHtmlOutput().contains("<span style=\"color:red;\">oops</span>"));
    }

    @Test
    void pollOfUnknownIdAnswersError() throws Exception {
        mvc.perform(get("/setup/session/admin/ajax/cmdoutput").with(ADMIN).param("id", "999999999"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").value(true));
    }

    @Test
    void stopEndsRunningCommand() throws Exception {
        CmdThread t = (CmdThread) run("sleep 30", "").getModelAndView().getModel().get("cmdThread");
        assertFalse(t.isFinished());
        mvc.perform(post("/setup/session/admin/cmd").with(ADMIN).with(csrf()).param("userAction", "stop" + t.getId()))
                .andExpect(view().name("cmd"));
        assertTrue(t.isFinished());
        assertEquals(ThreadStatus.STOPPED, t.getThreadStatus());
        assertTrue(t.getStoptime() - t.getStarttime() < 10000);
    }

    @Test
    void emptyCommandLineStartsNothing() throws Exception {
        int before = cmdService.getThreads().size();
        MvcResult r = run("", "");
        assertEquals("cmd", r.getModelAndView().getViewName());
        assertEquals(before, cmdService.getThreads().size());
    }

    @Test
    void missingFolderShowsErrorMessage() throws Exception {
        MvcResult r = run("echo x", new java.io.File(RUN, "no-such-folder").getPath());
        assertEquals("message", r.getModelAndView().getViewName());
        mvc.perform(post("/setup/session/message").with(ADMIN).with(csrf())
                        .param("userAction", "ok").param("backlink", "/setup/session/admin/cmd"))
                .andExpect(redirectedUrl("/setup/session/admin/cmd"));
    }

    @Test
    void outputPageOfOtherPagesPostsToOutputPage() {
        ExtendedModelMap model = new ExtendedModelMap();
        model.addAttribute("action", "/setup/session/admin/dockerinitenv");
        CmdThread t = cmdService.cmdScriptForeground(5000, false, "true");
        assertEquals("cmdoutput", commandController.getCmdOutputTemplate(model, t));
        assertEquals("/setup/session/admin/cmdoutput", model.get("action"));
    }
}
