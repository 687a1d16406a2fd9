/*
 * c loops over state: 0 reads a box header, 1 skips the rest of a box, 2 sets up the delegate for
 * the 'mpvd' box, 3 hands each call to the delegate and 4 ends the walk. States 0 to 2 continue
 * the loop, so one call can pass over many boxes. A call returns only from state 3 with the
 * delegate's result, or with -1 at end of input or in state 4.
 */
package app.media.heif;

import H0.H_2;
import H0.K_2;
import H0.l_2;
import H0.o_2;
import H0.p_2;
import H0.q_2;
import H0.t_2;

import Z1.g_2;

import b1.r_2;

import e1.k;

import g0.E_2;
import g0.F_2;
import g0.I_2;

import j0.s_2;

import java.util.Objects;

/**
 * Walks the top-level boxes of a HEIC file until the 'mpvd' box, publishes an image/heic track
 * carrying motion photo metadata and hands the data from that box on to a delegate extractor.
 */
public final class HeifExtractor implements o_2 {
   /**
    * Header bytes go to offsets 0 to 7 of scratch.a, and an extended 64-bit size goes to offsets 8
    * to 15.
    */
   public final s_2 scratch = new s_2(16);
   public int boxBytesRead;
   public int boxType;
   public long boxSize;
   /**
    * Stays -1 until the 'mpvd' box is reached; after that it holds the position just past that
    * box's header.
    */
   public long videoStartPosition = -1L;
   public int state = 0;
   public r_2 delegate;
   public H_2 offsetInput;
   public p_2 lastInput;
   public q_2 extractorOutput;

   @Override
   public final void a(q_2 output) {
      this.extractorOutput = output;
   }

   /**
    * Position 0 drops the delegate, so state 2 builds a new one. In states 0, 1, 2 and 4, any
    * other position is ignored.
    */
   @Override
   public final void b(long position, long timeUs) {
      if (position == 0L) {
         this.state = 0;
         this.boxBytesRead = 0;
         this.videoStartPosition = -1L;
         if (this.delegate != null) {
            this.delegate = null;
         }
      } else if (this.state == 3) {
         r_2 delegate = this.delegate;
         Objects.requireNonNull(delegate);
         delegate.b(position, timeUs);
      }
   }

   @Override
   public final int c(p_2 input, H0.s_2 seekPosition) throws I_2 {
      while (true) {
         int state = this.state;
         if (state != 0) {
            if (state != 1) {
               if (state != 2) {
                  if (state != 3) {
                     if (state != 4) {
                        throw new IllegalStateException();
                     }
                     return -1;
                  }
                  if (this.offsetInput == null || input != this.lastInput) {
                     this.lastInput = input;
                     this.offsetInput = new H_2(input, this.videoStartPosition);
                  }
                  r_2 delegate = this.delegate;
                  Objects.requireNonNull(delegate);
                  int result = delegate.c(this.offsetInput, seekPosition);
                  // When the delegate returns 1, videoStartPosition is added to seekPosition.a;
                  // for example, 200 with videoStartPosition 5000 becomes 5200.
                  if (result == 1) {
                     seekPosition.a += this.videoStartPosition;
                  }
                  return result;
               }
               if (this.delegate == null) {
                  this.delegate = new r_2(k.g, 8);
               }
               H_2 videoInput = this.offsetInput = new H_2(input, this.videoStartPosition);
               // If the delegate's e rejects the data at videoStartPosition, the output is
               // finished the same way as at end of input, and state 4 returns -1 on the next
               // pass.
               if (this.delegate.e(videoInput)) {
                  this.delegate.a(new H_2(this.videoStartPosition, Objects.requireNonNull(this.extractorOutput), 1));
                  this.state = 3;
                  continue;
               }
               q_2 output = this.extractorOutput;
               Objects.requireNonNull(output);
               output.d();
               this.extractorOutput.s(new t_2(-9223372036854775807L));
               this.state = 4;
               continue;
            }
            // Skip the rest of a box that is not needed.
            input.o((int) (this.boxSize - this.boxBytesRead));
            // For example, a 24-byte box whose 8-byte header was read skips 16 bytes. boxBytesRead
            // returns to 0 so that state 0 reads the next header.
            this.boxBytesRead = 0;
            this.state = 0;
            continue;
         }
         int bytesRead = this.boxBytesRead;
         s_2 scratch = this.scratch;
         // A header is read only when no bytes of the current box are counted yet. If those 8
         // bytes cannot be read, the output is finished and -1 is returned at once.
         if (bytesRead == 0) {
            if (!input.g(scratch.a, 0, 8, true)) {
               q_2 output = this.extractorOutput;
               Objects.requireNonNull(output);
               output.d();
               this.extractorOutput.s(new t_2(-9223372036854775807L));
               this.state = 4;
               return -1;
            }
            this.boxBytesRead = 8;
            scratch.M(0);
            this.boxSize = scratch.B();
            this.boxType = scratch.m();
         }
         // A size of 1 means the real size follows as a 64-bit value.
         if (this.boxSize == 1L) {
            input.readFully(scratch.a, 8, 8);
            // boxBytesRead becomes 16, so both the skip in state 1 and the payload length below
            // leave out the full header.
            this.boxBytesRead += 8;
            this.boxSize = scratch.F();
         }
         // 'mpvd' box
         if (this.boxType == 1836086884) {
            long position = input.getPosition();
            this.videoStartPosition = position;
            // headerLength is 8 or 16. With an 8-byte header ending at position 1008 and boxSize
            // 508, the entry gets box start 1000, position 1008 and payload length 500.
            long headerLength = this.boxBytesRead;
            Q0.b_2 metadataEntry = new Q0.b_2(0L, position - headerLength, -9223372036854775807L, position, this.boxSize - headerLength);
            q_2 output = this.extractorOutput;
            Objects.requireNonNull(output);
            K_2 trackOutput = output.q(1024, 4);
            g0.p_2 formatBuilder = new g0.p_2();
            formatBuilder.l = g0.H_2.p("image/heic");
            formatBuilder.k = new F_2(new E_2[]{metadataEntry});
            g0.k.q(formatBuilder, trackOutput);
            // This box is not skipped like the others; state 2 reads it through the delegate
            // starting at videoStartPosition.
            this.state = 2;
            continue;
         }
         this.state = 1;
      }
   }

   /**
    * Sniffs with g_2.x and true, where HeifDispatchExtractor's image-only mode passes false.
    */
   @Override
   public final boolean e(p_2 input) {
      return g_2.x((l_2)input, true);
   }

   @Override
   public final void release() {
      if (this.delegate != null) {
         Objects.requireNonNull(this.delegate);
         this.delegate = null;
      }
   }
}
