/*
 * Stand-in for androidx.media3's ImageDecoder: turns an image item's URI into a bitmap.
 */
package androidx.media3.exoplayer.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.util.concurrent.ListenableFuture;

public interface ImageDecoder {
    ListenableFuture<Bitmap> decode(Uri uri);

    interface Factory {
        ImageDecoder createImageDecoder();
    }
}
