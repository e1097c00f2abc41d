/*
 * Finds a path between two points that avoids spheres. plan tries the straight segment first; if
 * clear rejects it, plan places waypoints around nearby obstacles and runs a shortest-path search
 * whose edges are only the segments clear accepts. eta turns a distance into a count.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Plans a route around spherical obstacles by searching a graph of waypoints placed around each obstacle. */
public final class GalaxyRoutePlanner {
    public record Obstacle(Vec3 center, double radius) {}

    /**
     * Clamps the projection of the centre onto the segment to [0,1], then compares the closest
     * point's squared distance with radius² − 0.01, so grazing the surface counts as clear. A
     * zero-length segment tests a single point: with radius 10, a point 9.999 away is rejected.
     */
    public static boolean clear(Vec3 start, Vec3 end, List<Obstacle> obstacles) {
        Vec3 delta = end.m_82546_(start);
        double lengthSqr = delta.m_82556_();
        for (Obstacle obstacle : obstacles) {
            double progress = lengthSqr < 1.0e-9 ? 0.0
                    : Math.max(0.0, Math.min(1.0, obstacle.center().m_82546_(start).m_82526_(delta) / lengthSqr));
            if (start.m_82549_(delta.m_82490_(progress)).m_82557_(obstacle.center())
                    < obstacle.radius() * obstacle.radius() - 0.01)
                return false;
        }
        return true;
    }

    public static List<Vec3> plan(Vec3 start, Vec3 end, List<Obstacle> knownObstacles) {
        if (clear(start, end, knownObstacles)) return List.of(end);
        // Only obstacles within 1200 of the straight segment get waypoints, and only the first 64
        // of them in list order. Collision checks still use every known obstacle.
        List<Obstacle> obstacles = knownObstacles.stream()
                .filter(o -> {
                    Vec3 d = end.m_82546_(start);
                    double t = Math.max(0, Math.min(1, o.center().m_82546_(start).m_82526_(d)
                            / Math.max(1, d.m_82556_())));
                    return start.m_82549_(d.m_82490_(t)).m_82554_(o.center()) < o.radius() + 1200;
                }).limit(64).toList();
        ArrayList<Vec3> points = new ArrayList<>();
        points.add(start);
        points.add(end);
        for (Obstacle obstacle : obstacles) {
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                // With radius 100, for example, the eight points sit 1.13 × 136 = 153.68 from the
                // centre, at height 330.
                Vec3 around = new Vec3(obstacle.center().f_82479_ + Math.cos(angle) * (obstacle.radius() + 36) * 1.13, 330,
                        obstacle.center().f_82481_ + Math.sin(angle) * (obstacle.radius() + 36) * 1.13);
                if (clear(around, around, knownObstacles)) points.add(around);
            }
            double topY = obstacle.center().f_82480_ + obstacle.radius() + 32;
            if (topY < 365) {
                Vec3 above = new Vec3(obstacle.center().f_82479_, topY, obstacle.center().f_82481_);
                if (clear(above, above, knownObstacles)) points.add(above);
            }
        }
        // This is Dijkstra's search: index 0 is the start and 1 the end. An edge is tested with
        // clear only when it would shorten a distance.
        int n = points.size();
        double[] distance = new double[n];
        int[] previous = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        Arrays.fill(previous, -1);
        distance[0] = 0;
        for (int step = 0; step < n; step++) {
            int current = -1;
            for (int i = 0; i < n; i++) if (!done[i] && (current < 0 || distance[i] < distance[current])) current = i;
            // Stops once the end is settled or nothing reachable is left.
            if (current < 0 || !Double.isFinite(distance[current]) || current == 1) break;
            done[current] = true;
            for (int next = 1; next < n; next++) if (!done[next]) {
                double candidate = distance[current] + points.get(current).m_82554_(points.get(next));
                if (candidate < distance[next] && clear(points.get(current), points.get(next), knownObstacles)) {
                    distance[next] = candidate;
                    previous[next] = current;
                }
            }
        }
        // The route is built end-first back to index 0, so it is reversed below; the start itself
        // is left out.
        if (previous[1] < 0) return List.of();
        ArrayList<Vec3> route = new ArrayList<>();
        for (int at = 1; at != 0; at = previous[at]) {
            if (at < 0) return List.of();
            route.add(points.get(at));
        }
        Collections.reverse(route);
        return List.copyOf(route);
    }

    public static int eta(double distance) {
        // For example, 250 gives ceil(2.5) + 3 = 6, and any negative distance gives 3.
        return (int) Math.ceil(Math.max(0.0, distance) / 100.0) + 3;
    }

    private GalaxyRoutePlanner() {}
}
