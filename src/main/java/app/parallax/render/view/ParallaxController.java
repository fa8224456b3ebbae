/*
 * Drives a parallax image on a view while feeding device tilt to it. showImage sends the image
 * through a ParallaxRenderer whose four callbacks reset the orientation sensor and filter on a new
 * image and then forward everything to the callbacks a subclass supplies. A separate
 * orientation-update callback stored in the shared SensorState reads the provider, orders two axes
 * by screen orientation and passes the pair to the SensorState's tilt callback, smoothed only
 * shortly after resume. stop and resume switch sensor listening off and on around the subclass's
 * own lifecycle work.
 */
package app.parallax.render.view;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import app.parallax.model.ParallaxImage;
import app.parallax.render.ParallaxRenderer;

import app.sensor.orientation.LowPassFilter;
import app.sensor.orientation.OrientationProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Controls a parallax image on a specific view. Subclasses implement individual view
 * backends.
 */
public abstract class ParallaxController {

    private final OrientationProvider orientationProvider;
    private final LowPassFilter orientationFilter;
    private final ParallaxRenderer layerRenderer;

    /**
     * Time of construction or the latest resume, in milliseconds; updateTilt compares against it
     * to decide whether to smooth.
     */
    private long lastUpdateTime;

    private final SensorState tiltState = new SensorState();

    protected abstract Function1<ParallaxImage, Unit> getImageCallback();

    protected abstract Function2<Integer, Bitmap, Unit> getLayerBitmapCallback();

    protected abstract Function2<Integer, Bitmap, Unit> getLayerMaskCallback();

    protected abstract Function0<Unit> getLoadCallback();

    public ParallaxController(OrientationProvider orientationProvider) {
        Intrinsics.checkParameterIsNotNull(orientationProvider, "orientationProvider");

        this.orientationProvider = orientationProvider;

        class ImageCallback extends Lambda implements Function1 {

            public Object invoke(Object o) {
                onImage((ParallaxImage) o);
                return Unit.INSTANCE;
            }


            public final void onImage(ParallaxImage it) {
                Intrinsics.checkParameterIsNotNull(it, "it");

                // A new image discards previous orientation state and filter history so tilt
                // starts fresh for it.
                orientationProvider.reset();
                orientationFilter.reset();
                // The subclass getter is called at invocation time rather than captured here,
                // because subclass fields are not yet assigned while this constructor runs.
                ParallaxController.this.getImageCallback().invoke(it);
            }

            ImageCallback() {
                super(1);
            }

        }

        class LayerBitmapCallback extends Lambda implements Function2 {

            public Object invoke(Object index, Object bitmap) {
                onLayerBitmap(((Number) index).intValue(), (Bitmap) bitmap);
                return Unit.INSTANCE;
            }


            public final void onLayerBitmap(int index, Bitmap bitmap) {
                Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
                ParallaxController.this.getLayerBitmapCallback().invoke(index, bitmap);
            }

            LayerBitmapCallback() {
                super(2);
            }

        }

        class LayerMaskCallback extends Lambda implements Function2 {

            public Object invoke(Object index, Object bitmap) {
                onLayerMask(((Number) index).intValue(), (Bitmap) bitmap);
                return Unit.INSTANCE;
            }


            public final void onLayerMask(int index, Bitmap bitmap) {
                Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
                ParallaxController.this.getLayerMaskCallback().invoke(index, bitmap);
            }

            LayerMaskCallback() {
                super(2);
            }

        }

        class LoadCallback extends Lambda implements Function0 {

            public Object invoke() {
                onLoad();
                return Unit.INSTANCE;
            }


            public final void onLoad() {
                ParallaxController.this.getLoadCallback().invoke();
            }

            LoadCallback() {
                super(0);
            }
        }


        layerRenderer = new ParallaxRenderer(new ImageCallback(),
                                             new LayerBitmapCallback(),
                                             new LayerMaskCallback(),
                                             new LoadCallback());
        // Created after the callbacks, which read this field only when an image is shown, after
        // construction has finished.
        orientationFilter = new LowPassFilter(0.1F, 2);

        class OrientationUpdate extends Lambda implements Function0 {

            public Object invoke() {
                updateTilt();
                return Unit.INSTANCE;
            }


            public final void updateTilt() {
                final float[] orientation = {0.0F, 0.0F, 0.0F};
                orientationProvider.getOrientation(orientation);
                final float[] orientationVectors;
                // Portrait, the SensorState default, swaps the provider's second and third
                // components: with orientation {0.5, 0.2, -0.1}, portrait gives {-0.1, 0.2} and
                // any other value gives {0.2, -0.1}.
                if (tiltState.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    orientationVectors = new float[] {orientation[2], orientation[1]};
                } else {
                    orientationVectors = new float[] {orientation[1], orientation[2]};
                }

                Function1<float[], Unit> tiltCallback = tiltState.getTiltCallback();
                // With no tilt consumer registered, the reading is dropped.
                if (tiltCallback != null) {
                    // readings are only smoothed during the first second after resuming
                    float[] newOrientation = (System.currentTimeMillis() > 1000 + lastUpdateTime || !orientationProvider.isReady()) ? orientationVectors : orientationFilter.filter(orientationVectors);

                    // Example: after a resume at 5000 ms, a reading at 5600 ms goes through the
                    // filter if the provider is ready, while one at 6100 ms passes raw.
                    tiltCallback.invoke(newOrientation);
                }

            }

            OrientationUpdate() {
                super(0);
            }

        }
        // Stored in the shared SensorState so the view backend holding that state can trigger tilt
        // updates.
        tiltState.setLoadCallback(new OrientationUpdate());

        lastUpdateTime = System.currentTimeMillis();

    }

    public void start() {
        // Stops sensor listening before releasing the renderer, whose release has an empty body.
        stop();
        layerRenderer.release();
    }

    protected final SensorState getTiltState() {
        return tiltState;
    }

    public void stop() {
        orientationProvider.stopListening();
        orientationProvider.reset();

        orientationFilter.reset();
    }

    public void resume() {
        // Reset before listening resumes so the first second of new readings falls in the smoothed
        // window.
        lastUpdateTime = System.currentTimeMillis();
        orientationProvider.startListening();
    }

    public final void showImage(ParallaxImage image) {
        Intrinsics.checkParameterIsNotNull(image, "parallaxImage");
        layerRenderer.render(image);
    }

}
