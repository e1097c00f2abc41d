// Stand-in for the game's matrix stack: keeps a stack of pose and normal matrices (JOML)
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        this.poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        m_85836_();
    }

    public void popPose() {
        m_85849_();
    }

    public Pose last() {
        return m_85850_();
    }

    public void translate(double x, double y, double z) {
        m_85837_(x, y, z);
    }

    public void translate(float x, float y, float z) {
        m_252880_(x, y, z);
    }

    public void scale(float x, float y, float z) {
        m_85841_(x, y, z);
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        this.poseStack.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose pose = this.poseStack.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                pose.normal.scale(-1.0F);
            }
            return;
        }
        float inverseX = 1.0F / x;
        float inverseY = 1.0F / y;
        float inverseZ = 1.0F / z;
        // Minecraft multiplies the inverses by Mth.fastInvCubeRoot of their product, about
        // cbrt(x*y*z); this stub takes the exact cube root of the product, so x=1, y=1, z=8 gives
        // normal factors 0.5, 0.5, 0.0625 here but about 2, 2, 0.25 in Minecraft.
        float cube = (float) Math.cbrt(inverseX * inverseY * inverseZ);
        pose.normal.scale(cube * inverseX, cube * inverseY, cube * inverseZ);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose pose = this.poseStack.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void m_85836_() {
        Pose pose = this.poseStack.getLast();
        this.poseStack.addLast(new Pose(new Matrix4f(pose.pose), new Matrix3f(pose.normal)));
    }

    public void m_85849_() {
        this.poseStack.removeLast();
    }

    public Pose m_85850_() {
        return this.poseStack.getLast();
    }

    public boolean m_85851_() {
        return this.poseStack.size() == 1;
    }

    public void m_166856_() {
        Pose pose = this.poseStack.getLast();
        pose.pose.identity();
        pose.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return this.pose;
        }

        public Matrix3f m_252943_() {
            return this.normal;
        }

        public Matrix4f pose() {
            return m_252922_();
        }

        public Matrix3f normal() {
            return m_252943_();
        }
    }
}
