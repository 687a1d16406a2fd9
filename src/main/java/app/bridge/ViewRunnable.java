package app.bridge;

/**
 * Re-fits the video on the view's thread; kind 0 is posted on video size changes, kind 1 when
 * the first frame is rendered.
 */
public final class ViewRunnable implements Runnable {
   public final int kind;
   public final HdrSession session;

   public ViewRunnable(int kind, HdrSession session) {
      this.kind = kind;
      this.session = session;
   }

   @Override
   public final void run() {
      // Both kinds make the same call with false; kind only records which event posted the
      // runnable.
      switch (this.kind) {
         case 0:
            this.session.fitVideo(false);
            break;
         default:
            this.session.fitVideo(false);
            break;
      }
   }
}
