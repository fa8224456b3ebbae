/*
 * Collects an image, its layer bitmaps and its mask bitmaps from callers, then does all GL work in
 * the frame callbacks. Each frame deletes textures queued by release(), uploads every kept bitmap
 * that has no texture yet, and clears to the image's background colour. It then draws the layers
 * only once both setImage and onImageLoaded have run. Tilt arrives through the callback installed
 * on the SensorState and is read by setOffset while each layer is drawn. Textures are keyed by
 * bitmap identity and shared between both threads' methods under the object's lock.
 */
package app.parallax.engine.gl;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.parallax.model.LayerMask;
import app.parallax.model.ParallaxImage;
import app.parallax.model.ParallaxLayer;
import app.parallax.model.Power;
import app.parallax.render.view.SensorState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Draws a parallax image with OpenGL ES 2.0: every layer is a quad over the whole view, textured
 * with its bitmap and shifted by tilt times its power. Setters run on the caller's thread and the
 * GL callbacks on the GL thread, so both synchronize.
 */
public final class ParallaxGlRenderer implements GLSurfaceView.Renderer {

    /**
     * Maps the quad's clip corners to texture coordinates with y flipped, since bitmap rows run
     * top down: corner (-1, 1) becomes (0, 0) and (1, -1) becomes (1, 1). Offsets are in texture
     * units, so an offset of 0.1 moves the sample point a tenth of the bitmap's width or height.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "uniform vec2 uLayerOffset;\n" +
            "uniform vec2 uMaskOffset;\n" +
            "varying vec2 vLayerCoord;\n" +
            "varying vec2 vMaskCoord;\n" +
            "void main() {\n" +
            "    vec2 coord = vec2(aPosition.x + 1.0, 1.0 - aPosition.y) * 0.5;\n" +
            "    vLayerCoord = coord + uLayerOffset;\n" +
            "    vMaskCoord = coord + uMaskOffset;\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";

    /**
     * A masked layer scales all four channels of its premultiplied colour by the mask's alpha, so
     * a mask alpha of 0.5 halves the layer's contribution; the 0.5 threshold reads the 0 or 1 flag
     * set before each draw.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uLayer;\n" +
            "uniform sampler2D uMask;\n" +
            "uniform float uMasked;\n" +
            "varying vec2 vLayerCoord;\n" +
            "varying vec2 vMaskCoord;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(uLayer, vLayerCoord);\n" +
            "    gl_FragColor = uMasked > 0.5 ? color * texture2D(uMask, vMaskCoord).a : color;\n" +
            "}\n";

    /**
     * Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), so four
     * vertices make two triangles covering the clip square.
     */
    private static final float[] QUAD = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};

    private final Context context;
    private final SensorState sensorState;
    private final FloatBuffer quad;

    private ParallaxImage image;
    private int backgroundColor = Color.BLACK;
    private boolean loaded;
    private boolean paused;
    /**
     * Latest {horizontal, vertical} tilt; null until the first one and after a pause.
     */
    private float[] tilt;

    private final Map<Integer, Bitmap> layerBitmaps = new HashMap<>();
    private final Map<Integer, Bitmap> layerMasks = new HashMap<>();
    /**
     * Texture id of every uploaded bitmap; a kept bitmap missing here is uploaded at the next frame.
     */
    private final Map<Bitmap, Integer> textures = new IdentityHashMap<>();
    private final List<Integer> unusedTextures = new ArrayList<>();

    private int program;
    private int positionHandle;
    private int layerOffsetHandle;
    private int maskOffsetHandle;
    private int layerHandle;
    private int maskHandle;
    private int maskedHandle;

    public ParallaxGlRenderer(Context context, SensorState sensorState) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(sensorState, "sensorState");
        this.context = context;
        this.sensorState = sensorState;
        // GL reads vertex data from native memory, so the floats go into a direct buffer of 4
        // bytes each in native byte order; rewinding to 0 makes the attribute pointer start at the
        // first corner.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        // Kotlin function of one argument for the sensor state; it stores the tilt array object it
        // receives, which the next drawn frame reads.
        class TiltCallback extends Lambda implements Function1 {

            public Object invoke(Object tilt) {
                onTilt((float[]) tilt);
                return Unit.INSTANCE;
            }


            public final void onTilt(float[] tilt) {
                Intrinsics.checkParameterIsNotNull(tilt, "tilt");
                ParallaxGlRenderer.this.tilt = tilt;
            }

            TiltCallback() {
                super(1);
            }

        }
        sensorState.setTiltCallback(new TiltCallback());
    }

    public final synchronized void setImage(ParallaxImage image) {
        Intrinsics.checkParameterIsNotNull(image, "parallaxImage");
        // Calls release() first, so the previous image's bitmaps are dropped, its textures are
        // queued for deletion and the loaded flag is cleared before the new image is set.
        release();
        this.image = image;
        backgroundColor = Color.parseColor(image.getBackgroundColor());
    }

    public final synchronized void setLayerBitmap(int index, Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        // Only stored here; the upload runs on the GL thread at the next frame. The key is matched
        // against each layer's getIndex() when drawing.
        layerBitmaps.put(index, bitmap);
    }

    public final synchronized void setLayerMask(int index, Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        layerMasks.put(index, bitmap);
    }

    public final synchronized void onImageLoaded() {
        // Until this runs, frames show only the background, even if bitmaps were already uploaded.
        loaded = true;
    }

    public final synchronized void onPause() {
        // Stops onDrawFrame pulling new tilt and drops the last one, so every layer draws at
        // offset zero until a tilt arrives after onResume.
        paused = true;
        tilt = null;
    }

    public final synchronized void onResume() {
        paused = false;
    }

    /**
     * Forgets the image, its bitmaps and tilt; its textures are deleted at the next frame.
     */
    public final synchronized void release() {
        image = null;
        loaded = false;
        tilt = null;
        layerBitmaps.clear();
        layerMasks.clear();
        // Textures can only be deleted on the GL thread, so their ids wait in unusedTextures for
        // the next onDrawFrame.
        unusedTextures.addAll(textures.values());
        textures.clear();
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the old textures: every kept bitmap is uploaded again.
        textures.clear();
        unusedTextures.clear();

        // The handles are looked up after linking because locations exist only in a linked
        // program.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        layerOffsetHandle = GLES20.glGetUniformLocation(program, "uLayerOffset");
        maskOffsetHandle = GLES20.glGetUniformLocation(program, "uMaskOffset");
        layerHandle = GLES20.glGetUniformLocation(program, "uLayer");
        maskHandle = GLES20.glGetUniformLocation(program, "uMask");
        maskedHandle = GLES20.glGetUniformLocation(program, "uMasked");

        // Blending lets each later layer composite over those already drawn.
        GLES20.glEnable(GLES20.GL_BLEND);
        // Bitmaps are uploaded with premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Any configuration orientation other than landscape, including square or undefined, is
        // reported to the sensor state as portrait.
        sensorState.setOrientation(
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Deletion comes first, so ids queued since the last frame are freed before new textures
        // are generated.
        for (int texture: unusedTextures) {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        }
        unusedTextures.clear();
        // Runs every frame but only generates textures for bitmaps missing from textures, so it
        // does nothing until new bitmaps arrive or a new context clears the map.
        upload(layerBitmaps);
        upload(layerMasks);

        // Each 0 to 255 channel becomes 0 to 1: background #336699 gives 51/255 = 0.2, 102/255 =
        // 0.4, 153/255 = 0.6 and alpha 1.0.
        GLES20.glClearColor(Color.red(backgroundColor) / 255.0F, Color.green(backgroundColor) / 255.0F,
                            Color.blue(backgroundColor) / 255.0F, Color.alpha(backgroundColor) / 255.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The background is still cleared while there is no image or it has not finished loading.
        if (image == null || !loaded) {
            return;
        }
        if (!paused) {
            // Runs the orientation update, which hands the tilt back through the tilt callback.
            sensorState.getLoadCallback().invoke();
        }

        GLES20.glUseProgram(program);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Samplers read unit 0 for the layer and unit 1 for the mask, matching the glActiveTexture
        // calls below.
        GLES20.glUniform1i(layerHandle, 0);
        GLES20.glUniform1i(maskHandle, 1);
        // The list's order is the drawing order: the first layer is at the back.
        for (ParallaxLayer layer: image.getLayers()) {
            // Skips a layer whose bitmap was never set or not yet uploaded; a missing bitmap looks
            // up null, which has no entry.
            Integer texture = textures.get(layerBitmaps.get(layer.getIndex()));
            if (texture == null) {
                continue;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Zero-power layers get offset (0, 0) whatever the tilt.
            setOffset(layerOffsetHandle, layer.isZeroPower() ? null : layer.getPower());

            LayerMask mask = layer.getMask();
            Integer maskTexture = textures.get(layerMasks.get(layer.getIndex()));
            // A layer with a mask in the model is drawn unmasked while its mask bitmap is missing
            // or not uploaded; the mask moves by its own power, not the layer's.
            boolean masked = mask != null && maskTexture != null;
            if (masked) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
                setOffset(maskOffsetHandle, mask.getPower());
            }
            // Set for every layer because uniform values persist between draws; otherwise a masked
            // layer's flag would carry over to the next unmasked one.
            GLES20.glUniform1f(maskedHandle, masked ? 1.0F : 0.0F);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    /**
     * Offset is tilt times power per axis: tilt {0.2, -0.3} with power (0.5, 2.0) gives (0.1,
     * -0.6); with no tilt yet or no power it is (0, 0).
     */
    private void setOffset(int handle, Power power) {
        if (tilt == null || power == null) {
            GLES20.glUniform2f(handle, 0.0F, 0.0F);
        } else {
            GLES20.glUniform2f(handle, tilt[0] * power.getX(), tilt[1] * power.getY());
        }
    }

    /**
     * Keyed by bitmap identity, so one bitmap object used twice gets one texture, while two equal
     * but separate bitmaps get two.
     */
    private void upload(Map<Integer, Bitmap> bitmaps) {
        for (Bitmap bitmap: bitmaps.values()) {
            if (textures.containsKey(bitmap)) {
                continue;
            }
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping keeps shifted coordinates outside 0 to 1 on the border pixels instead of
            // wrapping round, and ES 2.0 needs it for sizes that are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Uploads level 0 in the bitmap's own format into the texture bound just above on the
            // active unit.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textures.put(bitmap, texture[0]);
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

}
