/*
 * Stand-in for androidx.media3's ExternallyLoadedImageDecoder: an image decoder that leaves
 * loading and decoding to the app's BitmapResolver.
 */
package androidx.media3.exoplayer.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Unlike media3, whose image decoder reads each request from queued input buffers, decode here
 * passes the URI straight to the resolver and returns its future.
 */
public final class ExternallyLoadedImageDecoder implements ImageDecoder {
    private final BitmapResolver resolver;

    private ExternallyLoadedImageDecoder(BitmapResolver resolver) {
        this.resolver = resolver;
    }

    @Override public ListenableFuture<Bitmap> decode(Uri uri) {
        return resolver.resolve(new ExternalImageRequest(uri));
    }

    public interface BitmapResolver {
        ListenableFuture<Bitmap> resolve(ExternalImageRequest request);
    }

    public static final class ExternalImageRequest {
        public final Uri uri;

        ExternalImageRequest(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class Factory implements ImageDecoder.Factory {
        private final BitmapResolver resolver;

        public Factory(BitmapResolver resolver) {
            this.resolver = resolver;
        }

        @Override public ImageDecoder createImageDecoder() {
            return new ExternallyLoadedImageDecoder(resolver);
        }
    }
}
