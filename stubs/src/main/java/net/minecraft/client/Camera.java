// Stand-in for the game's camera: keeps its position, rotation and the entity it follows
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private Entity entity;
    private float xRot;
    private float yRot;
    private boolean detached;
    private FogType fluidInCamera = FogType.NONE;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public void m_90575_(Entity entity, boolean detached, float xRot, float yRot, Vec3 position) {
        this.entity = entity;
        this.detached = detached;
        m_90572_(yRot, xRot);
        m_90584_(position);
    }

    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        this.forwards.set(0.0F, 0.0F, 1.0F).rotate(this.rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(this.rotation);
        this.left.set(1.0F, 0.0F, 0.0F).rotate(this.rotation);
    }

    protected void m_90584_(Vec3 position) {
        this.position = position;
    }

    public Vec3 m_90583_() {
        return this.position;
    }

    public Vec3 getPosition() {
        return m_90583_();
    }

    public FogType m_167685_() {
        return this.fluidInCamera;
    }

    public Quaternionf m_253121_() {
        return this.rotation;
    }

    public Vector3f m_253058_() {
        return this.forwards;
    }

    public Vector3f m_253028_() {
        return this.up;
    }

    public Vector3f m_252775_() {
        return this.left;
    }
}
