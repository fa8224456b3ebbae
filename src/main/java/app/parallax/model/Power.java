package app.parallax.model;

/**
 * Value type: how far a layer or mask moves per unit of tilt, on each axis.
 */
public final class Power {

    private final float x;
    private final float y;

    public Power(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, which keeps equals in
        // step with floatToIntBits in hashCode.
        return this == o || o instanceof Power && Float.compare(this.x, ((Power) o).x) == 0 &&
                Float.compare(this.y, ((Power) o).y) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(this.x) * 31 + Float.floatToIntBits(this.y);
    }

    public String toString() {
        return "Power(x=" + x + ", y=" + y + ")";
    }

}
