/*
 * Immutable pairing of a mask bitmap with a Power value. Both are checked non-null at
 * construction, and equality covers both fields, so two masks built from an equal bitmap and power
 * compare equal and hash alike.
 */
package app.parallax.model;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class LayerMask {

    private final Bitmap bitmap;
    private final Power power;

    public LayerMask(Bitmap bitmap, Power power) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        this.bitmap = bitmap;

        Intrinsics.checkParameterIsNotNull(power, "power");
        this.power = power;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final Power getPower() {
        return this.power;
    }

    @Override
    public boolean equals(Object o) {
        // Intrinsics.areEqual is a null-tolerant equals, so equality follows Bitmap.equals and
        // Power.equals rather than identity.
        return this == o || o instanceof LayerMask && Intrinsics.areEqual(this.bitmap, ((LayerMask) o).bitmap) &&
                Intrinsics.areEqual(this.power, ((LayerMask) o).power);

    }

    @Override
    public int hashCode() {
        return ((this.bitmap != null ? this.bitmap.hashCode() : 0)) * 31 +
                (this.power != null ? this.power.hashCode() : 0);
    }

    public String toString() {
        return "Mask(bitmap=" + bitmap + ", power=" + power + ")";
    }

}
