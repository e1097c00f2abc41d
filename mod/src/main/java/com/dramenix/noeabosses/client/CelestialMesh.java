/*
 * Builds a unit-sphere mesh as a flat array of quad vertices and caches it by segment count. Each
 * count is built at most once, and every caller gets the same shared array, so callers must not
 * write into it.
 */
package com.dramenix.noeabosses.client;

import java.util.concurrent.ConcurrentHashMap;

final class CelestialMesh {
    record Vertex(float x, float y, float z, float u, float v) {
    }

    private static final ConcurrentHashMap<Integer, Vertex[]> CACHE = new ConcurrentHashMap<>();

    static Vertex[] sphere(int segments) {
        return CACHE.computeIfAbsent(segments, CelestialMesh::build);
    }

    private static Vertex[] build(int segments) {
        int rows = segments / 2;
        // Example: 16 segments give 8 rows of latitude, so 16 * 8 * 4 = 512 vertices. An odd count
        // drops the remainder. Counts of 0 or 1 give 0 rows and an empty array.
        Vertex[] out = new Vertex[rows * segments * 4];
        int at = 0;

        // Four corners in a fixed order give each quad the same winding.
        int[][] corners = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};

        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < segments; i++) {

                for (int[] q : corners) {
                    double u = (double) (i + q[0]) / segments;
                    double v = (double) (j + q[1]) / rows;
                    // Latitude runs from -PI/2 at v = 0 to +PI/2 at v = 1. The texture v written
                    // below is flipped, so the top of the image lands at the top pole.
                    double lat = Math.PI * (v - 0.5);
                    double angle = u * Math.PI * 2.0;
                    out[at++] = new Vertex(
                            (float) (Math.cos(lat) * Math.cos(angle)),
                            (float) Math.sin(lat),
                            (float) (Math.cos(lat) * Math.sin(angle)),
                            (float) u,
                            1.0f - (float) v);
                }
            }
        }
        return out;
    }

    private CelestialMesh() {
    }
}
