/*
 * Stand-in for the MongoDB server of the installation (no MongoDB runs here): mongo-java-server in memory on
 * 127.0.0.1:27017, whose backend answers saslStart/saslContinue as SCRAM-SHA-1 for the user root. The password is the
 * one the setup service takes from the letto .env (MONGO_ROOT_PASSWORD, else MYSQL_ROOT_PASSWORD), read at each login.
 */
package standin.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoStandIn extends MemoryBackend {

    private final File lettoEnvFile;
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

    public MongoStandIn(File lettoEnvFile) {
        this.lettoEnvFile = lettoEnvFile;
    }

    /** starts the stand-in on 127.0.0.1:port */
    public static MongoServer start(File lettoEnvFile, int port) {
        MongoServer server = new MongoServer(new MongoStandIn(lettoEnvFile));
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 27017);
        System.out.println("Mongo stand-in listens on 127.0.0.1:" + (args.length > 1 ? args[1] : "27017"));
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        try {
            if (command.equalsIgnoreCase("saslStart")) return saslStart(channel, query);
            if (command.equalsIgnoreCase("saslContinue")) return saslContinue(channel, query);
        } catch (MongoServerError e) {
            throw e;
        } catch (Exception e) {
            throw authFailed();
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    private Document saslStart(Channel channel, Document query) {
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) throw authFailed();
        String clientFirst = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        String user = attribute(clientFirstBare, "n");
        if (!"root".equals(user)) throw authFailed();
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String nonce = attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(saltBytes).replace("=", "");
        String salt = Base64.getEncoder().encodeToString(saltBytes);
        String serverFirst = "r=" + nonce + ",s=" + salt + ",i=4096";
        conversations.put(channel, new String[]{clientFirstBare, serverFirst, salt, nonce});
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) throws Exception {
        String[] conv = conversations.remove(channel);
        if (conv == null) throw authFailed();
        String clientFinal = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
        if (!conv[3].equals(attribute(clientFinal, "r"))) throw authFailed();
        byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
        String authMessage = conv[0] + "," + conv[1] + "," + withoutProof;
        String hashedPassword = hex(MessageDigest.getInstance("MD5").digest(("root:mongo:" + password()).getBytes(StandardCharsets.UTF_8)));
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] salted = f.generateSecret(new PBEKeySpec(hashedPassword.toCharArray(), Base64.getDecoder().decode(conv[2]), 4096, 160)).getEncoded();
        byte[] clientKey = hmac(salted, "Client Key");
        byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
        byte[] signature = hmac(storedKey, authMessage);
        byte[] recovered = new byte[proof.length];
        for (int i = 0; i < proof.length; i++) recovered[i] = (byte) (proof[i] ^ signature[i]);
        if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(recovered))) throw authFailed();
        byte[] serverSignature = hmac(hmac(salted, "Server Key"), authMessage);
        return reply(true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
    }

    private String password() throws Exception {
        String mysql = "", mongo = "";
        if (lettoEnvFile.exists()) for (String line : Files.readAllLines(lettoEnvFile.toPath())) {
            if (line.startsWith("MONGO_ROOT_PASSWORD=")) mongo = line.substring(line.indexOf('=') + 1).trim();
            if (line.startsWith("MYSQL_ROOT_PASSWORD=")) mysql = line.substring(line.indexOf('=') + 1).trim();
        }
        return unquote(mongo.length() > 0 ? mongo : mysql);
    }

    /** compose .env values with a $ stand in single quotes */
    private static String unquote(String value) {
        if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\"")))
            return value.substring(1, value.length() - 1);
        return value;
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static String attribute(String message, String name) {
        for (String part : message.split(","))
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        return "";
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    private static MongoServerError authFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }
}
