// Stand-in for the game's camera: set up each frame at the eyes of the entity it follows (or behind them when detached); keeps its position, rotation and smoothed eye height
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private BlockGetter f_90550_;
    private Entity f_90551_;
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private boolean detached;
    private float f_90561_;
    private float f_90562_;
    private FogType fluidInCamera = FogType.NONE;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** setup: at the entity's eyes looking its way; detached, four blocks behind (in front when reversed), closer where a block is in the way. */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.f_90550_ = level;
        this.f_90551_ = entity;
        this.detached = detached;
        m_90572_(entity.m_146908_(), entity.m_146909_());
        Vec3 feet = entity.m_20318_(partialTick);
        m_90581_(feet.m_82520_(0.0D, Mth.m_14179_(partialTick, f_90562_, f_90561_), 0.0D));
        if (detached) {
            if (thirdPersonReverse) m_90572_(this.yRot + 180.0F, -this.xRot);
            m_90568_(-m_90566_(4.0D), 0.0D, 0.0D);
        }
    }

    /** tick: the eye height eases halfway toward the entity's each tick. */
    public void m_90565_() {
        if (this.f_90551_ == null) return;
        this.f_90562_ = this.f_90561_;
        this.f_90561_ += (this.f_90551_.m_20192_() - this.f_90561_) * 0.5F;
    }

    /** getMaxZoom: how far back from the eyes the camera may go before a block is in the way. */
    private double m_90566_(double distance) {
        Vec3 back = this.position.m_82520_(-this.forwards.x() * distance, -this.forwards.y() * distance, -this.forwards.z() * distance);
        if (this.f_90550_ == null) return distance;
        HitResult hit = this.f_90550_.m_45547_(new ClipContext(this.position, back, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, this.f_90551_));
        return hit.m_6662_() == HitResult.Type.MISS ? distance : Math.min(distance, hit.m_82450_().m_82554_(this.position));
    }

    /** move: along the camera's own axes, forwards, up and left. */
    protected void m_90568_(double forward, double upward, double leftward) {
        Vector3f offset = new Vector3f(this.forwards).mul((float) forward)
                .add(new Vector3f(this.up).mul((float) upward)).add(new Vector3f(this.left).mul((float) leftward));
        m_90581_(this.position.m_82520_(offset.x(), offset.y(), offset.z()));
    }

    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        this.forwards.set(0.0F, 0.0F, 1.0F).rotate(this.rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(this.rotation);
        this.left.set(1.0F, 0.0F, 0.0F).rotate(this.rotation);
    }

    protected void m_90581_(Vec3 position) {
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
