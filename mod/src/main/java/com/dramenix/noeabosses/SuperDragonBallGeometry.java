package com.dramenix.noeabosses;

/** Layout of the stars on a Super Dragon Ball. */
public final class SuperDragonBallGeometry {
    public static final float RADIUS = 68F;

    /** Star centers for 1..7 stars: a single centred star, otherwise a ring (six plus center for seven). */
    public static double[][] centers(int count) {
        count = Math.max(1, Math.min(7, count));
        double[][] centers = new double[count][2];
        if (count == 1) return centers;
        int petals = count == 7 ? 6 : count;
        double radius = count == 2 ? 0.25D : count == 3 ? 0.32D : 0.42D;
        double start = count == 2 || count == 4 ? Math.PI / 4D : Math.PI / 2D;
        for (int i = 0; i < petals; i++) {
            double angle = start + i * Math.PI * 2D / petals;
            centers[i][0] = Math.cos(angle) * radius;
            centers[i][1] = Math.sin(angle) * radius;
        }
        return centers;
    }

    public static float starRadius(int count) {
        return count == 1 ? 0.27F : count <= 3 ? 0.21F : 0.16F;
    }

    private SuperDragonBallGeometry() {}
}
