/*
 * Builds a fixed triangle list for a lit disc by flattening rings of a hemisphere that faces -z
 * onto x and y. The hemisphere's depth still sets each vertex's texture coordinates and shading.
 */
package com.dramenix.noeabosses.client;

import java.util.ArrayList;
import java.util.List;

public final class CelestialDiscMesh {
    public record Vertex(float x, float y, float u, float v, float light) {
    }

    public static final List<Vertex> TRIANGLES = create(16, 64);

    private CelestialDiscMesh() {
    }

    /**
     * Ring 0 sits at the centre, so its quads collapse to one fan triangle per sector, while outer
     * rings add two triangles per sector. The default 16 by 64 gives 16*64*6 - 64*3 = 5952
     * vertices.
     */
    static List<Vertex> create(int rings, int sectors) {
        if (rings < 1 || sectors < 3) {
            throw new IllegalArgumentException("Invalid disc resolution");
        }
        List<Vertex> vertices = new ArrayList<>();
        for (int ring = 0; ring < rings; ring++) {
            for (int sector = 0; sector < sectors; sector++) {
                Vertex inner = point(ring, sector, rings, sectors);
                Vertex outer = point(ring + 1, sector, rings, sectors);
                Vertex nextOuter = point(ring + 1, sector + 1, rings, sectors);
                vertices.add(inner);
                vertices.add(outer);
                vertices.add(nextOuter);
                if (ring > 0) {
                    vertices.add(inner);
                    vertices.add(nextOuter);
                    vertices.add(point(ring, sector + 1, rings, sectors));
                }
            }
        }
        return List.copyOf(vertices);
    }

    private static Vertex point(int ring, int sector, int rings, int sectors) {
        double latitude = (Math.PI * ring) / (2.0 * rings);
        double radius = Math.sin(latitude);
        // sector % sectors turns the last sector's sector+1 back into 0, so the seam closes on
        // identical vertices.
        double angle = (Math.PI * 2.0 * (sector % sectors)) / sectors;
        float x = (float) (radius * Math.cos(angle));
        float y = (float) (radius * Math.sin(angle));
        double z = -Math.cos(latitude);
        // This guards atan2 on the rim, where x and z can both be zero.
        double longitude = Math.abs(x) + Math.abs(z) < 1.0e-7 ? Math.PI : Math.atan2(x, z);
        if (longitude < 0) {
            longitude += Math.PI * 2.0;
        }
        float u = (float) (longitude / (Math.PI * 2.0));
        float v = (float) (Math.acos(Math.max(-1f, Math.min(1f, y))) / Math.PI);
        // Light comes from a fixed direction with a floor of 0.18; the centre (0,0,-1) gets 0.18 +
        // 0.82*0.8 = 0.836.
        float light = (float) (0.18 + 0.82 * Math.max(0, -x * 0.5 + y * 0.25 - z * 0.8));
        return new Vertex(x, y, u, v, light);
    }
}
