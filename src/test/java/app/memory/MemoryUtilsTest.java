/*
 * Checks that availableMemory returns the availMem figure of the ActivityManager's memory info,
 * set through Robolectric's shadow.
 */
package app.memory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilsTest {

    @Test
    public void availableMemoryIsWhatActivityManagerReportsOnEachCall() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();

        info.availMem = 123456789L;
        shadowOf(activityManager).setMemoryInfo(info);
        assertEquals(123456789L, MemoryUtilsKt.availableMemory(context));

        // Changing the figure and asking again must give the new value, so the result is read on
        // each call rather than kept from the first.
        info.availMem = 42L;
        shadowOf(activityManager).setMemoryInfo(info);
        assertEquals(42L, MemoryUtilsKt.availableMemory(context));
    }

}
