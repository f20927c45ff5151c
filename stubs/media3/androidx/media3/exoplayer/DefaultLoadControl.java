/*
 * Stand-in for androidx.media3's DefaultLoadControl. The stand-in reads each item whole, so the
 * buffer durations are ignored.
 */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int playbackMs, int playbackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
