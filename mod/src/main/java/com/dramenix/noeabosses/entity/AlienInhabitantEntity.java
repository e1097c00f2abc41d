/*
 * Defines a pathfinding alien mob whose species, 0–15 appearance variant and battle power are
 * synced entity data and are also written to its saved tag. Its goal list puts the aerial combat
 * goal ahead of plain melee. Loading restores any gravity value that goal left in persistent data,
 * so an alien saved mid-flight does not stay lifted. Appearance is changed through appearance,
 * which wraps the variant, and battle power through setBattlePower, which keeps it at least 1.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.AlienSpecies;
import com.dragonminez.common.init.entities.IBattlePower;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public final class AlienInhabitantEntity extends PathfinderMob implements GeoEntity, IBattlePower {
    /**
     * SPECIES is a long key handed to AlienSpecies.of; VARIANT and POWER are ints, with POWER
     * starting at 750 in m_8097_.
     */
    private static final EntityDataAccessor<Long> SPECIES = SynchedEntityData.m_135353_(AlienInhabitantEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(AlienInhabitantEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> POWER = SynchedEntityData.m_135353_(AlienInhabitantEntity.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    public AlienInhabitantEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0D)
            .m_22268_(Attributes.f_22281_, 15.0D).m_22268_(Attributes.f_22279_, 0.26D)
            .m_22268_(Attributes.f_22277_, 104.0D).m_22268_(Attributes.f_22278_, 0.30D);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(SPECIES, 0L); f_19804_.m_135372_(VARIANT, 0); f_19804_.m_135372_(POWER, 750); }
    /**
     * When goals compete for the same flags, lower numbers win, so the aerial goal at 1 takes over
     * movement and looking from melee at 2 while its conditions hold.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); f_21345_.m_25352_(1, new AlienAerialCombatGoal(this)); f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.30D, false)); f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.65D)); f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 12.0F)); f_21345_.m_25352_(6, new RandomLookAroundGoal(this)); f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_()); }
    @Override public void m_8107_() { super.m_8107_(); m_21203_(); }

    /**
     * floorMod keeps the variant in 0–15 even for negative input: 17 becomes 1 and -1 becomes 15.
     * Species is stored as given.
     */
    public void appearance(long newSpecies, int newVariant) { f_19804_.m_135381_(SPECIES, newSpecies); f_19804_.m_135381_(VARIANT, Math.floorMod(newVariant, 16)); }
    public AlienSpecies species() { return AlienSpecies.of(f_19804_.m_135370_(SPECIES)); }
    public int variant() { return f_19804_.m_135370_(VARIANT); }
    /**
     * Variants 8 to 15 count as female, and 0 to 7 do not.
     */
    public boolean female() { return variant() >= 8; }

    @Override public int getBattlePower() { return f_19804_.m_135370_(POWER); }
    /**
     * Clamped to at least 1, so 0 or negative values, including a zero read back from a tag,
     * become 1.
     */
    @Override public void setBattlePower(int power) { f_19804_.m_135381_(POWER, Math.max(1, power)); }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128356_("AlienSpecies", f_19804_.m_135370_(SPECIES)); tag.m_128405_("AlienVariant", variant()); tag.m_128405_("AlienPower", getBattlePower()); }
    /**
     * Loading goes through appearance and setBattlePower, so saved values get the same wrap and
     * clamp as live ones.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); appearance(tag.m_128454_("AlienSpecies"), tag.m_128451_("AlienVariant")); setBattlePower(tag.m_128451_("AlienPower"));
        // If the aerial goal was running at save time, its tag is still present. Its stored value
        // is applied and the tag removed, so the restore happens only once.
        if (getPersistentData().m_128441_(AlienAerialCombatGoal.PREVIOUS_GRAVITY_TAG)) { m_20242_(getPersistentData().m_128471_(AlienAerialCombatGoal.PREVIOUS_GRAVITY_TAG)); getPersistentData().m_128473_(AlienAerialCombatGoal.PREVIOUS_GRAVITY_TAG); } }

    /**
     * Registers no animation controllers; the cache is a singleton instance tied to this entity.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
