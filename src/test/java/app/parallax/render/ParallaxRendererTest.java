/*
 * Checks that ParallaxRenderer.render hands the image, then every layer bitmap by index, then the
 * masks of the layers that have one, then a single load signal to the four callbacks it was built
 * with, in that order.
 */
package app.parallax.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.parallax.model.LayerMask;
import app.parallax.model.ParallaxImage;
import app.parallax.model.ParallaxLayer;
import app.parallax.model.Power;
import app.parallax.model.Resolution;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ParallaxRendererTest {

    @Test
    public void renderDeliversImageThenBitmapsThenMasksThenOneLoad() {
        Power power = new Power(1.0F, 1.0F);
        Bitmap[] bitmaps = new Bitmap[5];
        for (int i = 0; i < bitmaps.length; i++) {
            // Widths 1 to 5 name the bitmaps, so each recorded call shows which bitmap arrived.
            bitmaps[i] = Bitmap.createBitmap(i + 1, 1, Bitmap.Config.ARGB_8888);
        }
        ParallaxImage image = new ParallaxImage(new Resolution(10, 10), "#000000", Arrays.asList(
                new ParallaxLayer(0, bitmaps[0], power, new LayerMask(bitmaps[3], power)),
                new ParallaxLayer(1, bitmaps[1], power, null),
                new ParallaxLayer(2, bitmaps[2], power, new LayerMask(bitmaps[4], power))));
        List<String> calls = new ArrayList<>();

        // The callbacks are Kotlin function types, so each lambda returns Unit.INSTANCE.
        new ParallaxRenderer(it -> { calls.add("image " + (it == image)); return Unit.INSTANCE; },
                             (index, bitmap) -> { calls.add("layer " + index + " " + bitmap.getWidth()); return Unit.INSTANCE; },
                             (index, bitmap) -> { calls.add("mask " + index + " " + bitmap.getWidth()); return Unit.INSTANCE; },
                             () -> { calls.add("load"); return Unit.INSTANCE; }).render(image);

        // Layer 1 has no mask, so only masks 0 and 2 appear, carrying the bitmaps of width 4 and
        // 5.
        assertEquals(Arrays.asList("image true", "layer 0 1", "layer 1 2", "layer 2 3", "mask 0 4", "mask 2 5", "load"), calls);
    }

}
