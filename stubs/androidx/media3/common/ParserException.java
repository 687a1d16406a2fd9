// Stand-in for media3's ParserException: the media could not be parsed.
package androidx.media3.common;

import java.io.IOException;

/**
 * Lacks media3's contentIsMalformed and dataType fields.
 */
public final class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
