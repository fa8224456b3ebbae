/*
 * Connects ParallaxController's image pipeline to an OpenGL view. The constructor builds a
 * ParallaxGlRenderer that shares the base class's SensorState, wraps the renderer's image, layer
 * bitmap, layer mask and load-finished setters in Kotlin function objects returned by the
 * protected getters, and installs the renderer on the GLSurfaceView. Lifecycle calls run the
 * base-class sensor handling first and then act on the renderer and surface.
 */
package app.parallax.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import app.parallax.model.ParallaxImage;

import app.parallax.engine.gl.ParallaxGlRenderer;

import app.sensor.orientation.OrientationProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * gl view controller
 */

public final class GlParallaxController extends ParallaxController {

    private final ParallaxGlRenderer glRenderer;

    private final GLSurfaceView glSurfaceView;
    private final Function1<ParallaxImage, Unit> imageCallback;
    private final Function2<Integer, Bitmap, Unit> layerBitmapCallback;
    private final Function2<Integer, Bitmap, Unit> layerMaskCallback;
    private final Function0<Unit> loadCallback;

    public GlParallaxController(GLSurfaceView glSurfaceView, OrientationProvider orientationProvider, Context context){
        super(orientationProvider);

        Intrinsics.checkParameterIsNotNull(glSurfaceView, "glSurfaceView");
        Intrinsics.checkParameterIsNotNull(orientationProvider, "orientationProvider");
        Intrinsics.checkParameterIsNotNull(context, "context");

        this.glSurfaceView = glSurfaceView;
        // getTiltState is usable here because the base constructor has already created the
        // SensorState and stored its orientation-update callback in it, so the renderer receives
        // that shared object.
        glRenderer = new ParallaxGlRenderer(context, getTiltState());

        class ImageCallBack extends Lambda implements Function1 {


            /**
             * Kotlin calls the erased invoke(Object); it casts and delegates to the typed method
             * and returns Unit.INSTANCE as a Unit-typed function.
             */
            public Object invoke(Object image) {
                onImage((ParallaxImage) image);
                return Unit.INSTANCE;
            }


            public void onImage(ParallaxImage image) {
                Intrinsics.checkParameterIsNotNull(image, "parallaxImage");
                glRenderer.setImage(image);

            }


            ImageCallBack() {
                // Lambda's constructor takes the arity, here one argument.
                super(1);
            }
        }
        imageCallback = new ImageCallBack();


        class LayerBitmapCallBack extends Lambda implements Function2 {

            public Object invoke(Object index, Object bitmap) {
                // The index arrives boxed from ParallaxRenderer, so it is unwrapped through
                // Number.
                onLayerBitmap(((Number) index).intValue(), (Bitmap) bitmap);
                return Unit.INSTANCE;
            }


            public void onLayerBitmap(int index, Bitmap bitmap) {
                Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
                glRenderer.setLayerBitmap(index, bitmap);
            }


            LayerBitmapCallBack() {
                super(2);
            }

        }
        layerBitmapCallback = new LayerBitmapCallBack();


        class LayerMaskCallBack extends Lambda implements Function2 {

            public Object invoke(Object index, Object bitmap) {
                onLayerMask(((Number) index).intValue(), (Bitmap) bitmap);
                return Unit.INSTANCE;
            }


            public void onLayerMask(int index, Bitmap bitmap) {
                Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
                glRenderer.setLayerMask(index, bitmap);
            }


            LayerMaskCallBack() {
                super(2);
            }

        }
        layerMaskCallback = new LayerMaskCallBack();


        class LoadCallBack extends Lambda implements Function0 {


            public Object invoke() {
                onLoad();
                return Unit.INSTANCE;
            }


            public void onLoad() {
                glRenderer.onImageLoaded();
            }


            LoadCallBack() {
                super(0);
            }
        }
        loadCallback = new LoadCallBack();
        // Set last, after every callback field is assigned; GLSurfaceView accepts setRenderer only
        // once, so each surface view gets a single controller.
        glSurfaceView.setRenderer(glRenderer);
    }


    @Override
    public void start() {
        super.start();
        // Runs after the base start, which has already stopped sensor listening.
        glRenderer.release();
    }


    @Override
    protected Function1<ParallaxImage, Unit> getImageCallback() {
        return imageCallback;
    }


    @Override
    protected Function2<Integer, Bitmap, Unit> getLayerBitmapCallback() {
        return layerBitmapCallback;
    }


    @Override
    protected Function2<Integer, Bitmap, Unit> getLayerMaskCallback() {
        return layerMaskCallback;
    }


    @Override
    protected Function0<Unit> getLoadCallback() {
        return loadCallback;
    }


    @Override
    public void stop() {
        super.stop();
        // The base class stops the orientation sensor first, then the renderer and the surface are
        // paused.
        glRenderer.onPause();
        glSurfaceView.onPause();
    }


    @Override
    public void resume() {
        super.resume();
        // Sensor listening restarts, and the smoothing window's timestamp resets, before the
        // renderer and surface resume.
        glRenderer.onResume();
        glSurfaceView.onResume();
    }

}
