/*
 * The raid boss as a GeckoLib mob whose look comes from two synced integers, BOSS selecting the
 * RaidBoss and POSE the looping animation. The server binds it to a raid UUID, asks RaidService
 * whether each hit may land and whether the raid still owns it, and saves both the boss ordinal
 * and raid id.
 */
package com.dramenix.noeabosses.raid;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Stationary raid boss entity; it discards itself when no raid owns it. */
public final class RaidBrolyEntity extends PathfinderMob implements GeoEntity {
    /**
     * Both start at 0 in m_8097_, so a new entity shows BROLY in raid.idle until the server sets
     * them.
     */
    private static final EntityDataAccessor<Integer> POSE =
            SynchedEntityData.m_135353_(RaidBrolyEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BOSS =
            SynchedEntityData.m_135353_(RaidBrolyEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null until bind or a loaded "Raid" tag sets it, and written to NBT only when set.
     */
    private UUID raid;

    public RaidBrolyEntity(EntityType<? extends RaidBrolyEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_21557_(true);
        this.m_21530_();
        this.f_19811_ = true;
        this.m_20049_("noeabosses.hakai_protected");
    }

    @Override
    protected void m_8099_() { }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(POSE, 0);
        this.f_19804_.m_135372_(BOSS, 0);
    }

    /**
     * Goes through byId, so an ordinal outside the enum shows as BROLY rather than failing.
     */
    public RaidBoss boss() { return RaidBoss.byId(this.f_19804_.m_135370_(BOSS)); }
    /**
     * Writes synced data, so clients follow the boss the server chooses.
     */
    public void boss(RaidBoss value) { this.f_19804_.m_135381_(BOSS, value.ordinal()); }
    public void bind(UUID id) { this.raid = id; }
    public UUID raidId() { return this.raid; }
    public int raidPose() { return this.f_19804_.m_135370_(POSE); }
    public void raidPose(int pose) { this.f_19804_.m_135381_(POSE, pose); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Refused on the f_46443_ side and whenever mayHit rejects the source and amount; accepted
        // hits clear f_19802_ before the normal path runs.
        if (this.m_9236_().f_46443_ || !RaidService.mayHit(this, source, amount)) return false;
        this.f_19802_ = 0;
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Zeroed after super on every tick, which is what holds the boss in place.
        this.m_20334_(0, 0, 0);
        // The ownership check starts only once f_19797_ exceeds 40 and only off the f_46443_ side;
        // after that, a boss RaidService does not own is removed.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 40 && !RaidService.owns(this))
            this.m_146870_();
    }

    public boolean m_6094_() { return false; }
    public boolean m_7301_(MobEffectInstance instance) { return false; }
    public boolean m_6072_() { return false; }
    public boolean m_6785_(double distance) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved by ordinal, so reordering RaidBoss changes what existing saves load; an ordinal
        // past the end loads as BROLY.
        tag.m_128405_("RaidBoss", this.boss().ordinal());
        if (this.raid != null) tag.m_128362_("Raid", this.raid);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.boss(RaidBoss.byId(tag.m_128451_("RaidBoss")));
        if (tag.m_128403_("Raid")) this.raid = tag.m_128342_("Raid");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar consumer) {
        // The lambda reads raidPose() on each evaluation, so a synced POSE change switches the
        // loop with transition length 5; any pose other than 1 to 3 plays raid.idle.
        consumer.add(new AnimationController<>(this, "raid", 5, state -> state.setAndContinue(
                RawAnimation.begin().thenLoop(switch (this.raidPose()) {
                    case 1 -> "raid.charge";
                    case 2 -> "raid.fire";
                    case 3 -> "raid.stagger";
                    default -> "raid.idle";
                }))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
