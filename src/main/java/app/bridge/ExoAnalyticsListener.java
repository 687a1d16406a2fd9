/*
 * Each callback copies data from the event into the shared HdrSession and writes one line under
 * the tag ZennotoTvHdr: load errors are logged as warnings and everything else at info level. The
 * first-frame handler reads back values that earlier callbacks stored: hwDecoder from the video
 * decoder callback and videoFormat from the video format callback. Any of these still unset at
 * that point is logged as null. After logging, the first-frame handler posts a ViewRunnable to the
 * player view, marks the session rendered, sends a firstFrame event and reports state. The audio
 * format handler also pulls the player's current tracks and hands them to session.onTracks.
 */
package app.bridge;

import android.util.Log;
import android.view.View;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

/**
 * Analytics listener that logs decoder, format and load events and records decoders, formats,
 * dropped frames and the first rendered frame on the session.
 */
public final class ExoAnalyticsListener implements AnalyticsListener {
   /**
    * Written by the decoder, format, dropped-frame and first-frame callbacks; the load callbacks
    * only read its sessionId.
    */
   public final HdrSession session;

   public ExoAnalyticsListener(HdrSession session, TvHdrPlugin plugin) {
      this.session = session;
   }

   /**
    * Stores the name in hwDecoder, where onRenderedFirstFrame later picks it up for its log line.
    * checkNotNullParameter fails the call before anything is stored if the name is null.
    */
   @Override
   public final void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
      Intrinsics.checkNotNullParameter(decoderName, "decoderName");
      HdrSession session = this.session;
      session.hwDecoder = decoderName;
      StringBuilder message = new StringBuilder();
      message.append("Video decoder session=");
      message.append(session.sessionId);
      message.append(" name=");
      message.append(decoderName);
      message.append(" initMs=");
      message.append(initializationDurationMs);
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * firstFrame and stage are set before sendEvent and reportState, so both of those calls run
    * after the session is already marked rendered.
    */
   @Override
   public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
      Intrinsics.checkNotNullParameter(output, "output");
      HdrSession session = this.session;
      View playerView = session.playerView;
      // View.post queues the re-fit on the view's UI thread. With no view attached, the re-fit is
      // skipped, but the flags, the log line and the event still happen.
      if (playerView != null) {
         playerView.post(new ViewRunnable(1, session));
      }

      session.firstFrame = true;
      session.stage = "rendered";
      int sessionId = session.sessionId;
      String decoder = session.hwDecoder;
      Format format = session.videoFormat;
      // Each of mime, codecs, width and height stays null when no video format has been recorded
      // yet, so the log can read size=nullxnull. With a 3840 by 2160 format it reads
      // size=3840x2160.
      String codecs = null;
      String mime;
      if (format != null) {
         mime = format.sampleMimeType;
      } else {
         mime = null;
      }

      Format codecFormat = session.videoFormat;
      if (codecFormat != null) {
         codecs = codecFormat.codecs;
      }

      String range = session.dynamicRangeType();
      Format sizeFormat = session.videoFormat;
      Integer height = null;
      Integer width;
      if (sizeFormat != null) {
         width = sizeFormat.width;
      } else {
         width = null;
      }

      sizeFormat = session.videoFormat;
      if (sizeFormat != null) {
         height = sizeFormat.height;
      }

      StringBuilder message = new StringBuilder();
      message.append("First frame session=");
      message.append(sessionId);
      message.append(" decoder=");
      message.append(decoder);
      message.append(" mime=");
      message.append(mime);
      message.append(" codecs=");
      message.append(codecs);
      message.append(" range=");
      message.append(range);
      message.append(" size=");
      message.append(width);
      message.append('x');
      message.append(height);
      Log.i("ZennotoTvHdr", message.toString());
      // hdrEligible and display are fixed values here; only sourceRange comes from the session,
      // through a second call to dynamicRangeType.
      Pair[] attributes = new Pair[3];
      attributes[0] = new Pair("sourceRange", session.dynamicRangeType());
      attributes[1] = new Pair("hdrEligible", Boolean.TRUE);
      attributes[2] = new Pair("display", "native-surface-view");
      session.sendEvent("firstFrame", MapsKt.mapOf(attributes));
      session.reportState();
   }

   /**
    * Only logs. The session is not changed, so a load error alone does not set the stage to
    * failed. describeError supplies the causes text, the same helper
    * PlaybackEventListener.onPlayerError uses.
    */
   @Override
   public final void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
      Intrinsics.checkNotNullParameter(error, "error");
      StringBuilder message = new StringBuilder();
      message.append("Load error session=");
      message.append(this.session.sessionId);
      message.append(" causes=");
      message.append(TvHdrPlugin.describeError(error));
      message.append(" bytes=");
      message.append(loadEventInfo.bytesLoaded);
      message.append(" durationMs=");
      message.append(loadEventInfo.loadDurationMs);
      message.append(" canceled=");
      message.append(wasCanceled);
      Log.w("ZennotoTvHdr", message.toString());
   }

   /**
    * Stores the format so onRenderedFirstFrame can log its mime, codecs and size later; each new
    * format replaces the previous one.
    */
   @Override
   public final void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format) {
      Intrinsics.checkNotNullParameter(format, "format");
      HdrSession session = this.session;
      session.videoFormat = format;
      int sessionId = session.sessionId;
      String mime = format.sampleMimeType;
      String codecs = format.codecs;
      int width = format.width;
      int height = format.height;
      ColorInfo colorInfo = format.colorInfo;
      StringBuilder message = new StringBuilder();
      message.append("Video format session=");
      message.append(sessionId);
      message.append(" mime=");
      message.append(mime);
      message.append(" codecs=");
      message.append(codecs);
      message.append(" size=");
      message.append(width);
      message.append('x');
      message.append(height);
      message.append(" transfer=");
      // String.valueOf of a null Integer gives "null" when the format has no ColorInfo; otherwise
      // the numeric colorTransfer value is printed.
      message.append(String.valueOf(colorInfo != null ? Integer.valueOf(colorInfo.colorTransfer) : null));
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * Log only. The bytes value here is for this load, unlike the running total that
    * HttpDataSourceListener keeps in session.bytesLoaded.
    */
   @Override
   public final void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
      StringBuilder message = new StringBuilder();
      message.append("Load completed session=");
      message.append(this.session.sessionId);
      message.append(" bytes=");
      message.append(loadEventInfo.bytesLoaded);
      message.append(" durationMs=");
      message.append(loadEventInfo.loadDurationMs);
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * Adds each event's count to the session total without logging; reports of 3 and then 2 dropped
    * frames leave the total 5 higher.
    */
   @Override
   public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
      HdrSession session = this.session;
      session.droppedFrames += droppedFrames;
   }

   /**
    * Same as the video decoder callback, but stores the name in audioDecoder.
    */
   @Override
   public final void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
      Intrinsics.checkNotNullParameter(decoderName, "decoderName");
      HdrSession session = this.session;
      session.audioDecoder = decoderName;
      StringBuilder message = new StringBuilder();
      message.append("Audio decoder session=");
      message.append(session.sessionId);
      message.append(" name=");
      message.append(decoderName);
      message.append(" initMs=");
      message.append(initializationDurationMs);
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * Uri.getHost() returns null for a URI with no host part, which is then logged as host=null.
    */
   @Override
   public final void onLoadStarted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
      StringBuilder message = new StringBuilder();
      message.append("Load started session=");
      message.append(this.session.sessionId);
      message.append(" offset=");
      message.append(loadEventInfo.dataSpec.position);
      message.append(" host=");
      message.append(loadEventInfo.uri.getHost());
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * After storing and logging the format, re-reads the player's current tracks and passes them to
    * session.onTracks, the same method PlaybackEventListener.onTracksChanged calls.
    * checkNotNullExpressionValue fails if getCurrentTracks returns null.
    */
   @Override
   public final void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format) {
      Intrinsics.checkNotNullParameter(format, "format");
      HdrSession session = this.session;
      session.audioFormat = format;
      StringBuilder message = new StringBuilder();
      message.append("Audio format session=");
      message.append(session.sessionId);
      message.append(" mime=");
      message.append(format.sampleMimeType);
      message.append(" codecs=");
      message.append(format.codecs);
      message.append(" channels=");
      message.append(format.channelCount);
      message.append(" sampleRate=");
      message.append(format.sampleRate);
      message.append(" language=");
      message.append(format.language);
      Log.i("ZennotoTvHdr", message.toString());
      Tracks tracks = session.player.getCurrentTracks();
      Intrinsics.checkNotNullExpressionValue(tracks, "getCurrentTracks(...)");
      session.onTracks(tracks);
   }
}
