/*
 * Writes an info line under ZennotoTvHdr for each stage of a transfer: initializing, started,
 * bytes and ended. Times are measured from session.openedAtMs using SystemClock.elapsedRealtime.
 * session.bytesLoaded is a running total over every transfer of the session and is never reset
 * here, so the bytes and ended lines report the cumulative count. session.segmentBytes holds the
 * elapsedRealtime of the last bytes line and drives the five-second throttle.
 */
package app.bridge;

import android.os.SystemClock;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

/**
 * Transfer listener that logs each transfer and keeps a running count of the bytes read, which
 * is logged on the first bytes and then at most every five seconds.
 */
public final class HttpDataSourceListener implements TransferListener {
   public final HdrSession session;

   public HttpDataSourceListener(HdrSession session) {
      this.session = session;
   }

   /**
    * elapsedMs is the time since the session was opened; for example, openedAtMs 10000 and a clock
    * of 10350 log elapsedMs=350. elapsedRealtime is not affected by wall-clock changes.
    */
   @Override
   public final void onTransferStart(DataSource source, DataSpec spec, boolean isNetwork) {
      Intrinsics.checkNotNullParameter(spec, "spec");
      HdrSession session = this.session;
      int sessionId = session.sessionId;
      long offset = spec.position;
      Integer status = null;
      DefaultHttpDataSource httpSource;
      if (source instanceof DefaultHttpDataSource) {
         httpSource = (DefaultHttpDataSource)source;
      } else {
         httpSource = null;
      }

      if (httpSource != null) {
         int responseCode;
         // status stays null for non-HTTP sources, and is -1 for an HTTP source with no connection
         // or no positive response code.
         if ((responseCode = httpSource.getResponseCode()) <= 0) {
            responseCode = -1;
         }

         status = responseCode;
      }

      long elapsedMs = SystemClock.elapsedRealtime() - session.openedAtMs;
      StringBuilder message = new StringBuilder();
      message.append("HTTP started session=");
      message.append(sessionId);
      message.append(" offset=");
      message.append(offset);
      message.append(" status=");
      message.append(status);
      message.append(" elapsedMs=");
      message.append(elapsedMs);
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * The total is updated on every call, but a line is written only for the first bytes or when at
    * least 5000 ms have passed since the last line. With the last line at 20000, a chunk at 24999
    * is counted silently, and one at 25000 logs and moves segmentBytes to 25000.
    */
   @Override
   public final void onBytesTransferred(DataSource source, DataSpec spec, boolean isNetwork, int bytesTransferred) {
      Intrinsics.checkNotNullParameter(spec, "spec");
      HdrSession session = this.session;
      long bytesLoaded = session.bytesLoaded;
      // firstBytes tests the total before this chunk is added. A first call with zero bytes leaves
      // the total at 0, so the next call also counts as first.
      boolean firstBytes = bytesLoaded == 0L;
      session.bytesLoaded = bytesLoaded + bytesTransferred;
      long now = SystemClock.elapsedRealtime();
      if (!firstBytes && now - session.segmentBytes < 5_000L) {
         return;
      } else {
         session.segmentBytes = now;
         StringBuilder message = new StringBuilder();
         message.append("HTTP bytes session=");
         message.append(this.session.sessionId);
         message.append(" bytes=");
         message.append(this.session.bytesLoaded);
         message.append(" elapsedMs=");
         message.append(now - this.session.openedAtMs);
         Log.i("ZennotoTvHdr", message.toString());
      }
   }

   /**
    * spec.length is C.LENGTH_UNSET (-1) when the request has no fixed length, so length=-1 marks
    * an open-ended read.
    */
   @Override
   public final void onTransferInitializing(DataSource source, DataSpec spec, boolean isNetwork) {
      Intrinsics.checkNotNullParameter(spec, "spec");
      StringBuilder message = new StringBuilder();
      message.append("HTTP initializing session=");
      message.append(this.session.sessionId);
      message.append(" host=");
      message.append(spec.uri.getHost());
      message.append(" offset=");
      message.append(spec.position);
      message.append(" length=");
      message.append(spec.length);
      Log.i("ZennotoTvHdr", message.toString());
   }

   /**
    * Reports session.bytesLoaded, the total over all transfers so far, not the bytes of this one.
    */
   @Override
   public final void onTransferEnd(DataSource source, DataSpec spec, boolean isNetwork) {
      Intrinsics.checkNotNullParameter(spec, "spec");
      HdrSession session = this.session;
      StringBuilder message = new StringBuilder();
      message.append("HTTP ended session=");
      message.append(session.sessionId);
      message.append(" bytes=");
      message.append(session.bytesLoaded);
      message.append(" elapsedMs=");
      message.append(SystemClock.elapsedRealtime() - session.openedAtMs);
      Log.i("ZennotoTvHdr", message.toString());
   }
}
