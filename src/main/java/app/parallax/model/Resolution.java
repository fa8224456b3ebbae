/*
 * Holds a pixel size that compares by width and height; hashCode is width × 31 + height, so 10 by
 * 10 hashes to 320, as 9 by 41 does.
 */
package app.parallax.model;

/**
 * Value type: the size of an image in pixels.
 */
public final class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Resolution && this.width == ((Resolution) o).width &&
                this.height == ((Resolution) o).height;
    }

    @Override
    public int hashCode() {
        return this.width * 31 + this.height;
    }

    public String toString() {
        return "Resolution(width=" + width + ", height=" + height + ")";
    }

}
