package app.crypto.tink;

import Q3.K_2;

import V3.t0_2;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Prepends the key's output prefix to ciphertexts and checks and strips the 5-byte prefix on
 * decryption, unless the output prefix type is RAW.
 */
public final class PrefixedPrimitive implements H3.b_2 {
   public final H3.b_2 primitive;
   public final t0_2 outputPrefixType;
   public final byte[] prefix;

   public PrefixedPrimitive(H3.b_2 primitive, t0_2 outputPrefixType, byte[] prefix) {
      this.primitive = primitive;
      this.outputPrefixType = outputPrefixType;
      this.prefix = prefix;
   }

   @Override
   public final byte[] a(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
      if (this.outputPrefixType == t0_2.RAW) {
         return this.primitive.a(plaintext, associatedData);
      }
      // The ciphertext is the prefix followed by the inner primitive's output.
      return W5.b_2.d(this.prefix, this.primitive.a(plaintext, associatedData));
   }

   @Override
   public final byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
      if (this.outputPrefixType == t0_2.RAW) {
         return this.primitive.b(ciphertext, associatedData);
      }
      // A mismatched prefix is rejected before the inner primitive sees the data.
      if (!K_2.b(this.prefix, ciphertext)) {
         throw new GeneralSecurityException("wrong prefix");
      }
      // Strips exactly 5 bytes, so for non-RAW types the prefix must be 5 bytes long.
      return this.primitive.b(Arrays.copyOfRange(ciphertext, 5, ciphertext.length), associatedData);
   }
}
