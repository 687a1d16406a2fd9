/*
 * Checks PrefixedPrimitive around an AES-SIV deterministic AEAD. With RAW output it adds nothing
 * to the ciphertext. With TINK output it puts the five given bytes before the inner ciphertext and
 * requires them again on decryption.
 */
package app.crypto.tink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.subtle.AesSiv;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import org.junit.Test;

public class PrefixedPrimitiveTest {
    private final byte[] plaintext = "ticket".getBytes(StandardCharsets.UTF_8);
    private final byte[] associated = "ad".getBytes(StandardCharsets.UTF_8);
    /**
     * Five bytes, matching the length the TINK case strips before decrypting.
     */
    private final byte[] prefix = {1, 0, 0, 0, 42};

    @Test
    public void rawPassesThroughAndTinkAddsAndStripsTheFivePrefixBytes() throws Exception {
        DeterministicAead siv = new AesSiv(new byte[64]);
        // Deterministic encryption makes this inner ciphertext the exact value each wrapper must
        // reproduce.
        byte[] inner = siv.encryptDeterministically(plaintext, associated);

        PrefixedPrimitive raw = new PrefixedPrimitive(siv, OutputPrefixType.RAW, prefix);
        assertArrayEquals(inner, raw.encryptDeterministically(plaintext, associated));
        assertArrayEquals(plaintext, raw.decryptDeterministically(inner, associated));

        PrefixedPrimitive tink = new PrefixedPrimitive(siv, OutputPrefixType.TINK, prefix);
        byte[] ciphertext = tink.encryptDeterministically(plaintext, associated);
        assertArrayEquals(prefix, Arrays.copyOf(ciphertext, 5));
        // Everything after the prefix is the unchanged inner ciphertext.
        assertArrayEquals(inner, Arrays.copyOfRange(ciphertext, 5, ciphertext.length));
        assertArrayEquals(plaintext, tink.decryptDeterministically(ciphertext, associated));

        // Changing the last prefix byte from 42 to 7 leaves the inner ciphertext intact, so the
        // failure comes from the prefix check alone.
        ciphertext[4] = 7;
        byte[] wrongPrefix = ciphertext;
        assertThrows(GeneralSecurityException.class, () -> tink.decryptDeterministically(wrongPrefix, associated));
    }
}
