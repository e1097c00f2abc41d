// Stand-in for Minecraft's Frustum: the view volume: keeps its planes and camera position, tests boxes against them
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        // Passing false skips JOML's sphere-test setup, which the game's frustum does; the box
        // tests here still work.
        this.intersection.set(new Matrix4f(projection).mul(frustum), false);
    }

    public void m_113002_(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean m_113029_(AABB box) {
        return this.intersection.testAab((float) (box.f_82288_ - this.camX), (float) (box.f_82289_ - this.camY),
                (float) (box.f_82290_ - this.camZ), (float) (box.f_82291_ - this.camX),
                (float) (box.f_82292_ - this.camY), (float) (box.f_82293_ - this.camZ));
    }
}
