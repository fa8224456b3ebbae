/*
 * Drives GlParallaxController and the renderer it installs without a GL context. A GLSurfaceView
 * subclass captures the renderer and records pause and resume, Robolectric's sensor manager
 * delivers rotation-vector events, and shadows of GLES20 and GLUtils record uploads, clears, draws
 * and offset uniforms. Each test draws frames by calling onDrawFrame directly and compares what
 * was recorded. The tests cover drawing order, the wait for the load signal, which tilt axis
 * drives which offset in each orientation, smoothing in the first second, and what stop, resume
 * and a new image do to the tilt.
 */
package app.parallax.render.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.parallax.engine.gl.ParallaxGlRenderer;
import app.parallax.model.LayerMask;
import app.parallax.model.ParallaxImage;
import app.parallax.model.ParallaxLayer;
import app.parallax.model.Power;
import app.parallax.model.Resolution;
import app.sensor.orientation.OrientationProvider;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so ParallaxController reads Robolectric's clock, which SystemClock.sleep moves on.
@Config(shadows = {GlParallaxControllerTest.RecordingGLES20.class, GlParallaxControllerTest.RecordingGLUtils.class},
        instrumentedPackages = "app.parallax.render.view")
public class GlParallaxControllerTest {

    /** Records what is drawn: textures are named by the width of the bitmap uploaded to them. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so shared by all tests; setUp and frame() clear calls and offsets, while bound
         * and widths carry over, keyed by texture unit and texture id.
         */
        static final List<String> calls = new ArrayList<>();
        static final List<float[]> offsets = new ArrayList<>();
        static final Map<Integer, Integer> bound = new HashMap<>();
        static final Map<Integer, Integer> widths = new HashMap<>();
        /**
         * Last unit passed to glActiveTexture; binds and uploads are recorded against it.
         */
        static int activeUnit;
        static float masked;

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            calls.add("clear " + red + " " + green + " " + blue + " " + alpha);
        }

        @Implementation
        protected static void glActiveTexture(int unit) {
            activeUnit = unit;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            bound.put(activeUnit, texture);
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            // The renderer's only glUniform1f is the masked flag, so the location is ignored.
            masked = value;
        }

        @Implementation
        protected static void glUniform2f(int location, float x, float y) {
            // One entry per glUniform2f in call order; a frame of the test image adds layer 0's
            // offset, layer 1's, then the mask's.
            offsets.add(new float[] {x, y});
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Names the layer by the width uploaded to the texture on unit 0, adding the mask's
            // width from unit 1 when the last masked flag was positive.
            calls.add("draw " + widths.get(bound.get(GLES20.GL_TEXTURE0))
                    + (masked > 0 ? " mask " + widths.get(bound.get(GLES20.GL_TEXTURE1)) : ""));
        }
    }

    @Implements(GLUtils.class)
    public static class RecordingGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Records the width against the texture bound on the active unit, which upload() bound
            // just before.
            RecordingGLES20.widths.put(RecordingGLES20.bound.get(RecordingGLES20.activeUnit), bitmap.getWidth());
            RecordingGLES20.calls.add("upload " + bitmap.getWidth());
        }
    }

    // Colour #336699 in 0 to 1 channels: 0x33, 0x66 and 0x99 over 255.
    private static final String BACKGROUND = "clear 0.2 0.4 0.6 1.0";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> viewCalls = new ArrayList<>();
    private ShadowSensorManager sensorManager;
    private Sensor sensor;
    private GLSurfaceView.Renderer renderer;
    private OrientationProvider provider;
    private GlParallaxController controller;
    private ParallaxImage image;

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        RecordingGLES20.offsets.clear();
        sensorManager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensorManager.addSensor(sensor);
        // Overriding setRenderer keeps the renderer for direct calls instead of starting a GL
        // thread.
        GLSurfaceView view = new GLSurfaceView(context) {
            @Override
            public void setRenderer(Renderer glRenderer) {
                renderer = glRenderer;
            }

            @Override
            public void onPause() {
                viewCalls.add("pause");
            }

            @Override
            public void onResume() {
                viewCalls.add("resume");
            }
        };
        provider = new OrientationProvider(context);
        // setUp calls the captured renderer right after, so the controller must pass one to
        // setRenderer while being constructed.
        controller = new GlParallaxController(view, provider, context);
        // Layer 0 has no power, so it never moves; layer 1 moves with the tilt, its mask by its own power.
        image = new ParallaxImage(new Resolution(4, 4), "#336699", Arrays.asList(
                new ParallaxLayer(0, bitmap(1), new Power(0.0F, 0.0F), null),
                new ParallaxLayer(1, bitmap(2), new Power(1.0F, 1.0F), new LayerMask(bitmap(3), new Power(0.5F, 2.0F)))));
        // The renderer uses neither argument, so null is passed for both.
        renderer.onSurfaceCreated(null, null);
    }

    private static Bitmap bitmap(int width) {
        return Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
    }

    // Returns a copy, so later frames, which clear the shared list, leave it as it was.
    private List<String> frame() {
        RecordingGLES20.calls.clear();
        RecordingGLES20.offsets.clear();
        renderer.onDrawFrame(null);
        return new ArrayList<>(RecordingGLES20.calls);
    }

    /** Sends a rotation of pitch (about the x axis, read back negated) or of roll (about the y axis). */
    private void tilt(float pitch, float roll) {
        // Builds a quaternion {axis × sin(a/2), cos(a/2)} about x for a nonzero pitch, otherwise
        // about y for the roll; pitch 0.3 is sent as a rotation of −0.3 about x.
        float angle = pitch != 0 ? -pitch : roll;
        float sin = (float) Math.sin(angle / 2);
        float[] values = pitch != 0 ? new float[] {sin, 0, 0, (float) Math.cos(angle / 2)} : new float[] {0, sin, 0, (float) Math.cos(angle / 2)};
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Asserts the layer 1 offset (tilt) and its mask's offset (tilt times the mask's power) of the last frame. */
    private static void assertTilt(float horizontal, float vertical) {
        // Three offsets per frame; layer 0 has zero power, so its offset is always (0, 0).
        assertEquals(3, RecordingGLES20.offsets.size());
        assertArrayEquals(new float[] {0.0F, 0.0F}, RecordingGLES20.offsets.get(0), 0.0F);
        assertArrayEquals(new float[] {horizontal, vertical}, RecordingGLES20.offsets.get(1), 1e-4F);
        assertArrayEquals(new float[] {horizontal * 0.5F, vertical * 2.0F}, RecordingGLES20.offsets.get(2), 1e-4F);
    }

    @Test
    public void showImageUploadsAndDrawsLayersInOrderOverTheBackground() {
        controller.showImage(image);

        // The first frame uploads all three bitmaps before clearing; the second uploads nothing,
        // as the textures are kept.
        assertEquals(Arrays.asList("upload 1", "upload 2", "upload 3", BACKGROUND, "draw 1", "draw 2 mask 3"), frame());
        assertEquals(Arrays.asList(BACKGROUND, "draw 1", "draw 2 mask 3"), frame());
    }

    @Test
    public void onlyTheBackgroundIsDrawnBeforeTheLoadSignalAndAfterStart() {
        ParallaxGlRenderer glRenderer = (ParallaxGlRenderer) renderer;
        glRenderer.setImage(image);
        glRenderer.setLayerBitmap(0, image.getLayers().get(0).getBitmap());
        // Layer 0's bitmap is uploaded but not drawn before onImageLoaded; layer 1 has no bitmap,
        // so it is skipped even after.
        assertEquals(Arrays.asList("upload 1", BACKGROUND), frame());
        glRenderer.onImageLoaded();
        assertEquals(Arrays.asList(BACKGROUND, "draw 1"), frame());

        // After start, frames show only the background, the sensor has no listener and the view
        // has been paused.
        controller.start();

        assertEquals(Arrays.asList(BACKGROUND), frame());
        assertFalse(sensorManager.hasListener(provider));
        assertEquals(Arrays.asList("pause"), viewCalls);
    }

    @Test
    public void tiltShiftsLayersByRollThenPitchInPortraitAndSwappedInLandscape() {
        controller.showImage(image);
        controller.resume();
        tilt(0.3F, 0.0F);
        frame();
        // The first reading is the reference, so the offsets are zero.
        assertTilt(0.0F, 0.0F);

        // Readings are relative to the first one, which had a pitch of 0.3.
        SystemClock.sleep(1001);
        // Past the first second nothing is smoothed: roll 0.2 drives the horizontal offset and the
        // pitch change from 0.3 to 0 the vertical, −0.3, so the mask gets (0.1, −0.6).
        tilt(0.0F, 0.2F);
        frame();
        assertTilt(0.2F, -0.3F);

        // In landscape the axes swap: the pitch change becomes horizontal and the roll vertical.
        RuntimeEnvironment.setQualifiers("+land");
        renderer.onSurfaceChanged(null, 8, 4);
        frame();
        assertTilt(-0.3F, 0.2F);
    }

    @Test
    public void readingsAreSmoothedInTheFirstSecondAndImageOrStopStartsAgain() {
        controller.showImage(image);
        controller.resume();
        tilt(0.0F, 0.0F);
        frame();
        tilt(0.0F, 0.5F);
        frame();
        // Inside the first second the roll step from 0 to 0.5 comes through as 0.05, a tenth of
        // the step, since the first reading passed through as the smoothing start.
        assertTilt(0.05F, 0.0F);

        // A new image takes the next reading as the reference and forgets the smoothed values.
        controller.showImage(image);
        tilt(0.0F, 0.2F);
        frame();
        // The reading of 0.2 roll is the new reference.
        assertTilt(0.0F, 0.0F);
        tilt(0.0F, 0.5F);
        frame();
        // The 0.3 change is smoothed to 0.03, a tenth, from a restarted start of 0.
        assertTilt(0.03F, 0.0F);

        SystemClock.sleep(1001);
        frame();
        // With no new reading, once the first second has passed the frame shows the unsmoothed
        // 0.3.
        assertTilt(0.3F, 0.0F);

        controller.stop();
        controller.resume();
        // After stop and resume the 0.5 reading is the reference, so the following 0 gives −0.5,
        // passed through unsmoothed; the next 0.5 is a change of 0, smoothed from −0.5 by a tenth
        // of 0.5 to −0.45.
        tilt(0.0F, 0.5F);
        tilt(0.0F, 0.0F);
        frame();
        assertTilt(-0.5F, 0.0F);
        tilt(0.0F, 0.5F);
        frame();
        assertTilt(-0.45F, 0.0F);
    }

    @Test
    public void stopUnregistersAndPullsNoTiltUntilResume() {
        controller.showImage(image);
        controller.resume();
        assertTrue(sensorManager.hasListener(provider));

        controller.stop();
        assertFalse(sensorManager.hasListener(provider));
        // Late readings reach the provider, but the paused renderer does not ask for them.
        provider.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, 0, 1}).setTimestamp(1).build());
        // With the identity reading before it as the reference, this one is a rotation of 0.2
        // about y, since its half-angle is 0.1.
        provider.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, (float) Math.sin(0.1), 0, (float) Math.cos(0.1)}).setTimestamp(2).build());
        frame();
        assertTilt(0.0F, 0.0F);

        controller.resume();
        assertTrue(sensorManager.hasListener(provider));
        frame();
        // Resume draws with the reading taken while stopped, passed through unsmoothed.
        assertTilt(0.2F, 0.0F);
        // resume() reaches the view's onResume and stop() its onPause.
        assertEquals(Arrays.asList("resume", "pause", "resume"), viewCalls);
    }

}
