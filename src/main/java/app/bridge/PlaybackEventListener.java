package app.bridge;

import C3.b0_2;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import g0.J_2;
import g0.N_2;
import g0.c0_2;
import g0.g0_2;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import n0.B_2;

/**
 * Player listener that logs state changes and errors, counts text and bitmap cues and passes
 * track changes on to the session.
 */
public final class PlaybackEventListener implements N_2 {
   public final HdrSession session;

   public PlaybackEventListener(HdrSession session, TvHdrPlugin plugin) {
      this.session = session;
   }

   /**
    * Adds this group's cues to the session totals. A cue with both a and d set counts as text and
    * as bitmap.
    */
   @Override
   public final void H(i0.c_2 cueGroup) {
      Intrinsics.checkNotNullParameter(cueGroup, "cueGroup");
      HdrSession session = this.session;
      int textCueCount = session.textCueCount;
      b0_2 cues = cueGroup.a;
      Intrinsics.checkNotNullExpressionValue(cues, "cues");
      int size = cues.n;
      boolean empty = cues.isEmpty();
      int bitmapCues = 0;
      int textCues;
      if (empty) {
         textCues = 0;
      } else {
         textCues = 0;
         int index = 0;
         while (index < size) {
            Object cue = cues.get(index);
            ++index;
            if (((i0.b_2)cue).a != null) {
               ++textCues;
               if (textCues < 0) {
                  throw new ArithmeticException("Count overflow has happened.");
               }
            }
         }
      }

      session.textCueCount = textCueCount + textCues;
      int bitmapCueCount = session.bitmapCueCount;
      if (!cues.isEmpty()) {
         int index = 0;
         while (index < size) {
            Object cue = cues.get(index);
            ++index;
            if (((i0.b_2)cue).d != null) {
               ++bitmapCues;
               if (bitmapCues < 0) {
                  throw new ArithmeticException("Count overflow has happened.");
               }
            }
         }
      }

      session.bitmapCueCount = bitmapCueCount + bitmapCues;
   }

   @Override
   public final void I(boolean value) {
      this.session.reportState();
   }

   @Override
   public final void a(g0_2 videoSize) {
      Intrinsics.checkNotNullParameter(videoSize, "videoSize");
      HdrSession session = this.session;
      View playerView = session.playerView;
      if (playerView != null) {
         // The refit runs on the view's thread; without a view the size change is dropped.
         playerView.post(new ViewRunnable(0, session));
      }
   }

   @Override
   public final void b(J_2 error) {
      Intrinsics.checkNotNullParameter(error, "error");
      // Stored as "code:causes". Stage is set to failed before the event is built, so the event
      // reports failed.
      String startupError = error.a() + ':' + TvHdrPlugin.describeError(error);
      Intrinsics.checkNotNullParameter(startupError, "<set-?>");
      Pair[] attributes = new Pair[3];
      HdrSession session = this.session;
      session.startupError = startupError;
      session.stage = "failed";
      StringBuilder message = new StringBuilder();
      message.append("Playback failed session=");
      message.append(session.sessionId);
      message.append(" code=");
      message.append(error.a());
      message.append(" causes=");
      message.append(TvHdrPlugin.describeError(error));
      message.append(" elapsedMs=");
      // Time since the session opened, taken from the monotonic clock.
      message.append(SystemClock.elapsedRealtime() - session.openedAtMs);
      Log.w("ZennotoTvHdr", message.toString());
      attributes[0] = new Pair("code", error.a());
      attributes[1] = new Pair("stage", session.stage);
      attributes[2] = new Pair("domain", TvHdrPlugin.describeError(error));
      session.sendEvent("failure", s5.t_2.J(attributes));
   }

   @Override
   public final void v(int state) {
      HdrSession session = this.session;
      int sessionId = session.sessionId;
      B_2 player = session.player;
      long positionMs = player.v();
      long bufferedMs = player.o();
      boolean firstFrame = session.firstFrame;
      StringBuilder message = new StringBuilder();
      message.append("State session=");
      message.append(sessionId);
      message.append(" state=");
      message.append(state);
      message.append(" positionMs=");
      message.append(positionMs);
      message.append(" bufferedMs=");
      message.append(bufferedMs);
      message.append(" firstFrame=");
      message.append(firstFrame);
      Log.i("ZennotoTvHdr", message.toString());
      // completed is sent only when both the reported state and the player's C() are 4;
      // reportState still runs for every change.
      if (state == 4 && player.C() == 4) {
         session.sendEvent("completed", s5.r_2.k);
      }

      this.session.reportState();
   }

   @Override
   public final void w(c0_2 tracks) {
      Intrinsics.checkNotNullParameter(tracks, "tracks");
      this.session.onTracks(tracks);
   }
}
