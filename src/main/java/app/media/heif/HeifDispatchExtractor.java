/*
 * The delegate is chosen once, in the constructor, and every extractor call except sniffing is
 * forwarded to it unchanged. In image-only mode, sniffing calls g_2.x directly with false, while
 * HeifExtractor's own e calls the same method with true.
 */
package app.media.heif;

import H0.E_2;
import H0.l_2;
import H0.o_2;
import H0.p_2;
import H0.q_2;
import H0.s_2;

import Z1.g_2;

import java.io.EOFException;
import java.io.IOException;

/**
 * Extracts HEIF files with a single-sample "image/heif" extractor when bit 0 of the flags is set,
 * and with {@link HeifExtractor} otherwise.
 */
public final class HeifDispatchExtractor implements o_2 {
   public final o_2 delegate;
   public final boolean imageOnly;

   public HeifDispatchExtractor(int flags) {
      // Only bit 0 is read: flags 1 or 3 select image-only mode, and 0 or 2 select HeifExtractor.
      boolean imageOnly = (flags & 1) != 0;
      this.imageOnly = imageOnly;
      if (imageOnly) {
         this.delegate = new E_2("image/heif", -1, -1);
      } else {
         this.delegate = new HeifExtractor();
      }
   }

   @Override
   public final void a(q_2 output) {
      this.delegate.a(output);
   }

   @Override
   public final void b(long position, long timeUs) {
      this.delegate.b(position, timeUs);
   }

   @Override
   public final int c(p_2 input, s_2 seekPosition) throws IOException {
      return this.delegate.c(input, seekPosition);
   }

   @Override
   public final boolean e(p_2 input) throws EOFException {
      if (this.imageOnly) {
         return g_2.x((l_2)input, false);
      }
      return this.delegate.e(input);
   }

   @Override
   public final void release() {
      this.delegate.release();
   }
}
