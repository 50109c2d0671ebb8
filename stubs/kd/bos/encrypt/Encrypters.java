// Host stand-in: the reversible encrypter; it knows what it encoded by a prefix.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String PREFIX = "enc:";

    public static String encode(String text) {
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Text that was not encoded comes back as it is. */
    public static String decode(String text) {
        return isEncrypted(text) ? new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8) : text;
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }
}
