/*
 * Stand-in for androidx.media3's DefaultLoadControl. The stand-in reads each item whole, so the
 * buffer durations are only kept.
 */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private final int[] bufferDurationsMs;

    private DefaultLoadControl(int[] bufferDurationsMs) {
        this.bufferDurationsMs = bufferDurationsMs;
    }

    public static final class Builder {
        private int[] bufferDurationsMs = new int[0];

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int playbackMs, int playbackAfterRebufferMs) {
            bufferDurationsMs = new int[]{minBufferMs, maxBufferMs, playbackMs, playbackAfterRebufferMs};
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(bufferDurationsMs);
        }
    }
}
