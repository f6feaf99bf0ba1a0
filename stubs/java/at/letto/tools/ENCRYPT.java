package at.letto.tools;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for the maker's tools library: checksums of files, Base64, random keys
 * and RSA key pairs. The restkey decryption needs the maker's algorithm and key,
 * which are not available, so {@link #dec} decodes nothing.
 */
public class ENCRYPT {

    private static final SecureRandom random = new SecureRandom();

    private static final String AZ09 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Hex-Prüfsumme (Kleinbuchstaben) einer Datei, "" wenn sie nicht gelesen werden kann */
    private static String digest(File file, String algorithm) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) md.update(buffer, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /** MD5-Summe einer Datei wie md5sum sie ausgibt */
    public static String md5(File file) {
        return digest(file, "MD5");
    }

    /** SHA-512-Summe einer Datei */
    public static String sha512(File file) {
        return digest(file, "SHA-512");
    }

    public static String base64Encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Zufälliger Schlüssel aus [A-Za-z0-9] */
    public static String generateKeyAz09(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(AZ09.charAt(random.nextInt(AZ09.length())));
        return sb.toString();
    }

    public static KeyPair generateRSAkeypair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    public static String privateKeyBase64FromRSAkeypair(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    public static String publicKeyBase64FromRSAkeypair(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * Entschlüsselung eines Restkeys. The maker's cipher and key are not available,
     * so nothing is decoded: the result is always null and no comparison with it passes.
     */
    public static String dec(String cipher, String key) {
        return null;
    }
}
