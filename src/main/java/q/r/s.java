package q.r;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/** Fingerprint of this server installation, bound to one product. */
final class s {
    private s() {
    }

    /** A stable hash of this machine's facts and the product. */
    static String create(String product) throws NoSuchAlgorithmException {
        String facts = String.join("|", product,
                System.getProperty("os.name"), System.getProperty("os.arch"),
                System.getProperty("user.name"), System.getProperty("user.dir"),
                Integer.toString(Runtime.getRuntime().availableProcessors()));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(facts.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash);
    }

    /** The first twelve characters, for display. */
    static String shortId(String fingerprint) {
        String value = fingerprint == null ? "" : fingerprint;
        return value.substring(0, Math.min(12, value.length())).toUpperCase(Locale.ROOT);
    }
}
