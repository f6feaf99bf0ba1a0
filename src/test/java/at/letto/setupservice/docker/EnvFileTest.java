package at.letto.setupservice.docker;

import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.configFiles.SetupEnvFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The .env files: written and read back, they keep what compose and the other keys need. */
class EnvFileTest {

    @TempDir File dir;

    @Test
    void writtenAndReadBackKeepsCommentsUnknownKeysBase64AndBcrypt() throws Exception {
        File f = new File(dir, "compose/setup/.env");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), List.of("# setup", "UNKNOWN_KEY=a=b", "", "SETUP_MAIN="));
        SetupEnvFile env = new SetupEnvFile(f);
        assertEquals("AUTO", env.getSetupMain());
        String base64 = "c2VjcmV0IGtleQ==";
        String bcrypt = "$2a$10$7EqJtq98hPqEX7fNZaFWoO5Q0wG1Z3bQz5Zs2pXoV0J0Y6rGv9Kq2";
        env.setJwtSecret(base64);
        env.setAdminPasswordEncrypted(bcrypt);
        env.writeFile();

        List<String> lines = Files.readAllLines(f.toPath());
        assertEquals(List.of("# setup", "UNKNOWN_KEY=a=b", "", "SETUP_MAIN="), lines.subList(0, 4));
        assertTrue(lines.contains("ADMIN_PASSWORD_ENCRYPTED='" + bcrypt + "'"), "a value with $ is quoted for compose");

        SetupEnvFile back = new SetupEnvFile(f);
        assertEquals("a=b", back.getVar("UNKNOWN_KEY"));
        assertEquals(base64, back.getJwtSecret());
        assertEquals(bcrypt, back.getAdminPasswordEncrypted());
        assertNull(back.getSpringMailPort());
    }

    @Test
    void schoolsAreStoredPerEnvIdAndRemovedOnes() {
        File f = new File(dir, "compose/letto/.env");
        LettoEnvFile env = new LettoEnvFile(f);
        SchuleEnv a = new SchuleEnv(1); a.school = "abc"; a.licence = "L=1";
        SchuleEnv b = new SchuleEnv(2); b.school = "xyz";
        env.setSchulen(new Vector<>(List.of(a, b)));
        env.writeFile();
        assertEquals("abc xyz", new LettoEnvFile(f).getLettoSchulen());
        assertEquals("L=1", new LettoEnvFile(f).getSchule("abc").licence);

        LettoEnvFile env2 = new LettoEnvFile(f);
        env2.setSchulen(new Vector<>(List.of(env2.getSchule(2))));
        env2.writeFile();
        LettoEnvFile back = new LettoEnvFile(f);
        assertEquals(1, back.getSchulen().size());
        assertNull(back.getSchule("abc"));
        assertFalse(back.containsKey("LETTO_1_SCHOOL"));
        assertEquals(dir.getPath(), back.getDockerBase());
    }
}
