package app.sensor.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reads the device orientation from the rotation-vector sensor as {azimuth, pitch, roll} in
 * radians, relative to the first reading after construction or reset(). Readings arrive on the
 * main thread and are read on the GL thread, so the reading methods synchronize.
 */
public final class OrientationProvider implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor sensor;

    /**
     * Nine entries is the 3 x 3 form of the rotation matrix.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] reference = new float[3];
    private final float[] latest = new float[3];
    private boolean ready;

    public OrientationProvider(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public final void startListening() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public final void stopListening() {
        sensorManager.unregisterListener(this);
    }

    public final synchronized boolean isReady() {
        return ready;
    }

    /**
     * Fills out[0..2] with the latest reading less the reference; leaves out as it is before the
     * first reading.
     */
    public final synchronized void getOrientation(float[] out) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        if (ready) {
            for (int i = 0; i < 3; i++) {
                // A reference pitch of 0.3 and a latest pitch of 0 give out[1] = -0.3.
                out[i] = latest[i] - reference[i];
            }
        }
    }

    public final synchronized void reset() {
        // Keeps latest. The next reading becomes the new reference, and until it arrives
        // getOrientation leaves out unchanged.
        ready = false;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // Fills latest with azimuth, pitch and roll in radians.
        SensorManager.getOrientation(rotationMatrix, latest);
        // The first reading since construction or reset() is the one the others are measured from.
        if (!ready) {
            System.arraycopy(latest, 0, reference, 0, 3);
            ready = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
