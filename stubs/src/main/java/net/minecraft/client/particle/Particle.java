// Stand-in for the game's particle: keeps position, motion, age, lifetime, colour and removal; moves on tick
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (this.f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.f_107215_ = xSpeed + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107216_ = ySpeed + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107217_ = zSpeed + (Math.random() * 2.0D - 1.0D) * 0.4D;
        double speed = (Math.random() + Math.random() + 1.0D) * 0.15D;
        double length = Math.sqrt(this.f_107215_ * this.f_107215_ + this.f_107216_ * this.f_107216_
                + this.f_107217_ * this.f_107217_);
        this.f_107215_ = this.f_107215_ / length * speed * 0.4D;
        this.f_107216_ = this.f_107216_ / length * speed * 0.4D + 0.1D;
        this.f_107217_ = this.f_107217_ / length * speed * 0.4D;
    }

    /**
     * Scale is ignored here; the game's Particle resizes its bounding box by the scale.
     */
    public Particle m_6569_(float scale) {
        return this;
    }

    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * this.f_107226_;
        m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Friction only; the game's Particle further slows x and z motion while on the ground.
        this.f_107215_ *= this.f_172258_;
        this.f_107216_ *= this.f_172258_;
        this.f_107217_ *= this.f_172258_;
    }

    public abstract ParticleRenderType m_7556_();

    /**
     * Moves with no collision, unlike the game's Particle, which, when it has physics, stops the
     * motion at blocks.
     */
    public void m_6257_(double x, double y, double z) {
        m_107264_(this.f_107212_ + x, this.f_107213_ + y, this.f_107214_ + z);
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }

    public boolean m_107276_() {
        return !this.f_107220_;
    }

    public void m_107274_() {
        this.f_107220_ = true;
    }
}
