/*
 * Draws model parts for variants above 1; it is called from DemigraMesh.render with the consumer
 * that class already opened, and it builds everything from that class's rod, gem and box helpers.
 * Variant 2 takes the pale, gold-trimmed shapes and every higher variant takes the dark ones. Legs
 * draw nothing for variant 2, and any unmatched part name draws nothing.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

final class DemigraSculpt {
    private static final int PALE = 0x00DCDDC5;
    private static final int DARK = 0x0029252E;
    private static final int RED = 0x00B92C48;
    private static final int GOLD = 0x00D7B452;
    private static final int PANTS = 0x00174C69;

    static void render(PoseStack pose, VertexConsumer consumer, int light, String part, int variant, float tick) {
        // Only exactly 2 counts as transfigured; 3 and above share the dark branches.
        boolean transfigured = variant == 2;
        if (part.equals("head")) {
            // Each side gets a bent two-segment spike: the second rod starts at the first rod's
            // end, (±3.7, 10.2, -1.4), and tapers from 0.8 to a 0.03 tip.
            for (int side : new int[]{-1, 1}) {
                DemigraMesh.rod(pose, consumer, light, DARK, side * 2.9f, 6.5f, -2.4f,
                        side * 3.7f, 10.2f, -1.4f, 1.15f, .8f);
                DemigraMesh.rod(pose, consumer, light, DARK, side * 3.7f, 10.2f, -1.4f,
                        side * 2.7f, 13.2f, -.6f, .8f, .03f);
                // A gold rod at x ±4.1 runs down to y 1.1, with a gem of radius 0.5 just below it
                // at y 0.8.
                DemigraMesh.rod(pose, consumer, light, GOLD, side * 4.1f, 3f, -.6f,
                        side * 4.1f, 1.1f, -.6f, .18f, .18f);
                DemigraMesh.gem(pose, consumer, light, transfigured ? 0x0065C6BA : GOLD,
                        side * 4.1f, .8f, -.6f, .5f);
            }
            if (transfigured) {
                DemigraMesh.box(pose, consumer, light, GOLD, -4f, 6.1f, -4.08f, 4f, 6.5f, -3.95f);
                DemigraMesh.gem(pose, consumer, light, RED, 0f, 6.4f, -4.35f, .7f);
            }
        } else if (part.equals("body")) {
            if (transfigured) {
                // Two pale panels meet at y -5.99; the upper one is 11.8 wide at z about -3.8, and
                // the lower one is 9.2 wide and about 0.75 nearer zero.
                DemigraMesh.box(pose, consumer, light, PALE, -5.9f, -5.99f, -3.86f, 5.9f, -.9f, -3.74f);
                DemigraMesh.box(pose, consumer, light, PALE, -4.6f, -11.8f, -3.11f, 4.6f, -5.99f, -2.98f);
                // Gold rods fan out to each side from (0, -4.2) at two slopes, plus a shorter pair
                // from (0, -8.3); the gems below cover the shared start.
                for (int side : new int[]{-1, 1}) {
                    DemigraMesh.rod(pose, consumer, light, GOLD, 0f, -4.2f, -4.02f,
                            side * 5.4f, -1.4f, -3.98f, .18f, .2f);
                    DemigraMesh.rod(pose, consumer, light, GOLD, 0f, -4.2f, -4.02f,
                            side * 3.9f, -7f, -3.26f, .17f, .1f);
                    DemigraMesh.rod(pose, consumer, light, GOLD, 0f, -8.3f, -3.28f,
                            side * 3.5f, -9f, -3.23f, .12f, .06f);
                }
                // The red gem lies 0.35 further along negative z than the gold one, over it.
                DemigraMesh.gem(pose, consumer, light, GOLD, 0f, -4.2f, -4.2f, 1.1f);
                DemigraMesh.gem(pose, consumer, light, RED, 0f, -4.2f, -4.55f, .72f);
            } else {
                DemigraMesh.gem(pose, consumer, light, DARK, 0f, -2.6f, -2.68f, 1.25f);
                for (int side : new int[]{-1, 1}) {
                    DemigraMesh.box(pose, consumer, light, DARK, side < 0 ? -4.3f : 2.2f, -1.2f,
                            -2.6f, side < 0 ? -2.2f : 4.3f, -.25f, -2.49f);
                    DemigraMesh.box(pose, consumer, light, DARK, side < 0 ? -3.9f : 3.2f, -8.7f,
                            -2.1f, side < 0 ? -3.2f : 3.9f, -6.4f, -1.99f);
                    // x1 and x2 mirror the piece: -5.2 to -3.6 on the left side and 3.6 to 5.2 on
                    // the right.
                    float x1 = side < 0 ? -5.2f : 3.6f, x2 = side < 0 ? -3.6f : 5.2f;
                    DemigraMesh.box(pose, consumer, light, DARK, x1, -17f, -2.6f, x2, -10.6f, 2.3f);
                    DemigraMesh.box(pose, consumer, light, GOLD, x1, -17.08f, -2.7f, x2, -16.75f, -2.59f);
                    // A gold strip 0.18 wide runs along the outer edge, starting at x1 on the left
                    // and ending at x2 on the right, so both strips sit away from the centre.
                    DemigraMesh.box(pose, consumer, light, GOLD, side < 0 ? x1 : x2 - .18f, -17f,
                            -2.7f, side < 0 ? x1 + .18f : x2, -10.6f, -2.59f);
                }
                DemigraMesh.box(pose, consumer, light, DARK, -4.2f, -12.2f, -2.55f, 4.2f, -10.5f, 2.55f);
                DemigraMesh.gem(pose, consumer, light, 0x0075717D, 0f, -11.2f, -2.85f, 1.25f);
            }
        } else if (part.equals("left_arm") || part.equals("right_arm")) {
            // left_arm gives -1 and right_arm gives 1, the same signs DemigraMesh reaches after
            // its negation; shoulder moves the trim 0.6 that way, while the sleeve box stays
            // centred.
            int side = part.equals("left_arm") ? -1 : 1;
            float shoulder = side * .6f;
            // The sleeve's top is y -7.4 when transfigured and -4.45 otherwise.
            DemigraMesh.box(pose, consumer, light, transfigured ? PALE : DARK, -3.72f, -10.18f,
                    -3.2f, 3.72f, transfigured ? -7.4f : -4.45f, 3.2f);
            if (transfigured) {
                DemigraMesh.rod(pose, consumer, light, DARK, shoulder + side * 1.8f, 1.2f, .2f,
                        shoulder + side * 5f, 6f, .8f, 1.35f, .02f);
                DemigraMesh.box(pose, consumer, light, GOLD, shoulder - 3.16f, -5f, -3.16f,
                        shoulder + 3.16f, -4.55f, 3.16f);
            } else {
                DemigraMesh.box(pose, consumer, light, GOLD, shoulder - 2.46f, -1.1f, -2.46f,
                        shoulder + 2.46f, -.65f, 2.46f);
                // Three thin red rods share the point (shoulder + 0.7, -7.2): one arrives from the
                // upper side and two leave it, each tapering.
                DemigraMesh.rod(pose, consumer, light, RED, shoulder - 2.6f, -5.1f, -3.23f,
                        shoulder + .7f, -7.2f, -3.23f, .12f, .12f);
                DemigraMesh.rod(pose, consumer, light, RED, shoulder + .7f, -7.2f, -3.23f,
                        shoulder - 1.1f, -9.4f, -3.23f, .12f, .07f);
                DemigraMesh.rod(pose, consumer, light, RED, shoulder + .7f, -7.2f, -3.23f,
                        shoulder + 2.7f, -7.8f, -3.23f, .1f, .035f);
            }
        } else if ((part.equals("left_leg") || part.equals("right_leg")) && !transfigured) {
            // Reached only when not transfigured, and for either leg alike.
            DemigraMesh.box(pose, consumer, light, PANTS, -2.55f, -9.5f, -2.55f, 2.55f, .06f, 2.55f);
            DemigraMesh.box(pose, consumer, light, DARK, -2.3f, -12.05f, -2.8f, 2.3f, -9.4f, 2.4f);
            DemigraMesh.box(pose, consumer, light, 0x0058606A, -2.31f, -10.6f, -2.82f,
                    2.31f, -10.2f, -2.79f);
        }
    }

    private DemigraSculpt() {}
}
