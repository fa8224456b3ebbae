/*
 * One layer of a parallax picture: its index, bitmap, Power and an optional LayerMask.
 * ParallaxRenderer passes the stored index, not the list position, to the view callbacks, so the
 * index is what identifies the layer downstream.
 */
package app.parallax.model;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class ParallaxLayer {
    private final int index;
    private final LayerMask mask;
    private final Bitmap bitmap;
    private final Power power;
    /**
     * Derived once from power in the constructor; it is left out of equals, hashCode and toString
     * because it follows from power.
     */
    private final boolean isZeroPower;


    public ParallaxLayer(int index, Bitmap bitmap, Power power, LayerMask mask) {
        this.index = index;
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        this.bitmap = bitmap;
        Intrinsics.checkParameterIsNotNull(power, "power");
        this.power = power;
        // mask is the only field allowed to be null; ParallaxRenderer skips the mask callback for
        // such layers.
        this.mask = mask;

        // True only when both axes are exactly 0.0F, with no tolerance; a power whose x is 0 and y
        // is 0.01 gives false.
        this.isZeroPower = (power.getX() == 0.0F && power.getY() == 0.0F);
    }

    public final int getIndex() {
        return this.index;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final Power getPower() {
        return power;
    }

    public final LayerMask getMask() {
        return mask;
    }

    public final boolean isZeroPower() {
        return isZeroPower;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ParallaxLayer && this.index == ((ParallaxLayer)o).index &&
                Intrinsics.areEqual(this.bitmap, ((ParallaxLayer) o).bitmap) && Intrinsics.areEqual(this.power, ((ParallaxLayer) o).power) &&
                Intrinsics.areEqual(this.mask, ((ParallaxLayer) o).mask);
    }

    @Override
    public int hashCode() {
        return (((this.index * 31 + (this.bitmap != null ? this.bitmap.hashCode() : 0)) * 31 + (this.power != null ? this.power.hashCode() : 0)) * 31
                + (this.mask != null ? this.mask.hashCode() : 0));
    }

    public String toString() {
        return "Layer(index=" + index + ", bitmap=" + bitmap + ", power=" + power + ", mask=" + mask + ")";
    }

}
