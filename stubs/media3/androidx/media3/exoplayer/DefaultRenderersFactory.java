/*
 * Stand-in for androidx.media3's DefaultRenderersFactory. It hands the player the image decoder
 * factory that images are decoded with; it has none of its own, so an app that shows images
 * overrides getImageDecoderFactory.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.image.ImageDecoder;

public class DefaultRenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        return this;
    }

    protected ImageDecoder.Factory getImageDecoderFactory(Context context) {
        return null;
    }

    ImageDecoder.Factory imageDecoderFactory() {
        return getImageDecoderFactory(context);
    }
}
