/*
 * Models a drifting asteroid that carries a 0–3 variant, a radius and an id shared with other
 * entities, and sizes its hitbox from the radius. Each tick it moves by its own velocity with
 * slight damping and spins. On the server it breaks apart when a nearby player's path over the
 * last tick sweeps through it, or when it takes any damage; otherwise a non-negative lifetime
 * counts down to removal. Breaking apart records the id in DeepSpaceSavedData, removes it from
 * DeepSpaceNetwork, plays effects, drops two item stacks chosen by variant and kills the entities
 * sharing its id nearby.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.DeepSpaceSavedData;

import java.util.List;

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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class DeepSpaceAsteroidEntity extends Entity {
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(DeepSpaceAsteroidEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> ASTEROID_ID = SynchedEntityData.m_135353_(DeepSpaceAsteroidEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(DeepSpaceAsteroidEntity.class, EntityDataSerializers.f_135029_);
    /**
     * -1 means no expiry; only values of 0 or more count down in m_8119_.
     */
    private int lifetime = -1;

    public DeepSpaceAsteroidEntity(EntityType<? extends DeepSpaceAsteroidEntity> type, Level level) {
        super(type, level); f_19794_ = true;
    }

    /**
     * Uses id 0, which breakApart treats as unshared: nothing is recorded and only this entity is
     * killed.
     */
    public void configure(int variant, int lifetime) { configure(0L, variant, lifetime, 1.15F); }
    public void configure(long asteroidId, int variant, int lifetime, float radius) {
        f_19804_.m_135381_(ASTEROID_ID, asteroidId);
        f_19804_.m_135381_(VARIANT, Math.floorMod(variant, 4));
        // Radius is clamped to 0.65–6.0 and the variant wrapped to 0–3, so 5 becomes 1; m_6210_
        // then resizes the entity from the new radius.
        f_19804_.m_135381_(RADIUS, Math.max(0.65F, Math.min(6.0F, radius)));
        this.lifetime = lifetime; m_6210_();
    }

    @Override
    protected void m_8097_() { f_19804_.m_135372_(VARIANT, 0); f_19804_.m_135372_(ASTEROID_ID, 0L); f_19804_.m_135372_(RADIUS, 1.15F); }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Resizes whenever RADIUS changes, including when a synced value arrives, so the box
        // follows the radius on both sides.
        if (RADIUS.equals(key)) m_6210_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Position advances by raw velocity with no collision step, and velocity decays by 0.5% a
        // tick; for example, a speed of 1.0 falls to about 0.61 after 100 ticks.
        m_6034_(m_20185_() + m_20184_().f_82479_, m_20186_() + m_20184_().f_82480_, m_20189_() + m_20184_().f_82481_);
        m_20256_(m_20184_().m_82490_(0.995D));
        m_146922_(m_146908_() + 1.5F);
        if (!m_9236_().f_46443_) {
            // Candidates come from the box grown by 8, and sweptPlayerHit decides each one. A hit
            // breaks the asteroid with loot and returns before the lifetime step.
            List<Player> impacts = m_9236_().m_6443_(Player.class, m_20191_().m_82400_(8.0D),
                player -> player.m_6084_() && !player.m_5833_() && sweptPlayerHit(player));
            if (!impacts.isEmpty()) { breakApart(true); return; }
        }
        // Because of the pre-decrement, a lifetime of 1 or 0 removes the entity on its first
        // server tick.
        if (!m_9236_().f_46443_ && lifetime >= 0 && --lifetime <= 0) m_146870_();
    }

    private boolean sweptPlayerHit(Player player) {
        // Tests the segment from the player's previous position to its current one, both taken at
        // half height, against the asteroid's centre.
        Vec3 start = new Vec3(player.f_19854_, player.f_19855_ + player.m_20206_() * 0.5D, player.f_19856_);
        Vec3 end = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D);
        Vec3 travel = end.m_82546_(start);
        double measuredSpeed = Math.max(travel.m_82556_(), player.m_20184_().m_82556_());
        // 0.0025 is 0.05 squared: if both the travelled segment and the velocity are under 0.05
        // per tick, a player touching the asteroid does not trigger it.
        if (measuredSpeed < 0.0025D) return false;
        Vec3 center = m_20182_().m_82520_(0.0D, m_20206_() * 0.5D, 0.0D);
        double lengthSquared = travel.m_82556_();
        // along projects the centre onto the segment. It is clamped to 0..1 so the closest point
        // stays on the segment, and a near-zero segment uses the start point.
        double along = lengthSquared < 1.0E-8D ? 0.0D : center.m_82546_(start).m_82526_(travel) / lengthSquared;
        Vec3 closest = start.m_82549_(travel.m_82490_(Mth.m_14008_(along, 0.0D, 1.0D)));
        // Example: radius 1.15 and a 0.6 by 1.8 player give 1.15 + 0.756 + 0.35 = 2.256, which is
        // squared and compared with the squared closest-point distance.
        double collisionRadius = getVisualRadius() + Math.max(player.m_20205_(), player.m_20206_()) * 0.42D + 0.35D;
        return closest.m_82557_(center) <= collisionRadius * collisionRadius;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width and height both equal the diameter, so radius 1.15 gives a 2.3 box.
        float diameter = getVisualRadius() * 2.0F; return EntityDimensions.m_20398_(diameter, diameter);
    }

    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_5829_() { return true; }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Any damage on the server breaks the asteroid with loot, whatever the amount or source;
        // on clients, or once removed, it returns false.
        if (!m_9236_().f_46443_ && !m_213877_()) { breakApart(true); return true; }
        return false;
    }

    public void breakApart(boolean dropLoot) {
        // Without loot, or off the server, the entity is only discarded: no record, effects or
        // drops.
        if (!dropLoot || !(m_9236_() instanceof ServerLevel serverLevel)) { m_146870_(); return; }
        long asteroidId = getAsteroidId();
        if (asteroidId != 0L) DeepSpaceSavedData.get(serverLevel).markAsteroidDestroyed(asteroidId);
        DeepSpaceNetwork.removeAsteroid(this);
        serverLevel.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(), 18, getVisualRadius() * 0.45D, getVisualRadius() * 0.45D, getVisualRadius() * 0.45D, 0.08D);
        serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12442_, SoundSource.BLOCKS, 1.25F, 0.72F);
        // Two stacks per variant, with the default branch covering variant 0.
        List<ItemStack> drops = switch (getVariant()) {
            case 1 -> List.of(new ItemStack(Items.f_151050_, 3), new ItemStack(Items.f_42413_, 5));
            case 2 -> List.of(new ItemStack(Items.f_151053_, 2), new ItemStack(Items.f_42451_, 6));
            case 3 -> List.of(new ItemStack(Items.f_42415_, 1), new ItemStack(Items.f_151049_, 4));
            default -> List.of(new ItemStack(Items.f_151035_, 6), new ItemStack(Items.f_42413_, 2));
        };
        for (ItemStack stack : drops) serverLevel.m_7967_(new ItemEntity(serverLevel, m_20185_(), m_20186_(), m_20189_(), stack));
        // Entities sharing a nonzero id within 24 are all killed, this one included when it
        // matches; if none match, this one alone is killed.
        List<DeepSpaceAsteroidEntity> copies = asteroidId == 0L ? List.of(this)
            : serverLevel.m_6443_(DeepSpaceAsteroidEntity.class, m_20191_().m_82400_(24.0D), asteroid -> asteroid.getAsteroidId() == asteroidId);
        if (copies.isEmpty()) copies = List.of(this);
        for (DeepSpaceAsteroidEntity copy : copies) copy.m_142687_(RemovalReason.KILLED);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // Loading goes through configure so the clamps apply; an absent Radius falls back to 1.15,
        // the same default as in m_8097_.
        configure(tag.m_128454_("AsteroidId"), tag.m_128451_("Variant"), tag.m_128451_("Lifetime"),
            tag.m_128441_("Radius") ? tag.m_128457_("Radius") : 1.15F);
    }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Variant", getVariant()); tag.m_128405_("Lifetime", lifetime); tag.m_128356_("AsteroidId", getAsteroidId()); tag.m_128350_("Radius", getVisualRadius());
    }
    /**
     * NetworkHooks builds the Forge spawn packet, which lets clients create this custom entity.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    public int getVariant() { return f_19804_.m_135370_(VARIANT); }
    public long getAsteroidId() { return f_19804_.m_135370_(ASTEROID_ID); }
    public float getVisualRadius() { return f_19804_.m_135370_(RADIUS); }
}
