/*
 * Shows a short-lived explosion at a fixed spot, sized by a synced radius and tagged with a synced
 * kind code. Once configure has set these, m_8119_ on the server emits particle bursts that widen
 * over LIFETIME counts, and then removes the entity. Radii of 90 or more also get deep sound cues
 * at set counts. The radius also sets the entity's size and render box, and both values are saved
 * so a reloaded explosion is clamped the same way.
 */
package com.dramenix.noeabosses.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public final class DeepSpaceExplosionEntity extends Entity {
    /**
     * Counted in f_19797_ values; the entity is removed as soon as the counter reaches this.
     */
    public static final int LIFETIME = 36;
    /**
     * Kind codes, which configure clamps into the range 0 to 2; in this class the kind only
     * affects saving and loading.
     */
    public static final int MOON = 0;
    public static final int PLANET = 1;
    public static final int GAS_GIANT = 2;

    /**
     * Radius and kind are synced data, so clients see the values set on the server and can size
     * the entity from them.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(
            DeepSpaceExplosionEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(
            DeepSpaceExplosionEntity.class, EntityDataSerializers.f_135028_);

    public DeepSpaceExplosionEntity(EntityType<? extends DeepSpaceExplosionEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20331_(true);
    }

    public void configure(float radius) {
        // Callers that give only a radius get PLANET as the kind.
        this.configure(radius, PLANET);
    }

    public void configure(float radius, int kind) {
        // Radius 3 becomes 8, kind 5 becomes GAS_GIANT and kind -1 becomes MOON.
        this.f_19804_.m_135381_(RADIUS, Math.max(8.0F, radius));
        this.f_19804_.m_135381_(KIND, Math.max(MOON, Math.min(GAS_GIANT, kind)));
        this.m_6210_();
    }

    @Override
    protected void m_8097_() {
        // These defaults hold until configure is called: a radius of 16 and the PLANET kind.
        this.f_19804_.m_135372_(RADIUS, 16.0F);
        this.f_19804_.m_135372_(KIND, PLANET);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20334_(0.0D, 0.0D, 0.0D);
        // Client copies stop here, so sounds, particles and removal come from the server only.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Only radii of 90 or more get this cue: one pair of sounds at count 1, then a lower and a
        // higher pulse at counts 8 and 16.
        if (this.m_9236_() instanceof ServerLevel level && this.getRadius() >= 90.0F) {
            if (this.f_19797_ == 1) {
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE,
                        16.0F, 0.28F);
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE,
                        12.0F, 0.42F);
            } else if (this.f_19797_ == 8 || this.f_19797_ == 16) {
                float pitch = this.f_19797_ == 8 ? 0.38F : 0.50F;
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 14.0F, pitch);
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 11.0F, pitch);
                level.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        4, this.getRadius() * 0.35D, this.getRadius() * 0.35D, this.getRadius() * 0.35D, 0.0D);
            }
        }
        // Particles fire on even counts through LIFETIME. At radius 40 and count 18, progress is
        // 0.5 and spread is 40 × (0.28 + 0.725) = 40.2.
        if (this.m_9236_() instanceof ServerLevel level && this.f_19797_ <= LIFETIME && this.f_19797_ % 2 == 0) {
            float progress = this.f_19797_ / (float) LIFETIME;
            double spread = this.getRadius() * (0.28D + progress * 1.45D);
            // Radii of 30 or more double every particle count, so the main burst goes from 70 to
            // 140.
            int scale = this.getRadius() >= 30.0F ? 2 : 1;
            level.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    70 * scale, spread, spread, spread, 0.18D + progress * 0.22D);
            level.m_8767_(ParticleTypes.f_123756_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    14 * scale, spread * 0.65D, spread * 0.65D, spread * 0.65D, 0.12D);
            level.m_8767_(ParticleTypes.f_123777_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    20 * scale, spread * 0.72D, spread * 0.72D, spread * 0.72D, 0.08D);
            // This extra layer fires on every fourth count, half as often as the rest.
            if (this.f_19797_ % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123812_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        3 * scale, spread * 0.45D, spread * 0.45D, spread * 0.45D, 0.0D);
            }
        }
        if (this.f_19797_ >= LIFETIME) {
            this.m_146870_();
        }
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public int getKind() {
        return this.f_19804_.m_135370_(KIND);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // A radius of 16 gives a 32 × 32 size; the result varies with the synced radius.
        float diameter = this.getRadius() * 2.0F;
        return EntityDimensions.m_20398_(diameter, diameter);
    }

    @Override
    public AABB m_6921_() {
        // The render box extends twice the radius beyond the bounding box, so the wide particle
        // spread is not culled early.
        return this.m_20191_().m_82400_(this.getRadius() * 2.0D);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Loaded values go through configure, so out-of-range saved numbers are clamped again.
        this.configure(tag.m_128457_("Radius"), tag.m_128451_("Kind"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", this.getRadius());
        tag.m_128405_("Kind", this.getKind());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
