/*
 * Reacts to player events by updating the shared HdrSession: cue totals, startupError and stage on
 * failure, and a completed event at the end of playback. reportState runs on every play/pause
 * change and every playback state change, after the state line is logged and, for the ended state,
 * after completed is sent. Video size changes post a ViewRunnable of kind 0 to the player view,
 * and track changes go straight to session.onTracks. Errors are logged at warning level and sent
 * as a failure event.
 */
package app.bridge;

import java.util.List;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import androidx.media3.exoplayer.ExoPlayer;
import kotlin.collections.MapsKt;

/**
 * Player listener that logs state changes and errors, counts text and bitmap cues and passes
 * track changes on to the session.
 */
public final class PlaybackEventListener implements Player.Listener {
   public final HdrSession session;

   public PlaybackEventListener(HdrSession session, TvHdrPlugin plugin) {
      this.session = session;
   }

   /**
    * Adds this group's cues to the session totals. A cue with both text and a bitmap counts as
    * text and as bitmap.
    */
   @Override
   public final void onCues(CueGroup cueGroup) {
      Intrinsics.checkNotNullParameter(cueGroup, "cueGroup");
      HdrSession session = this.session;
      int textCueCount = session.textCueCount;
      List<Cue> cues = cueGroup.cues;
      Intrinsics.checkNotNullExpressionValue(cues, "cues");
      // Text and bitmaps are counted in two separate passes over the same list. For cues [text,
      // text plus bitmap, bitmap] both totals grow by 2; an empty group adds 0 to both.
      int size = cues.size();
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
            if (((Cue)cue).text != null) {
               ++textCues;
               // The per-call counter throws ArithmeticException if it wraps past
               // Integer.MAX_VALUE; the session totals are only added to after both passes.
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
            if (((Cue)cue).bitmap != null) {
               ++bitmapCues;
               if (bitmapCues < 0) {
                  throw new ArithmeticException("Count overflow has happened.");
               }
            }
         }
      }

      session.bitmapCueCount = bitmapCueCount + bitmapCues;
   }

   /**
    * Reports state on both play and pause and does nothing else.
    */
   @Override
   public final void onIsPlayingChanged(boolean value) {
      this.session.reportState();
   }

   /**
    * Only schedules a re-fit. The new size is not stored, and with no playerView nothing happens.
    */
   @Override
   public final void onVideoSizeChanged(VideoSize videoSize) {
      Intrinsics.checkNotNullParameter(videoSize, "videoSize");
      HdrSession session = this.session;
      View playerView = session.playerView;
      if (playerView != null) {
         playerView.post(new ViewRunnable(0, session));
      }
   }

   @Override
   public final void onPlayerError(PlaybackException error) {
      Intrinsics.checkNotNullParameter(error, "error");
      // startupError joins the error code name and the describeError text with a colon, for
      // example ERROR_CODE_IO_NETWORK_CONNECTION_FAILED followed by a colon and the causes.
      String startupError = error.getErrorCodeName() + ':' + TvHdrPlugin.describeError(error);
      Intrinsics.checkNotNullParameter(startupError, "<set-?>");
      Pair[] attributes = new Pair[3];
      HdrSession session = this.session;
      session.startupError = startupError;
      // stage is set to failed before the attributes are built, so the event's stage attribute is
      // always failed.
      session.stage = "failed";
      StringBuilder message = new StringBuilder();
      message.append("Playback failed session=");
      message.append(session.sessionId);
      message.append(" code=");
      message.append(error.getErrorCodeName());
      message.append(" causes=");
      message.append(TvHdrPlugin.describeError(error));
      message.append(" elapsedMs=");
      message.append(SystemClock.elapsedRealtime() - session.openedAtMs);
      Log.w("ZennotoTvHdr", message.toString());
      attributes[0] = new Pair("code", error.getErrorCodeName());
      attributes[1] = new Pair("stage", session.stage);
      attributes[2] = new Pair("domain", TvHdrPlugin.describeError(error));
      session.sendEvent("failure", MapsKt.mapOf(attributes));
   }

   @Override
   public final void onPlaybackStateChanged(int state) {
      HdrSession session = this.session;
      int sessionId = session.sessionId;
      ExoPlayer player = session.player;
      // Position and buffered duration are read from the player in milliseconds when the callback
      // runs. The state is logged as its Player.STATE_ number, from 1 for idle to 4 for ended.
      long positionMs = player.getCurrentPosition();
      long bufferedMs = player.getTotalBufferedDuration();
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
      // completed is sent only when both the reported state and the player's state are ended;
      // reportState still runs for every change.
      if (state == Player.STATE_ENDED && player.getPlaybackState() == Player.STATE_ENDED) {
         session.sendEvent("completed", MapsKt.emptyMap());
      }

      this.session.reportState();
   }

   @Override
   public final void onTracksChanged(Tracks tracks) {
      Intrinsics.checkNotNullParameter(tracks, "tracks");
      this.session.onTracks(tracks);
   }
}
