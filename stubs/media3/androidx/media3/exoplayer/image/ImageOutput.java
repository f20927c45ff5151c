/*
 * Stand-in for androidx.media3's ImageOutput: receives each decoded image item.
 */
package androidx.media3.exoplayer.image;

import android.graphics.Bitmap;

public interface ImageOutput {
    void onImageAvailable(long presentationTimeUs, Bitmap bitmap);

    void onDisabled();
}
