/*
 * Feeds a ParallaxImage to four callbacks in a fixed order: the whole image first, then each layer
 * bitmap with its layer index, then each non-null mask, and finally a load signal. The callbacks
 * are supplied by ParallaxController, which forwards them to the view backend; release has an
 * empty body.
 */
package app.parallax.render;

import app.parallax.model.LayerMask;
import app.parallax.model.ParallaxImage;
import app.parallax.model.ParallaxLayer;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ParallaxRenderer {

    private final Function1<? super ParallaxImage, Unit> onImage;
    private final Function2<? super Integer, ? super Bitmap, Unit> onLayerBitmap;
    private final Function2<? super Integer, ? super Bitmap, Unit> onLayerMask;
    private final Function0<Unit> onLoad;

    public ParallaxRenderer(Function1<? super ParallaxImage, Unit> onImage,
                            Function2<? super Integer, ? super Bitmap, Unit> onLayerBitmap,
                            Function2<? super Integer, ? super Bitmap, Unit> onLayerMask,
                            Function0<Unit> onLoad) {
        Intrinsics.checkParameterIsNotNull(onImage, "onImage");
        Intrinsics.checkParameterIsNotNull(onLayerBitmap, "onLayerBitmap");
        Intrinsics.checkParameterIsNotNull(onLayerMask, "onLayerMask");
        Intrinsics.checkParameterIsNotNull(onLoad, "onLoad");

        this.onImage = onImage;
        this.onLayerBitmap = onLayerBitmap;
        this.onLayerMask = onLayerMask;
        this.onLoad = onLoad;
    }

    public final void render(ParallaxImage image) {
        Intrinsics.checkParameterIsNotNull(image, "parallaxImage");

        // The image goes out before any layer, so a receiver can set itself up for the picture
        // before bitmaps arrive.
        onImage.invoke(image);

        for (ParallaxLayer layer: image.getLayers()) {
            onLayerBitmap.invoke(layer.getIndex(), layer.getBitmap());
        }

        // A second pass sends masks only after every bitmap has been delivered; layers without a
        // mask are skipped.
        for (ParallaxLayer layer: image.getLayers()) {
            final LayerMask mask = layer.getMask();

            if (mask != null) {
                onLayerMask.invoke(layer.getIndex(), mask.getBitmap());
            }
        }

        // Runs even when the layer list is empty, in which case the only calls are onImage and
        // then onLoad.
        onLoad.invoke();
    }

    public final void release() {

    }

}
