/*
 * A static initializer builds four registration objects for the AES-SIV type URL, then two fixed
 * lookup tables between variant values and t0_2 output prefix types, each wrapped as an
 * unmodifiable map. toOutputPrefixType and toVariant read these tables and throw
 * GeneralSecurityException for a value with no entry.
 */
package app.crypto.tink;

import Q3.K_2;
import Q3.e_2;
import Q3.r_2;
import Q3.t_2;

import V3.t0_2;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializers and parsers for the AES-SIV key type, and the mappings between key variants and
 * output prefix types.
 */
public abstract class PrefixVariantMaps {
   public static final t_2 keySerializer;
   public static final r_2 keyParser;
   public static final e_2 paramsSerializer;
   public static final Q3.c_2 paramsParser;
   /**
    * Three entries, one per variant, so toOutputPrefixType never returns LEGACY.
    */
   public static final Map<N3.c_2, t0_2> variantToPrefix;
   /**
    * Four entries: LEGACY and CRUNCHY both map to N3.c_2.c, so a round trip through toVariant and
    * toOutputPrefixType turns LEGACY into CRUNCHY.
    */
   public static final Map<t0_2, N3.c_2> prefixToVariant;

   static {
      // Both parsers share this type URL value, while the serializers are keyed by class instead.
      X3.a_2 typeUrl = K_2.c("type.googleapis.com/google.crypto.tink.AesSivKey");
      keySerializer = new t_2(N3.d_2.class, new K3.a_2(5));
      keyParser = new r_2(typeUrl, new K3.a_2(6));
      paramsSerializer = new e_2(N3.a_2.class, new K3.a_2(7));
      paramsParser = new Q3.c_2(typeUrl, new K3.a_2(8));
      HashMap<N3.c_2, t0_2> variants = new HashMap<>();
      variants.put(N3.c_2.d, t0_2.RAW);
      variants.put(N3.c_2.b, t0_2.TINK);
      variants.put(N3.c_2.c, t0_2.CRUNCHY);
      variantToPrefix = Collections.unmodifiableMap(variants);
      EnumMap<t0_2, N3.c_2> prefixes = new EnumMap<>(t0_2.class);
      prefixes.put(t0_2.RAW, N3.c_2.d);
      prefixes.put(t0_2.TINK, N3.c_2.b);
      prefixes.put(t0_2.CRUNCHY, N3.c_2.c);
      prefixes.put(t0_2.LEGACY, N3.c_2.c);
      prefixToVariant = Collections.unmodifiableMap(prefixes);
   }

   /**
    * A variant with no entry, including null, throws with the variant's string form in the
    * message.
    */
   public static t0_2 toOutputPrefixType(N3.c_2 variant) throws GeneralSecurityException {
      Map<N3.c_2, t0_2> map = variantToPrefix;
      if (map.containsKey(variant)) {
         return (t0_2)map.get(variant);
      } else {
         StringBuilder message = new StringBuilder();
         message.append("Unable to serialize variant: ");
         message.append(variant);
         throw new GeneralSecurityException(message.toString());
      }
   }

   /**
    * Any t0_2 value other than RAW, TINK, CRUNCHY and LEGACY throws; the message uses the value's
    * b() result.
    */
   public static N3.c_2 toVariant(t0_2 outputPrefixType) throws GeneralSecurityException {
      Map<t0_2, N3.c_2> map = prefixToVariant;
      if (map.containsKey(outputPrefixType)) {
         return (N3.c_2)map.get(outputPrefixType);
      } else {
         StringBuilder message = new StringBuilder();
         message.append("Unable to parse OutputPrefixType: ");
         message.append(outputPrefixType.b());
         throw new GeneralSecurityException(message.toString());
      }
   }
}
