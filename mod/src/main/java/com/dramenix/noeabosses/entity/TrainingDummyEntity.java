/*
 * Defines a practice target whose mode, owner and reported power are set through configure and
 * kept in synced data and fields. STATIONARY anchors it by cancelling velocity, movement,
 * knockback and pushing. KNOCKBACK lets it be hit around with m_20242_ off. FLIGHT keeps it
 * floating and steers it toward the owner's height unless it was hit recently or is grabbed.
 * Health is refilled on each server m_8119_ call, hits are capped, and removal is refused unless
 * it comes through removeByCommand. Saving writes mode, power and owner, and loading feeds them
 * back through configure.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.GrabService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TrainingDummyEntity extends PathfinderMob {
    public enum Mode { STATIONARY, KNOCKBACK, FLIGHT }

    /**
     * Stores Mode.ordinal(); readers go through mode(), which clamps it.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(
            TrainingDummyEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Player whose height FLIGHT mode follows; null means no one is followed.
     */
    private UUID trainee;
    /**
     * Set by removeByCommand just before m_146870_ so that the m_142687_ override lets that
     * removal through.
     */
    private boolean commandRemoval;
    /**
     * Game time of the last accepted hit. Starting at -100 keeps the 30-unit FLIGHT pause from
     * applying before any hit.
     */
    private long lastImpact = -100L;
    private double power = 1000D;
    /**
     * While above zero, sensePower reports 0 instead of power.
     */
    private int pulseTicks;

    public TrainingDummyEntity(EntityType<? extends TrainingDummyEntity> type, Level level) {
        super(type, level); this.m_21530_(); this.m_21553_(false);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1000D).m_22268_(Attributes.f_22279_, 0D)
                .m_22268_(Attributes.f_22281_, 0D).m_22268_(Attributes.f_22278_, 0D);
    }

    @Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(MODE, 0); }
    @Override protected void m_8099_() { /* No AI goals. */ }

    /**
     * Clamping makes any stored index usable: 7 maps to FLIGHT and -1 to STATIONARY.
     */
    public Mode mode() {
        return Mode.values()[Mth.m_14045_(this.f_19804_.m_135370_(MODE), 0, Mode.values().length - 1)];
    }
    public boolean anchored() { return mode() == Mode.STATIONARY; }
    public UUID trainee() { return trainee; }
    public double sensePower() { return pulseTicks > 0 ? 0D : power; }
    public void power(double value) {
        // Non-finite input falls back to 1000, and finite values are held between 1 and 1e18.
        this.power = Double.isFinite(value) ? Mth.m_14008_(value, 1D, 1e18D) : 1000D;
    }
    /**
     * The window shrinks as f_19797_ grows but never goes under 80: at f_19797_ 40 it is 140, and
     * from 100 onward it is 80.
     */
    public void pulse() { this.pulseTicks = Math.max(80, 180 - this.f_19797_); }

    /**
     * Only KNOCKBACK leaves m_20242_ false, and the f_22278_ base is 1 for STATIONARY and 0
     * otherwise. The mode must be written first because anchored() reads it.
     */
    public void configure(Mode selected, UUID owner, double battlePower) {
        this.f_19804_.m_135381_(MODE, selected.ordinal());
        this.trainee = owner;
        power(battlePower);
        this.m_20242_(selected != Mode.KNOCKBACK);
        this.m_21051_(Attributes.f_22278_).m_22100_(anchored() ? 1D : 0D);
        this.m_6593_(Component.m_237113_("Training Dummy \u2014 " + switch (selected) {
            case STATIONARY -> "No Knockback"; case KNOCKBACK -> "Knockback"; case FLIGHT -> "Combat Flight";
        }));
        this.m_20340_(true);
    }

    @Override public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // Health is reset to m_21233_() on every server call, so damage from separate calls
            // never accumulates.
            m_21153_(m_21233_()); m_20095_(); m_20301_(m_6062_());
            if (pulseTicks > 0) pulseTicks--;
            // Reapplied on every call so the m_20242_ setting keeps matching the mode.
            this.m_20242_(mode() != Mode.KNOCKBACK);
            // Calls the parent setter directly to zero velocity, bypassing this class's m_20256_
            // override.
            if (anchored()) super.m_20256_(Vec3.f_82478_);
            else if (mode() == Mode.FLIGHT && !m_20159_() && !GrabService.isBusy(this)
                    && m_9236_().m_46467_() - lastImpact > 30L) {
                // Reached only in FLIGHT, when m_20159_() is false, GrabService does not report
                // the dummy busy, and more than 30 game-time units have passed since lastImpact.
                Player player = trainee == null ? null : m_9236_().m_46003_(trainee);
                double vertical = 0D;
                if (player != null && player.m_6084_() && !player.m_5833_()) {
                    // The target height is the owner's m_20186_(), kept between one above
                    // m_141937_() and m_151558_() minus this entity's m_20206_().
                    double targetY = Mth.m_14008_(player.m_20186_(), m_9236_().m_141937_() + 1,
                            m_9236_().m_151558_() - this.m_20206_());
                    // Vertical speed is 0.18 of the gap, capped at 0.45 either way: a gap of 1
                    // gives 0.18, while a gap of 5 hits the 0.45 cap. Without a valid owner it
                    // stays 0 and the dummy hovers.
                    vertical = Mth.m_14008_((targetY - this.m_20186_()) * 0.18D, -0.45D, 0.45D);
                    this.m_21563_().m_24960_(player, 30F, 30F);
                }
                Vec3 velocity = this.m_20184_();
                // Horizontal speed drops to 80 percent on each call, so drift from a hit fades
                // out.
                this.m_20334_(velocity.f_82479_ * 0.80D, vertical, velocity.f_82481_ * 0.80D);
            }
        }
        super.m_8119_(); this.f_19789_ = 0F;
    }

    /**
     * The f_286979_ damage type removes the dummy outright. Hits that are non-finite or
     * non-positive, or that have neither m_7639_() nor m_7640_(), are refused.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_276093_(DamageTypes.f_286979_)) { removeByCommand(); return true; }
        if (!Float.isFinite(amount) || amount <= 0F || source.m_7639_() == null && source.m_7640_() == null) return false;
        // Each hit is capped at half of max health.
        boolean applied = super.m_6469_(source, Math.min(amount, m_21233_() * 0.5F));
        if (applied) lastImpact = m_9236_().m_46467_();
        return applied;
    }
    /**
     * Non-finite values are replaced by 1 before the floor is applied.
     */
    @Override public void m_21153_(float health) {
        // Health never drops below 1.
        super.m_21153_(Float.isFinite(health) ? Math.max(1F, health) : 1F);
    }
    /**
     * The parent is never called here; only a f_286979_ source leads to removal.
     */
    @Override public void m_6667_(DamageSource source) { if (source.m_276093_(DamageTypes.f_286979_)) removeByCommand(); }
    @Override public void m_6074_() { removeByCommand(); }
    public void removeByCommand() { commandRemoval = true; m_146870_(); }
    /**
     * Removals whose reason answers true to m_146965_() are ignored unless removeByCommand set the
     * flag first.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) {
        if (reason.m_146965_() && !commandRemoval) return;
        super.m_142687_(reason);
    }
    /**
     * Knockback, and m_6478_ movement below, are skipped entirely while anchored.
     */
    @Override public void m_147240_(double strength, double rx, double rz) { if (!anchored()) super.m_147240_(strength, rx, rz); }
    @Override public void m_20256_(Vec3 movement) {
        if (this.f_19804_ != null && anchored()) {
            super.m_20256_(Vec3.f_82478_); // Entity data may not exist yet during construction.
            return;
        }
        super.m_20256_(movement);
    }
    @Override public void m_6478_(MoverType type, Vec3 movement) { if (!anchored()) super.m_6478_(type, movement); }

    @Override public boolean m_6094_() { return !anchored(); }
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override protected void m_6668_(DamageSource source) { }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128405_("PracticeMode", mode().ordinal()); tag.m_128347_("PracticePower", power);
        if (trainee != null) tag.m_128362_("PracticeOwner", trainee);
    }
    /**
     * Reloads through configure, clamping the saved mode, using 1000 when PracticePower is missing
     * and null when PracticeOwner is missing.
     */
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        configure(Mode.values()[Mth.m_14045_(tag.m_128451_("PracticeMode"), 0, Mode.values().length - 1)],
                tag.m_128403_("PracticeOwner") ? tag.m_128342_("PracticeOwner") : null,
                tag.m_128441_("PracticePower") ? tag.m_128459_("PracticePower") : 1000D);
    }
}
