/*
 * Builds two fixed low-poly meshes of a terraced octagonal island and draws one of them, shading
 * each face by the light direction. The island carries a blue-foliage garden, a large fluted tree
 * with roots and limbs, and a small shrine. Both meshes are built once when the class is
 * initialised: build calls the terrace, garden, tree and shrine builders, which reduce every shape
 * to rings and outlines passed to join, cap and tube, and those emit Face records. render then
 * scales the chosen list by the radius and writes four coloured vertices per face through vertex.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class BeerusPlanetVisual {
    static final double CULLING_SCALE = 1.36;

    /**
     * Multiplied by the render radius to get the pose scale, so a radius of 5 draws the model at 4
     * units per model unit.
     */
    private static final float MODEL_SCALE = 0.8F;
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/block/white_concrete.png");
    private static final Vec3 NORTH = new Vec3(0.0, 0.0, 1.0);
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Used in place of the caller's light direction when that is null or too short to use.
     */
    private static final Vec3 FALLBACK_LIGHT = new Vec3(-0.35, 0.65, 0.65).m_82541_();

    /**
     * Each palette holds packed 0xRRGGBB ints, and join and cap pick from them cyclically with an
     * offset, so a ring of 8 faces walks through an 8-colour palette once.
     */
    private static final int[] LAVENDER = {10119634, 7951018, 10975188, 6636953,
            10447559, 7952037, 11434201, 6899354};
    private static final int[] PURPLE = {6898084, 4467064, 7951025, 4597627,
            7358882, 5583493, 8541108, 5386368};
    private static final int[] VIOLET_SHADOW = {4728690, 3415133, 6240137,
            3415125, 5517697, 3678055, 6898584, 4137578};
    private static final int[] RIDGE = {12751593, 10579155, 12159201, 9396677,
            12684257, 9858242, 13209323, 9920461};
    private static final int[] SOIL = {3434885, 2903669, 3300992, 2441833, 3038081};
    private static final int[] BLUE_TOP = {3723248, 2530520, 2460873, 4635880,
            2259896, 3702734, 2143711};
    private static final int[] BLUE_EDGE = {1543622, 1664943, 1270950, 2398671,
            1461396, 2317228, 1478073};
    private static final int[] BLUE_UNDER = {1593999, 1654648, 1392247, 1075357,
            1587565, 2377857, 809097};
    private static final int[] BARK = {9662096, 6834794, 11438237, 7754599,
            5455200, 9793413, 6506606, 11833244, 7754602};
    private static final int[] ROOT_BARK = {10844819, 7755115, 11635097, 6833503,
            8674686, 5980510, 9925775, 6768995};

    /**
     * Per-side radius multipliers for tubes built with trunkCurves set; a side index reads from
     * this table, so such tubes may have at most 9 sides.
     */
    private static final double[] TRUNK_FLUTES = {1.02, 0.82, 1.09, 0.91, 1.06,
            0.78, 1.10, 0.86, 1.03};

    /**
     * Corners of an octagon in the x/z plane, listed in order around it; terrace scales these and
     * turns them by ISLAND_ANGLE.
     */
    private static final double[][] TERRACE_OUTLINE = {
            {0.83, -0.52}, {0.83, 0.52}, {0.52, 0.83}, {-0.52, 0.83},
            {-0.83, 0.52}, {-0.83, -0.52}, {-0.52, -0.83}, {0.52, -0.83}
    };

    /**
     * Angle by which islandPoint turns every x/z offset around the vertical axis, so the whole
     * model sits turned by 17 degrees.
     */
    private static final double ISLAND_ANGLE = Math.toRadians(17.0);

    /**
     * Static fields initialise in textual order, so every palette, outline and angle that build
     * reads must stay declared above these two lines; moved below, they would still be null or
     * zero while the meshes are built.
     */
    private static final List<Face> DISTANT = build(false);
    private static final List<Face> DETAILED = build(true);

    private BeerusPlanetVisual() {
    }

    /**
     * Draws the detailed mesh or the distant one with no texture detail, using one flat colour per
     * face; a radius of zero or below draws nothing.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffers, float radius,
                       Vec3 lightDirection, boolean detailed) {
        if (radius <= 0.0F) {
            return;
        }

        // A null direction, or one whose m_82556_ value is below 0.01, falls back to
        // FALLBACK_LIGHT.
        Vec3 light = lightDirection == null || lightDirection.m_82556_() < 1.0E-2
                ? FALLBACK_LIGHT : lightDirection.m_82541_();
        VertexConsumer out = buffers.m_6299_(
                DeadSpaceVisibility.cutout(buffers, WHITE));
        // This call and the one at the end bracket the scaling, so any early return added between
        // them must also undo it.
        poseStack.m_85836_();
        float scale = radius * MODEL_SCALE;
        poseStack.m_85841_(scale, scale, scale);
        PoseStack.Pose pose = poseStack.m_85850_();
        for (Face face : detailed ? DETAILED : DISTANT) {
            // Faces turned away from the light keep a floor of 0.79 brightness and a value of 1
            // from m_82526_ gives full brightness; for example a value of 0.5 gives 0.79 + 0.105 =
            // 0.895.
            float shade = 0.79F + 0.21F * (float) Math.max(0.0, face.normal().m_82526_(light));
            int tint = face.tint();
            // Unpacks one byte per channel and scales it to 0..1 before shading; a tint of
            // 0xFF8000 at shade 0.79 gives red 0.79, green about 0.395, blue 0.
            float red = ((tint >> 16) & 0xFF) / 255.0F * shade;
            float green = ((tint >> 8) & 0xFF) / 255.0F * shade;
            float blue = (tint & 0xFF) / 255.0F * shade;
            vertex(out, pose, face.a(), face.normal(), red, green, blue);
            vertex(out, pose, face.b(), face.normal(), red, green, blue);
            vertex(out, pose, face.c(), face.normal(), red, green, blue);
            vertex(out, pose, face.d(), face.normal(), red, green, blue);
        }
        poseStack.m_85849_();
    }

    /**
     * Runs the four builders in a fixed order, so the detailed and distant lists come out with the
     * same faces in the same order wherever neither builder adds extra parts.
     */
    private static List<Face> build(boolean detailed) {
        ArrayList<Face> faces = new ArrayList<>();
        buildTerraces(faces);
        buildGardens(faces, detailed);
        buildTree(faces, detailed);
        buildShrine(faces, detailed);
        // The copy makes each shared mesh immutable, since both lists are read by every render
        // call.
        return List.copyOf(faces);
    }

    /**
     * Stacks octagonal rings from height 0 down to about -1.18, banding each neighbouring pair
     * with a palette to form tiers, then closes the top with a soil fan and the bottom with a
     * downward fan; a smaller three-ring tip hangs below it.
     */
    private static void buildTerraces(List<Face> faces) {
        Vec3[] mainTop = terrace(1.0, 0.0);
        Vec3[] intermediateA = terrace(1.025, -0.03);
        Vec3[] intermediateB = terrace(1.01, -0.066);
        Vec3[] intermediateC = terrace(0.98, -0.135);
        Vec3[] intermediateD = terrace(0.99, -0.153);
        Vec3[] intermediateE = terrace(0.90, -0.245);
        Vec3[] intermediateF = terrace(0.75, -0.340);
        Vec3[] waist = terrace(0.54, -0.399);
        Vec3[] planter = terrace(0.78, -0.416);
        Vec3[] planterRim = terrace(0.83, -0.450);
        Vec3[] lowerA = terrace(0.82, -0.492);
        Vec3[] lowerB = terrace(0.71, -0.574);
        Vec3[] lowerC = terrace(0.455, -0.916);
        Vec3[] lowerD = terrace(0.43, -0.947);
        Vec3[] lowerE = terrace(0.275, -1.117);
        Vec3[] lowerF = terrace(0.243, -1.152);
        Vec3[] lowerG = terrace(0.194, -1.181);

        // The fan centre sits 0.021 above the rim and off the axis, so the soil top rises into a
        // shallow, lopsided cone instead of lying flat.
        cap(faces, new Vec3(-0.06, 0.021, -0.05), mainTop, SOIL, 0, true);
        join(faces, mainTop, intermediateA, LAVENDER, 0);
        join(faces, intermediateA, intermediateB, RIDGE, 0);
        join(faces, intermediateB, intermediateC, PURPLE, 0);
        join(faces, intermediateC, intermediateD, LAVENDER, 0);
        join(faces, intermediateD, intermediateE, PURPLE, 0);
        join(faces, intermediateE, intermediateF, VIOLET_SHADOW, 0);
        join(faces, intermediateF, waist, VIOLET_SHADOW, 0);
        join(faces, waist, planter, SOIL, 0);
        join(faces, planter, planterRim, LAVENDER, 0);
        join(faces, planterRim, lowerA, PURPLE, 0);
        join(faces, lowerA, lowerB, RIDGE, 0);
        join(faces, lowerB, lowerC, PURPLE, 0);
        join(faces, lowerC, lowerD, LAVENDER, 0);
        join(faces, lowerD, lowerE, VIOLET_SHADOW, 0);
        join(faces, lowerE, lowerF, RIDGE, 0);
        join(faces, lowerF, lowerG, PURPLE, 0);
        cap(faces, new Vec3(0.0, -1.202, 0.0), lowerG, VIOLET_SHADOW, 0, false);

        // This tip is a separate closed solid: it is capped at both ends and not joined to lowerG.
        Vec3[] crystalA = terrace(0.183, -1.247);
        Vec3[] crystalB = terrace(0.190, -1.268);
        Vec3[] crystalC = terrace(0.102, -1.382);
        cap(faces, new Vec3(0.0, -1.218, 0.0), crystalA, LAVENDER, 0, true);
        join(faces, crystalA, crystalB, RIDGE, 0);
        join(faces, crystalB, crystalC, PURPLE, 0);
        cap(faces, new Vec3(0.0, -1.487, 0.0), crystalC, VIOLET_SHADOW, 0, false);
    }

    /**
     * Returns the eight octagon corners scaled by size at the given height; for example size 0.5
     * places the first corner at x 0.415, z -0.26 before the 17-degree turn.
     */
    private static Vec3[] terrace(double size, double height) {
        Vec3[] ring = new Vec3[TERRACE_OUTLINE.length];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = islandPoint(TERRACE_OUTLINE[i][0] * size, height,
                    TERRACE_OUTLINE[i][1] * size);
        }
        return ring;
    }

    /**
     * Turns the x/z part around the vertical axis by ISLAND_ANGLE and leaves y as it is; (1, 0, 0)
     * becomes about (0.956, 0, 0.292).
     */
    private static Vec3 islandPoint(double x, double y, double z) {
        double cos = Math.cos(ISLAND_ANGLE);
        double sin = Math.sin(ISLAND_ANGLE);
        return new Vec3(x * cos - z * sin, y, x * sin + z * cos);
    }

    /**
     * Scatters foliage over the terraces and places four small trees at fixed spots on the top.
     */
    private static void buildGardens(List<Face> faces, boolean detailed) {
        // A fixed seed makes the scattered layout the same on every run and for both meshes.
        Random random = new Random(312621L);
        plantBelt(faces, terrace(0.996, 0.016), random, 5, 0.076, detailed);
        plantBelt(faces, terrace(0.76, -0.394), random, 4, 0.072, detailed);

        // The exclusion test runs on the offsets before they are turned, the same frame as the
        // shrine centre; for example x 0.3, z 0.5 is inside the shrine box and skipped, and any
        // point within about 0.31 of the axis is skipped for the trunk.
        for (int i = 0; i < 29; i++) {
            double x = random.nextDouble(-0.69, 0.69);
            double z = random.nextDouble(-0.69, 0.69);
            double major = random.nextDouble(0.044, 0.105);
            double minor = random.nextDouble(0.016, 0.063);
            // Keep the shrine's footprint and the trunk base clear.
            if ((Math.abs(x - 0.24) < 0.26 && z > 0.30) || x * x + z * z < 0.095) {
                continue;
            }
            // The loop index doubles as the colour offset, so neighbouring bushes start on
            // different palette entries.
            foliage(faces, islandPoint(x, 0.014, z), major, minor, major * 0.82, i);
        }

        gardenTree(faces, islandPoint(-0.64, 0.023, 0.24), 0.95, 2);
        gardenTree(faces, islandPoint(0.67, 0.015, -0.09), 0.82, 5);
        gardenTree(faces, islandPoint(-0.10, 0.012, -0.67), 0.70, 3);
        gardenTree(faces, islandPoint(0.49, 0.018, -0.54), 0.66, 1);
    }

    /**
     * Places several foliage clusters along each of the rim's eight sides, drawing every random
     * value it needs from the shared generator.
     */
    private static void plantBelt(List<Face> faces, Vec3[] rim, Random random, int clusters,
                                  double major, boolean detailed) {
        for (int side = 0; side < rim.length; side++) {
            Vec3 from = rim[side];
            Vec3 to = rim[(side + 1) % rim.length];
            for (int i = 0; i < clusters; i++) {
                // Each cluster lands within its own slot of the side: with 5 clusters, cluster 0
                // sits between 7% and 13% of the way along, cluster 1 between 27% and 33%, and so
                // on.
                Vec3 edge = from.m_165921_(to, (i + 0.35 + random.nextDouble(0.3)) / clusters);
                double size = major * random.nextDouble(0.72, 1.47);
                double inset = random.nextDouble(-0.026, 0.024);
                // Scaling x and z by 0.957 pulls each cluster slightly in from the rim edge toward
                // the vertical axis.
                Vec3 center = new Vec3(edge.f_82479_ * 0.957, edge.f_82480_ + inset,
                        edge.f_82481_ * 0.957);
                // The tint is drawn whether or not the skirt is added, and the detailed branch
                // draws nothing, so both meshes use the same random sequence and their clusters
                // line up.
                int tint = random.nextInt(BLUE_TOP.length);
                foliage(faces, center, size, size * 0.48, size * 0.90, tint);
                if (detailed) {
                    // The skirt is pushed out past the rim and lowered by a third of the cluster
                    // size so it hangs over the terrace edge.
                    Vec3 skirt = new Vec3(edge.f_82479_ * 1.024, edge.f_82480_ + inset - size * 0.33,
                            edge.f_82481_ * 1.024);
                    foliage(faces, skirt, size * 0.55, size * 0.37, size * 0.58, tint + 2);
                }
            }
        }
    }

    /**
     * Builds a bent three-point stem and three foliage clumps around its top, every size
     * multiplied by scale.
     */
    private static void gardenTree(List<Face> faces, Vec3 root, double scale, int tint) {
        Vec3[] spine = {root, root.m_82520_(0.020 * scale, 0.112 * scale, 0.0),
                root.m_82520_(0.0, 0.190 * scale, 0.012 * scale)};
        tube(faces, 4, BARK, false, spine, 0.025 * scale, 0.017 * scale, 0.007 * scale);
        Vec3 crown = root.m_82520_(0.0, 0.176 * scale, 0.0);
        foliage(faces, crown, 0.100 * scale, 0.083 * scale, 0.089 * scale, tint);
        foliage(faces, crown.m_82520_(-0.079 * scale, -0.019 * scale, 0.004 * scale),
                0.066 * scale, 0.050 * scale, 0.069 * scale, tint + 2);
        foliage(faces, crown.m_82520_(0.081 * scale, 0.006 * scale, -0.021 * scale),
                0.065 * scale, 0.062 * scale, 0.061 * scale, tint + 4);
    }

    /**
     * Builds a bush from three stacked rectangles: a wide middle, a narrower lower one and a
     * shifted upper one. It bands them together and closes the upper one with a raised fan and the
     * lower one with a fan that points down.
     */
    private static void foliage(List<Face> faces, Vec3 center, double major, double minor,
                                double depth, int tint) {
        Vec3[] leaf = rectangle(center, major * 0.83, minor * 0.25, depth * 0.83);
        Vec3[] leafGroundA = rectangle(center, major * 0.67, -minor * 0.53, depth * 0.71);
        Vec3[] leafGroundB = rectangle(center.m_82520_(-major * 0.16, 0.0, depth * 0.13),
                major * 0.51, minor * 0.79, depth * 0.53);
        join(faces, leafGroundB, leaf, BLUE_EDGE, tint);
        join(faces, leaf, leafGroundA, BLUE_UNDER, tint);
        // Offsetting the top fan's centre makes the crown peak off-centre, so bushes do not look
        // uniform.
        cap(faces, center.m_82520_(-major * 0.17, minor, depth * 0.08),
                leafGroundB, BLUE_TOP, tint, true);
        cap(faces, center.m_82520_(0.0, -minor * 0.65, 0.0), leafGroundA, BLUE_UNDER, tint, false);
    }

    /**
     * Builds the main tree from a ten-point trunk that curves and tapers from radius 0.185 to
     * 0.006, with six roots, twelve limbs and, in the detailed mesh, two thin secondary roots
     * winding up the trunk.
     */
    private static void buildTree(List<Face> faces, boolean detailed) {
        Vec3[] trunk = {
                islandPoint(-0.160, 0.043, -0.045),
                islandPoint(-0.120, 0.215, -0.048),
                islandPoint(0.035, 0.386, -0.070),
                islandPoint(0.150, 0.555, -0.076),
                islandPoint(0.135, 0.730, -0.108),
                islandPoint(0.021, 0.904, -0.133),
                islandPoint(-0.071, 1.077, -0.105),
                islandPoint(-0.022, 1.230, -0.029),
                islandPoint(0.079, 1.401, 0.015),
                islandPoint(0.106, 1.534, 0.001)
        };
        // Ten radii match the ten spine points; tube reads one radius per point, so the two arrays
        // must stay the same length.
        tube(faces, detailed ? 9 : 7, BARK, true, trunk,
                0.185, 0.155, 0.133, 0.124, 0.108, 0.093, 0.076, 0.053, 0.027, 0.006);

        root(faces, trunk[1], -0.86, 0.58, 0.131, 0.120, detailed);
        root(faces, trunk[1], 0.95, 0.54, 0.119, -0.210, detailed);
        root(faces, trunk[2], 2.03, 0.61, 0.120, 0.180, detailed);
        root(faces, trunk[1], 3.18, 0.52, 0.108, 0.250, detailed);
        // This root starts 0.092 above the base point instead of at a trunk point.
        root(faces, trunk[0].m_82520_(0.0, 0.092, 0.0), 4.06, 0.56, 0.110, -0.150, detailed);
        root(faces, trunk[2], 4.93, 0.47, 0.098, -0.350, detailed);

        limb(faces, trunk[4], 0.23, 0.82, 0.36, 0.21, 0.091, 0, detailed);
        limb(faces, trunk[4], 2.86, 0.86, 0.41, -0.25, 0.085, 1, detailed);
        limb(faces, trunk[5], 1.60, 0.69, 0.40, 0.32, 0.079, 2, detailed);
        limb(faces, trunk[5], 4.82, 0.74, 0.36, -0.22, 0.071, 3, detailed);
        limb(faces, trunk[6], 3.36, 0.59, 0.41, 0.18, 0.064, 4, detailed);
        limb(faces, trunk[6], -0.51, 0.67, 0.35, -0.21, 0.061, 5, detailed);
        limb(faces, trunk[7], 1.08, 0.42, 0.25, -0.32, 0.049, 6, detailed);
        limb(faces, trunk[7], 4.29, 0.43, 0.29, 0.47, 0.047, 7, detailed);
        limb(faces, trunk[8], 2.44, 0.24, 0.17, -0.15, 0.027, 8, detailed);
        // These three limbs have very small rise values, so they grow out almost level from the
        // lower trunk.
        limb(faces, trunk[3], 1.00, 0.65, 0.015, 0.38, 0.065, 9, detailed);
        limb(faces, trunk[3], 3.85, 0.65, 0.022, -0.48, 0.073, 10, detailed);
        limb(faces, trunk[4], 5.94, 0.53, 0.035, -0.46, 0.052, 11, detailed);

        if (detailed) {
            Vec3[] secondaryRootA = {
                    islandPoint(-0.430, 0.054, 0.275),
                    islandPoint(-0.258, 0.108, 0.108),
                    islandPoint(-0.178, 0.271, 0.045),
                    islandPoint(0.018, 0.457, 0.048),
                    islandPoint(0.224, 0.577, 0.003),
                    islandPoint(0.229, 0.747, -0.150),
                    islandPoint(0.090, 0.911, -0.218),
                    islandPoint(-0.077, 1.092, -0.155)
            };
            // These spines run from the ground near the rim up the trunk, with thin radii at both
            // ends so the roots taper in and out.
            tube(faces, 5, ROOT_BARK, false, secondaryRootA,
                    0.018, 0.044, 0.067, 0.063, 0.043, 0.035, 0.025, 0.009);
            Vec3[] secondaryRootB = {
                    islandPoint(-0.450, 0.061, -0.260),
                    islandPoint(-0.253, 0.154, -0.148),
                    islandPoint(-0.110, 0.323, -0.175),
                    islandPoint(0.089, 0.484, -0.177),
                    islandPoint(0.182, 0.606, -0.119),
                    islandPoint(0.162, 0.779, -0.013),
                    islandPoint(0.008, 0.975, -0.037),
                    islandPoint(-0.046, 1.104, -0.072)
            };
            tube(faces, 5, ROOT_BARK, false, secondaryRootB,
                    0.013, 0.039, 0.056, 0.049, 0.043, 0.027, 0.020, 0.007);
        }
    }

    /**
     * Builds a four-point root that curves by spread as it runs outward along heading and falls to
     * near the ground.
     */
    private static void root(List<Face> faces, Vec3 origin, double heading, double length,
                             double radius, double spread, boolean detailed) {
        Vec3 a = origin.m_82549_(reach(heading, length * 0.32, -0.070));
        // The origin's height is subtracted, so b and c end up near the absolute heights 0.069 and
        // 0.030 whatever trunk point the root starts from; for an origin at y 0.215, b's height
        // offset is -0.146.
        Vec3 b = origin.m_82549_(reach(heading + spread, length * 0.65, 0.069 - origin.f_82480_));
        Vec3 c = origin.m_82549_(reach(heading + spread * 1.8, length, 0.030 - origin.f_82480_));
        tube(faces, detailed ? 7 : 5, ROOT_BARK, true, new Vec3[]{origin, a, b, c},
                radius, radius * 0.67, radius * 0.42, 0.009);
    }

    /**
     * Builds a five-point limb that turns through spread and climbs by rise, then adds three twigs
     * and, for long limbs in the detailed mesh, two more.
     */
    private static void limb(List<Face> faces, Vec3 origin, double heading, double length,
                             double rise, double spread, double radius, int seed,
                             boolean detailed) {
        Vec3 a = origin.m_82549_(reach(heading, length * 0.32, 0.014 + rise * 0.21));
        Vec3 b = origin.m_82549_(reach(heading + spread * 0.40, length * 0.66,
                -0.018 + rise * 0.42));
        Vec3 c = origin.m_82549_(reach(heading + spread * 0.72, length * 0.89,
                -0.031 + rise * 0.72));
        Vec3 d = origin.m_82549_(reach(heading + spread, length, 0.052 + rise));
        tube(faces, detailed ? 6 : 4, BARK, false, new Vec3[]{origin, a, b, c, d},
                radius, radius * 0.77, radius * 0.49, radius * 0.29, 0.005);

        // Alternate the side the twigs branch off to.
        int side = (seed % 2 == 0) ? 1 : -1;
        // Twig length is capped at 0.32; a limb of length 0.82 gets 0.32 and one of 0.24 gets
        // about 0.118.
        double twig = Math.min(0.32, length * 0.49);
        Vec3 firstForkTip = twig(faces, a, heading + side * 0.80, twig, 0.115 + rise * 0.31,
                -side * 0.140, radius * 0.50, detailed);
        twig(faces, b, heading + spread * 0.41 - side * 0.68, twig * 0.81,
                0.107 + rise * 0.23, side * 0.270, radius * 0.37, detailed);
        twig(faces, c, heading + side * 0.89, twig * 0.51, 0.083 + rise * 0.13,
                side * 0.190, radius * 0.23, detailed);
        // Only limbs longer than 0.40 get these extra twigs, so the short limb with seed 8 never
        // does.
        if (detailed && length > 0.40) {
            // This twig starts at the middle point of the first twig, which makes a second fork.
            twig(faces, firstForkTip, heading + side * 1.38, twig * 0.51, 0.107,
                    -side * 0.190, radius * 0.19, true);
            twig(faces, b, heading - side * 1.03, twig * 0.63, -0.052 + rise * 0.18,
                    side * 0.340, radius * 0.24, true);
        }
    }

    /**
     * Builds a four-point twig that bends by curl and returns its third spine point for a further
     * fork to start from.
     */
    private static Vec3 twig(List<Face> faces, Vec3 origin, double heading, double length,
                             double rise, double curl, double radius, boolean detailed) {
        Vec3 a = origin.m_82549_(reach(heading, length * 0.46, -0.016 + rise * 0.35));
        Vec3 b = origin.m_82549_(reach(heading + curl * 0.51, length * 0.82, rise * 0.68));
        Vec3 c = origin.m_82549_(reach(heading + curl, length, rise));
        tube(faces, detailed ? 5 : 4, BARK, false, new Vec3[]{origin, a, b, c},
                radius, radius * 0.69, radius * 0.40, 0.004);
        return b;
    }

    /**
     * Converts a heading in radians and a distance into an x/z offset at the given height, turned
     * like the rest of the island; heading 0 and length 1 give about (0.956, height, 0.292).
     */
    private static Vec3 reach(double heading, double length, double height) {
        return islandPoint(Math.cos(heading) * length, height, Math.sin(heading) * length);
    }

    /**
     * Stacks a base slab, walls, two roofs and a finial around one centre, puts a dark door panel
     * on the front, and adds two pillars and a front step in the detailed mesh.
     */
    private static void buildShrine(List<Face> faces, boolean detailed) {
        Vec3 center = islandPoint(0.255, 0.0, 0.511);

        prism(faces, center, 0.155, 0.106, 0.010, 0.033, LAVENDER);
        prism(faces, center, 0.103, 0.082, 0.034, 0.139, LAVENDER);
        roof(faces, center, 0.149, 0.116, 0.129, 0.170, 0.60);
        roof(faces, center, 0.108, 0.088, 0.165, 0.215, 0.35);
        prism(faces, center, 0.021, 0.024, 0.211, 0.246, LAVENDER);

        // The door offset goes through islandPoint, so it points along the same turned front as
        // the rectangle corners.
        Vec3 door = center.m_82549_(islandPoint(0.0, 0.0, 0.083));
        prism(faces, door, 0.043, 0.006, 0.036, 0.117, VIOLET_SHADOW);
        if (detailed) {
            Vec3 leftPillar = center.m_82549_(islandPoint(-0.076, 0.0, 0.096));
            Vec3 rightPillar = center.m_82549_(islandPoint(0.076, 0.0, 0.096));
            prism(faces, leftPillar, 0.012, 0.012, 0.033, 0.140, RIDGE);
            prism(faces, rightPillar, 0.012, 0.012, 0.033, 0.140, RIDGE);
            prism(faces, center.m_82549_(islandPoint(0.0, 0.0, 0.126)),
                    0.067, 0.033, 0.010, 0.026, PURPLE);
        }
    }

    /**
     * Builds a roof tier with a slightly inset vertical lip under a full-size cornice, and a slope
     * from the cornice up to a smaller top rectangle at peakY. The top is closed by a fan; because
     * that fan's centre is at peakY too, the top is flat.
     */
    private static void roof(List<Face> faces, Vec3 center, double width, double depth,
                             double eaveY, double peakY, double eave) {
        Vec3[] base = rectangle(center, width * 0.94, eaveY, depth * 0.94);
        Vec3[] cornice = rectangle(center, width, eaveY + 0.012, depth);
        // The eave value scales the top rectangle: 0.60 gives a broad, low-pitched roof and 0.35 a
        // narrower, steeper one.
        Vec3[] peak = rectangle(center, width * eave, peakY, depth * eave);
        join(faces, cornice, base, RIDGE, 1);
        join(faces, peak, cornice, PURPLE, 1);
        cap(faces, center.m_82520_(0.0, peakY, 0.0), peak, LAVENDER, 1, true);
    }

    /**
     * Builds a box with four wall faces and a top; the bottom is left open.
     */
    private static void prism(List<Face> faces, Vec3 center, double width, double depth,
                              double bottom, double top, int[] palette) {
        Vec3[] upper = rectangle(center, width, top, depth);
        join(faces, upper, rectangle(center, width, bottom, depth), palette, 1);
        cap(faces, center.m_82520_(0.0, top, 0.0), upper, palette, 0, true);
    }

    /**
     * Corners come in order around the rectangle so that join and cap treat it like any other
     * ring.
     */
    private static Vec3[] rectangle(Vec3 center, double x, double y, double z) {
        return new Vec3[]{
                center.m_82549_(islandPoint(x, y, -z)),
                center.m_82549_(islandPoint(x, y, z)),
                center.m_82549_(islandPoint(-x, y, z)),
                center.m_82549_(islandPoint(-x, y, -z))
        };
    }

    /**
     * Sweeps a ring of points along the spine and bands each ring to the one before it; only the
     * last ring is capped, so the start of the tube stays open.
     */
    private static void tube(List<Face> faces, int sides, int[] palette, boolean trunkCurves,
                             Vec3[] spine, double... radii) {
        Vec3[] previous = null;
        Vec3 east = null;
        for (int i = 0; i < spine.length; i++) {
            // The direction at each point runs from the previous point to the next one; at the
            // ends the indices are clamped, so the first and last points use their single
            // neighbour.
            Vec3 direction = spine[Math.min(spine.length - 1, i + 1)]
                    .m_82546_(spine[Math.max(0, i - 1)]).m_82541_();
            // Carry the previous frame along the spine so rings don't twist; reseed it when it
            // lines up with the spine direction.
            if (east == null || Math.abs(direction.m_82526_(east)) > 0.96) {
                // NORTH is the reference unless the direction lies too close to it, where UP is
                // used instead, so the reference never lines up with the direction.
                Vec3 reference = Math.abs(direction.m_82526_(NORTH)) < 0.94 ? NORTH : UP;
                east = direction.m_82537_(reference).m_82541_();
            } else {
                east = east.m_82546_(direction.m_82490_(east.m_82526_(direction))).m_82541_();
            }
            // east and north give the two in-plane axes that the ring's cos and sin offsets are
            // laid along.
            Vec3 north = east.m_82537_(direction);

            Vec3[] ring = new Vec3[sides];
            for (int side = 0; side < sides; side++) {
                // Each ring is turned a little further than the one before, by 0.39 rad per ring
                // for fluted tubes and 0.09 otherwise; ring 4 of the trunk starts 1.56 rad around.
                double angle = Math.PI * 2.0 * side / sides
                        + i * (trunkCurves ? 0.39 : 0.09);
                double radius = radii[i] * (trunkCurves ? TRUNK_FLUTES[side] : 1.0);
                ring[side] = spine[i].m_82549_(east.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(north.m_82490_(Math.sin(angle) * radius));
            }
            if (previous != null) {
                // The newer ring is passed as top, so every band in a tube has the same winding as
                // the ring bands of the terraces.
                join(faces, ring, previous, palette, 0);
            }
            if (i == spine.length - 1) {
                cap(faces, spine[i], ring, palette, 0, true);
            }
            previous = ring;
        }
    }

    /**
     * Bands two rings that have the same number of points with one quad per side; bottom must be
     * at least as long as top.
     */
    private static void join(List<Face> faces, Vec3[] top, Vec3[] bottom, int[] colors,
                             int offset) {
        for (int i = 0; i < top.length; i++) {
            int next = (i + 1) % top.length;
            // Each quad goes top i, top next, bottom next, bottom i, and Face.of takes its normal
            // from the first three corners, so swapping top and bottom flips which way the band
            // faces.
            faces.add(Face.of(top[i], top[next], bottom[next], bottom[i],
                    colors[(i + offset) % colors.length]));
        }
    }

    /**
     * Closes an outline with a fan of faces around a centre point.
     */
    private static void cap(List<Face> faces, Vec3 center, Vec3[] outline, int[] colors,
                            int offset, boolean top) {
        for (int i = 0; i < outline.length; i++) {
            int next = (i + 1) % outline.length;
            // The top flag swaps the order of the two rim points, which reverses the winding so
            // the fan faces the other way.
            Vec3 a = outline[top ? next : i];
            Vec3 b = outline[top ? i : next];
            // Fan triangles are emitted as quads with a repeated last vertex.
            faces.add(Face.of(center, a, b, b, colors[(i + offset) % colors.length]));
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 point,
                               Vec3 normal, float red, float green, float blue) {
        // Every vertex gets the same UV, so each one reads a single point of the white texture and
        // the vertex colour alone decides the face's colour; the position and the normal both go
        // through the current pose.
        out.m_252986_(pose.m_252922_(), (float) point.f_82479_, (float) point.f_82480_,
                (float) point.f_82481_)
                .m_85950_(red, green, blue, 1.0F).m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_,
                        (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * One mesh face with four corners and a single flat normal and tint.
     */
    private record Face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 normal, int tint) {
        private static Face of(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int tint) {
            // The normal comes only from a, b and c, then is scaled to unit length; a fan face
            // passes its last rim point twice, so its normal is that of the triangle.
            Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a));
            return new Face(a, b, c, d, normal.m_82490_(1.0 / normal.m_82553_()), tint);
        }
    }
}
