/*
 * Builds, once when the class loads, a fixed vertex list for a sphere stretched upward and
 * slightly widened toward its top, cut into 16 latitude bands of 32 longitude steps. Each
 * consecutive group of three vertices is one triangle, and each vertex carries a shade and a
 * highlight baked from two fixed light directions.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

public final class JellyMesh {
    public record Vertex(double x, double y, double z, float shade, float highlight) {}

    public static final List<Vertex> TRIANGLES = build();

    private static List<Vertex> build() {
        ArrayList<Vertex> out = new ArrayList<>();
        for (int band = 0; band < 16; band++) {
            for (int lon = 0; lon < 32; lon++) {
                Vertex a = vertex(lon, band);
                Vertex b = vertex(lon + 1, band);
                Vertex c = vertex(lon + 1, band + 1);
                Vertex d = vertex(lon, band + 1);
                // At the poles two corners of a quad meet in one point, so band 0 drops the
                // triangle a-b-c and band 15 drops a-c-d: 2×32 + 14×64 = 960 triangles in all.
                if (band > 0) {
                    out.add(a);
                    out.add(b);
                    out.add(c);
                }
                if (band < 15) {
                    out.add(a);
                    out.add(c);
                    out.add(d);
                }
            }
        }
        return List.copyOf(out);
    }

    private static Vertex vertex(int lon, int band) {
        double latitude = -Math.PI / 2 + band * Math.PI / 16;
        double longitude = (lon % 32) * Math.PI * 2 / 32;
        double x = Math.cos(latitude) * Math.sin(longitude);
        double y = Math.sin(latitude);
        double z = Math.cos(latitude) * Math.cos(longitude);
        float shade = (float) (0.63 + 0.37 * Math.max(0, -x * 0.4 + y * 0.7 + z * 0.5));
        float highlight = (float) Math.pow(Math.max(0, -x * 0.47 + y * 0.65 + z * 0.6), 44);
        // Shade and highlight use the unit-sphere position, and only the returned position is
        // stretched: x grows 12% at the top (y=1) and shrinks 12% at the bottom, and y is scaled
        // by 1.32.
        return new Vertex(x * (1 + 0.12 * y), y * 1.32, z, shade, highlight);
    }

    private JellyMesh() {
    }
}
