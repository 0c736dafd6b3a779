/*
 * Names UTF-8 as the shared default charset for encoding and decoding text.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextEncoding {
   public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
