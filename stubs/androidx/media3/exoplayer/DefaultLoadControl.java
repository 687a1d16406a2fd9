// Stand-in for media3's DefaultLoadControl: the buffer settings (the stand-in loads media whole).
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int targetBufferBytes;
    public final boolean prioritizeTimeOverSizeThresholds;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int backBufferMs;

    private DefaultLoadControl(Builder builder) {
        targetBufferBytes = builder.targetBufferBytes;
        prioritizeTimeOverSizeThresholds = builder.prioritizeTimeOverSizeThresholds;
        minBufferMs = builder.minBufferMs;
        maxBufferMs = builder.maxBufferMs;
        backBufferMs = builder.backBufferMs;
    }

    public static final class Builder {
        private int targetBufferBytes = -1;
        private boolean prioritizeTimeOverSizeThresholds;
        private int minBufferMs = 50_000;
        private int maxBufferMs = 50_000;
        private int backBufferMs;

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            this.prioritizeTimeOverSizeThresholds = prioritize;
            return this;
        }

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            // Only min against max is checked and both playback thresholds are dropped, while
            // media3 also checks them against zero and minBufferMs.
            if (minBufferMs > maxBufferMs) throw new IllegalArgumentException("minBufferMs above maxBufferMs");
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
            // Drops the keyframe flag and accepts negative durations, which media3 rejects.
            this.backBufferMs = backBufferDurationMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }
}
