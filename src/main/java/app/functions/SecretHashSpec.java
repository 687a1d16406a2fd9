/*
 * Formats one byte as two lowercase hex digits, as a Kotlin function usable for transforms such as
 * joinToString's.
 */
package app.functions;

import kotlin.jvm.functions.Function1;

/** Kind 5 writes a byte as two lowercase hex digits. */
public final class SecretHashSpec implements Function1<Byte, CharSequence> {
    public final int kind;

    public SecretHashSpec(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence invoke(Byte value) {
        // %02x formats a Byte by its unsigned value, so -1 gives ff and 10 gives 0a.
        return String.format("%02x", value);
    }
}
