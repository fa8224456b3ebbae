/*
 * Mutable holder shared between ParallaxController and its view backend: the screen orientation
 * used to order tilt axes, the callback that triggers an orientation update, and the consumer of
 * the resulting tilt pair.
 */
package app.parallax.render.view;

import android.content.pm.ActivityInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 *store sensor state in a simple data class
 */

public final class SensorState {

    private int orientation;
    private Function0<Unit> loadCallback;
    private Function1<? super float[], Unit> tiltCallback;

    public SensorState() {
        // Portrait by default, which makes updateTilt swap axes until setOrientation changes it.
        this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public final int getOrientation() {
        return orientation;
    }


    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public final Function0<Unit> getLoadCallback() {
        return loadCallback;
    }


    public final void setLoadCallback(Function0<Unit> loadCallback) {
        this.loadCallback = loadCallback;
    }

    public final Function1<float[], Unit> getTiltCallback() {
        return (Function1<float[], Unit>) tiltCallback;
    }


    public final void setTiltCallback(Function1<? super float[], Unit> tiltCallback) {
        // Null until set; updateTilt drops readings while it is null.
        this.tiltCallback = tiltCallback;
    }

}
