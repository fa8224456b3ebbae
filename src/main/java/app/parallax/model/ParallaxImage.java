/*
 * Immutable description of one parallax picture: a resolution, a background colour string and the
 * ordered layer list that ParallaxRenderer walks to hand each layer to the view. All three values
 * are required non-null at construction, and equality and hashing cover all three.
 */
package app.parallax.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ParallaxImage {
    private final Resolution resolution;
    private final String backgroundColor;
    private final List<ParallaxLayer> layers;

    public ParallaxImage(Resolution resolution,String backgroundColor, List<ParallaxLayer> layers) {
        Intrinsics.checkParameterIsNotNull(resolution, "resolution");
        this.resolution = resolution;
        Intrinsics.checkParameterIsNotNull(backgroundColor, "backgroundColor");
        this.backgroundColor = backgroundColor;
        Intrinsics.checkParameterIsNotNull(layers, "layers");
        // The list reference is kept without copying, so later changes by the caller show up in
        // getLayers, equals and hashCode.
        this.layers = layers;
    }

    public final String getBackgroundColor() {
        return backgroundColor;
    }

    public final List<ParallaxLayer> getLayers() {
        return layers;
    }


    public boolean equals(Object o) {
        return this == o || (o instanceof ParallaxImage) && Intrinsics.areEqual(this.resolution, ((ParallaxImage) o).resolution) && Intrinsics.areEqual(this.backgroundColor, ((ParallaxImage) o).backgroundColor) &&
                Intrinsics.areEqual(this.layers, ((ParallaxImage) o).layers);
    }


    public int hashCode() {
        // Standard 31-multiplier combination over resolution, background colour and layers,
        // matching the fields compared in equals.
        return (((this.resolution != null) ? this.resolution.hashCode() : 0) * 31 + ((this.backgroundColor != null) ? this.backgroundColor.hashCode() : 0)) *
                31 + ((this.layers != null) ? this.layers.hashCode() : 0);
    }

    public String toString() {
        return "ParallaxImage(resolution=" + resolution + ", backgroundColor=" + backgroundColor + ", layers=" + layers + ")";
    }

}
