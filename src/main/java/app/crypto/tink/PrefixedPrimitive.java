/*
 * Both methods test outputPrefixType first, so the same class serves RAW and prefixed keys, and
 * the wrapped primitive never sees the prefix bytes.
 */
package app.crypto.tink;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.subtle.Bytes;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Prepends the key's output prefix to ciphertexts and checks and strips the 5-byte prefix on
 * decryption, unless the output prefix type is RAW.
 */
public final class PrefixedPrimitive implements DeterministicAead {
   public final DeterministicAead primitive;
   public final OutputPrefixType outputPrefixType;
   public final byte[] prefix;

   public PrefixedPrimitive(DeterministicAead primitive, OutputPrefixType outputPrefixType, byte[] prefix) {
      this.primitive = primitive;
      this.outputPrefixType = outputPrefixType;
      this.prefix = prefix;
   }

   @Override
   public final byte[] encryptDeterministically(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
      if (this.outputPrefixType == OutputPrefixType.RAW) {
         return this.primitive.encryptDeterministically(plaintext, associatedData);
      }
      // Because the wrapped primitive is deterministic, the same plaintext and associated data
      // give the same prefixed ciphertext every time.
      return Bytes.concat(this.prefix, this.primitive.encryptDeterministically(plaintext, associatedData));
   }

   @Override
   public final byte[] decryptDeterministically(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
      if (this.outputPrefixType == OutputPrefixType.RAW) {
         return this.primitive.decryptDeterministically(ciphertext, associatedData);
      }
      // Util.isPrefix only checks that ciphertext begins with prefix; a ciphertext shorter than
      // prefix fails here with wrong prefix.
      if (!Util.isPrefix(this.prefix, ciphertext)) {
         throw new GeneralSecurityException("wrong prefix");
      }
      // The slice starts at 5 whatever the length of prefix, so prefix must be 5 bytes long. For
      // example, a 21-byte ciphertext passes bytes 5 to 20, 16 bytes in all, to the wrapped
      // primitive.
      return this.primitive.decryptDeterministically(Arrays.copyOfRange(ciphertext, 5, ciphertext.length), associatedData);
   }
}
