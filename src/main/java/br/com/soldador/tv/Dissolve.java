/*
 * Easing values for a 160 ms dissolve: outgoing fades from 1 to 0 on a cosine curve and shade
 * peaks at 0.04 mid-progress, both clamped to 0..1.
 */
package br.com.soldador.tv;

public final class Dissolve {
    public static final long DURATION_MS = 160;

    private Dissolve() {}

    public static float outgoing(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        return (float) ((Math.cos(Math.PI * clamped) + 1.0) / 2.0);
    }

    public static float shade(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        return (float) Math.sin(Math.PI * clamped) * 0.04f;
    }

    public static long revealDelayMs(long frameTimeNanos, long nowNanos) {
        long frameMs = Math.max(0L, (frameTimeNanos - nowNanos) / 1_000_000L);
        // Example: a frame 300 ms ahead caps at 250, giving 267.
        return Math.min(250L, frameMs) + 17L;
    }
}
