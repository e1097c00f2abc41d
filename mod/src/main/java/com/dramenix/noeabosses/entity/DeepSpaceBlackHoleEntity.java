/*
 * Runs a stationary black hole that acts on nearby non-spectator server players each time m_8119_
 * runs. Players within pullRadius are pulled toward the centre, harder the closer they are. Inside
 * drainRadius, their energy and stamina are drained, and they take damage once both are empty near
 * the core. Each call inside eventHorizon adds to a per-player exposure counter in persistent
 * data, and reaching 100 forces a cosmic death. Every radius is a multiple of visualRadius, so a
 * single config scale resizes the whole effect.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.DivineImmortalityEvents;
import com.dramenix.noeabosses.V095GameplayTuning;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class DeepSpaceBlackHoleEntity extends Entity {
    /**
     * Base size at a config scale of 1; every radius below is derived from this through
     * visualRadius.
     */
    public static final double VISUAL_RADIUS = 112.0D;
    /**
     * Key of the per-player counter that drainPlayer raises on each call made inside eventHorizon;
     * the value 100 triggers the forced death.
     */
    public static final String EXPOSURE_TAG = "NoeaBlackHoleExposure";
    /**
     * Holds the m_46467_ value from the latest exposure increment; this class only writes it.
     */
    public static final String LAST_EXPOSURE_TAG = "NoeaBlackHoleLastExposure";

    public DeepSpaceBlackHoleEntity(EntityType<? extends DeepSpaceBlackHoleEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20331_(true);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Velocity is reset on every call, so the hole stays where it was placed.
        this.m_20256_(Vec3.f_82478_);

        // All pull, drain and effect logic runs only on a ServerLevel; any other level just keeps
        // the zeroed motion.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (this.f_19797_ % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    18, 15.0D, 4.0D, 15.0D, 0.08D);
        }
        if (this.f_19797_ % 80 == 0) {
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 2.5F, 0.38F);
        }

        // The box is a cube, so its corners reach past pullRadius; the distance check below trims
        // the area to a sphere.
        AABB area = this.m_20191_().m_82400_(pullRadius());
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, area, candidate -> !candidate.m_5833_())) {
            // Points from the player's mid-height to the centre, and is normalised only when the
            // impulse is applied.
            Vec3 pull = this.m_20182_().m_82546_(player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D));
            // Distance is floored at 0.5, so a player at the exact centre still gets a finite
            // distance.
            double distance = Math.max(0.5D, pull.m_82553_());
            if (distance > pullRadius()) {
                continue;
            }

            // At scale 1, pullRadius is 168, so a player 84 away gets pressure 0.5 and speed 0.002
            // + 0.25 × 0.014 = 0.0055 added per call, rising to about 0.016 near the centre.
            double pressure = 1.0D - distance / pullRadius();
            double speed = 0.002D + pressure * pressure * 0.014D;
            player.m_20256_(player.m_20184_().m_82549_(pull.m_82541_().m_82490_(speed)));
            player.f_19864_ = true;

            // Drain applies only within drainRadius (117.6 at scale 1) and is skipped whenever
            // m_7500_ is true.
            if (!player.m_7500_() && distance < drainRadius()) {
                drainPlayer(player, distance, pressure);
            }
        }
    }

    private void drainPlayer(ServerPlayer player, double distance, double pressure) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(cap -> {
            Resources resources = cap.getResources();
            // Each drain is a share of the maximum, with a floor of 1. For example, a max energy
            // of 10000 at pressure 0.5 loses 10000 × (0.00045 + 0.0017) = 21.5.
            float energyDrain = (float) Math.max(1.0D, cap.getMaxEnergy() * (0.00045D + pressure * 0.0034D));
            float staminaDrain = (float) Math.max(1.0D, cap.getMaxStamina() * (0.00055D + pressure * 0.0042D));
            resources.removeEnergy(energyDrain);
            resources.removeStamina(staminaDrain);

            // Removal can overshoot below zero, so both values are clamped back to 0 before the
            // checks below read them.
            if (resources.getCurrentEnergy() < 0.0F) {
                resources.setCurrentEnergy(0.0F);
            }
            if (resources.getCurrentStamina() < 0.0F) {
                resources.setCurrentStamina(0.0F);
            }

            // Stats are synced on every tenth count only, which limits packets while the drain
            // runs on every call.
            if (this.f_19797_ % 10 == 0) {
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            }

            // Damage needs all of these: being within twice the event horizon (49.28 at scale 1),
            // having both resources at about zero, and a tenth count. The amount grows from 2 to
            // 10 with pressure before tuning.
            if (distance < eventHorizon() * 2.0D
                    && resources.getCurrentEnergy() <= 0.01F
                    && resources.getCurrentStamina() <= 0.01F
                    && this.f_19797_ % 10 == 0) {
                float damage = V095GameplayTuning.environmentDamage(2.0D + pressure * 8.0D);
                if (damage > 0.0F) {
                    player.m_6469_(player.m_269291_().m_269425_(), damage);
                }
            }
        });

        // This block is outside the capability lambda, so exposure counts even for a player
        // without stats.
        if (distance < eventHorizon()) {
            CompoundTag persistent = player.getPersistentData();
            persistent.m_128356_(LAST_EXPOSURE_TAG, this.m_9236_().m_46467_());
            // Nothing here resets the counter, so once it reaches 100, every later call inside the
            // horizon repeats the death sequence.
            int exposure = persistent.m_128451_(EXPOSURE_TAG) + 1;
            persistent.m_128405_(EXPOSURE_TAG, exposure);

            if (exposure >= 100) {
                ((ServerLevel) this.m_9236_()).m_8767_(
                        ParticleTypes.f_123765_,
                        player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                        90, 2.0D, 2.0D, 2.0D, 0.18D);
                StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(cap -> {
                    cap.getStatus().setForceHalo(true);
                    NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                    NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
                });
                DivineImmortalityEvents.forceCosmicDeath(player);
            }
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        // The argument is compared against 4096 squared, so it is treated as a squared distance
        // and the hole stays visible out to 4096 blocks.
        return distance < 4096.0D * 4096.0D;
    }

    @Override
    public AABB m_6921_() {
        // This box is 1.4 × visualRadius around the entity, which is 156.8 at scale 1.
        return this.m_20191_().m_82400_(visualRadius() * 1.4D);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Nothing is read or written, so only the position persists; the radii always come from the
     * current config.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public static double visualRadius() {
        // At a config scale of 1 this is 112, and the other radii follow from it: event horizon
        // 24.64, drain 117.6, pull 168.
        return VISUAL_RADIUS * V1Config.value(V1Config.BLACK_HOLE_SCALE);
    }

    public static double eventHorizon() {
        return visualRadius() * 0.22D;
    }

    public static double drainRadius() {
        return visualRadius() * 1.05D;
    }

    public static double pullRadius() {
        return visualRadius() * 1.5D;
    }
}
