/*
 * Produces enlarged copies of model cubes so clothing can be drawn as a shell just outside the
 * body. Callers pass an original cube to fitted, which returns a cached copy and builds it with
 * inflate only the first time that cube is seen. The cache is held weakly, so an entry can go once
 * its key cube is no longer strongly reachable.
 */
package com.dramenix.noeabosses.client;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/** Cached copies of cubes pushed outward from their center, used as a clothing shell. */
final class AbsorptionClothingShell {
    /** Outward offset in model pixels. */
    static final float INFLATE = 0.3125f;
    /**
     * Keyed by the source cube; WeakHashMap is not synchronized, so calls are expected from one
     * thread.
     */
    private static final Map<GeoCube, GeoCube> CACHE = new WeakHashMap<>();

    static GeoCube fitted(GeoCube original) {
        return CACHE.computeIfAbsent(original, AbsorptionClothingShell::inflate);
    }

    /**
     * Finds the cube's bounding box, then moves every vertex away from the box center on each axis
     * by INFLATE/16 units. For example, 0.3125/16 = 0.01953125, so x = 1.0 with a center of 0.5
     * becomes 1.01953125.
     */
    private static GeoCube inflate(GeoCube source) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max =
            new Vector3f(Float.NEGATIVE_INFINITY);
        for (GeoQuad quad : source.quads()) {
            // Null quad slots are skipped here and stay null in the copy, so quad indices line up
            // with the source.
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                min.min(vertex.position()); max.max(vertex.position());
            }
        }
        Vector3f center = new Vector3f(min).add(max).mul(0.5f);
        GeoQuad[] quads = new GeoQuad[source.quads().length];
        for (int q = 0; q < quads.length; q++) {
            GeoQuad quad = source.quads()[q];
            if (quad == null) continue;
            GeoVertex[] vertices = new GeoVertex[quad.vertices().length];
            for (int v = 0; v < vertices.length; v++) {
                GeoVertex vertex = quad.vertices()[v];
                Vector3f position = new Vector3f(vertex.position());
                for (int axis = 0; axis < 3; axis++) {
                    // signum is 0 for a coordinate exactly on the center plane, so that axis is
                    // left unmoved. If every quad is null, the bounds stay infinite, but no vertex
                    // is visited.
                    float side = Math.signum(position.get(axis) - center.get(axis));
                    position.setComponent(axis, position.get(axis) + side * INFLATE / 16f);
                }
                vertices[v] = new GeoVertex(position, vertex.texU(), vertex.texV());
            }
            quads[q] = new GeoQuad(vertices, new Vector3f(quad.normal()), quad.direction());
        }
        // Records the added offset in the copy's inflate value while keeping pivot, rotation, size
        // and mirror.
        return new GeoCube(quads, source.pivot(), source.rotation(), source.size(),
            source.inflate() + INFLATE, source.mirror());
    }

    private AbsorptionClothingShell() {}
}
