package bytes;

import java.nio.charset.StandardCharsets;

public final class Utf8Conversions {
    public static byte[] toUtf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
