/*
 * A raid boss mob whose pose, boss index and echo flag are held as synced entity data. Incoming
 * damage is gated by RaidService.mayHit and reported to RaidService.completeContact only when
 * health plus m_6103_ actually falls. Each server tick removes the entity once no raid owns or
 * retains it. NBT saves the echo flag, the boss ordinal and the bound raid UUID, and the animation
 * controller plays a looping clip chosen by the pose value.
 */
package com.dramenix.noeabosses.raid;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RaidBrolyEntity extends PathfinderMob implements GeoEntity {
    private static final EntityDataAccessor<Integer> POSE = SynchedEntityData.m_135353_(RaidBrolyEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BOSS = SynchedEntityData.m_135353_(RaidBrolyEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ECHO = SynchedEntityData.m_135353_(RaidBrolyEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Count of accepted contacts, raised only through the package-private acceptedContact.
     */
    private long contacts;
    /**
     * Zeroed before and after the inherited damage call, so completeContact receives only what is
     * written into it during that call.
     */
    double pendingDamage;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID raid;

    public RaidBrolyEntity(EntityType<? extends RaidBrolyEntity> type, Level world) { super(type, world); m_20242_(true); m_21557_(true); m_21530_(); f_19811_ = true; m_20049_("noeabosses.hakai_protected"); }
    @Override protected void m_8099_() {}
    /**
     * Registers the three synced keys with defaults of pose 0, boss 0 and not an echo.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(POSE, 0); f_19804_.m_135372_(BOSS, 0); f_19804_.m_135372_(ECHO, false); }
    public boolean echo() { return f_19804_.m_135370_(ECHO); }
    /**
     * Writes the flag, passes its negation to m_21557_ (the constructor passes true for ordinary
     * entities) and calls m_6210_, since m_6972_ depends on echo.
     */
    public void echo(boolean value) { f_19804_.m_135381_(ECHO, value); m_21557_(!value); m_6210_(); }
    public long acceptedContacts() { return contacts; }
    void acceptedContact() { contacts++; }
    /**
     * Passes 0.4 to m_20388_ for echoes and 1 otherwise.
     */
    @Override public EntityDimensions m_6972_(Pose pose) { return super.m_6972_(pose).m_20388_(echo() ? 0.4f : 1f); }
    /**
     * Runs the same m_6210_ call when an ECHO update arrives, so size follows the flag on both
     * sides.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) { super.m_7350_(key); if (ECHO.equals(key)) m_6210_(); }
    /**
     * Stored as an ordinal and turned back into a RaidBoss by RaidBoss.byId.
     */
    public RaidBoss boss() { return RaidBoss.byId(f_19804_.m_135370_(BOSS)); }
    public void boss(RaidBoss value) { f_19804_.m_135381_(BOSS, value.ordinal()); }
    public void bind(UUID value) { raid = value; }
    public UUID raidId() { return raid; }
    public int raidPose() { return f_19804_.m_135370_(POSE); }
    public void raidPose(int value) { f_19804_.m_135381_(POSE, value); }
    /**
     * Example: before is 100 health plus 20 from m_6103_, which is 120; if the inherited call
     * accepts the hit and leaves 100 plus 5, then 105 is below 120 and the contact is completed.
     * An accepted hit that lowers neither value reports nothing.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || !RaidService.mayHit(this, source, amount)) return false;
        f_19802_ = 0; pendingDamage = 0;
        float before = m_21223_() + m_6103_();
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && m_21223_() + m_6103_() < before) RaidService.completeContact(this, source, pendingDamage);
        pendingDamage = 0;
        return accepted;
    }
    @Override public void m_8119_() {
        super.m_8119_();
        // Echoes skip this call, while every other instance gets m_20334_(0.0, 0.0, 0.0) on each
        // tick.
        if (!echo()) m_20334_(0.0, 0.0, 0.0);
        // Orphaned entities that no raid owns or retains are removed after a short grace period.
        if (!m_9236_().f_46443_ && f_19797_ > 40 && !RaidService.owns(this) && !NativeRaidBridge.retained(this)) m_146870_();
    }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    public boolean m_6072_() { return false; }
    public boolean m_6785_(double distance) { return false; }
    /**
     * The raid UUID is written only when one is bound.
     */
    @Override public void m_7380_(CompoundTag nbt) { super.m_7380_(nbt); nbt.m_128379_("RaidEcho", echo()); nbt.m_128405_("RaidBoss", boss().ordinal()); if (raid != null) nbt.m_128362_("Raid", raid); }
    /**
     * Goes through the echo and boss setters so their side effects apply on load; a missing Raid
     * tag leaves the current binding unchanged.
     */
    @Override public void m_7378_(CompoundTag nbt) { super.m_7378_(nbt); echo(nbt.m_128471_("RaidEcho")); boss(RaidBoss.byId(nbt.m_128451_("RaidBoss"))); if (nbt.m_128403_("Raid")) raid = nbt.m_128342_("Raid"); }
    /**
     * Pose 1 plays charge, 2 fire, 3 stagger and 4 walk; any other value plays idle, with a
     * transition length of 5.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) { registrar.add(new AnimationController<>(this, "raid", 5, state -> state.setAndContinue(RawAnimation.begin().thenLoop(switch (raidPose()) { case 1 -> "raid.charge"; case 2 -> "raid.fire"; case 3 -> "raid.stagger"; case 4 -> "raid.walk"; default -> "raid.idle"; })))); }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
