/*
 * Defines a boss that stays dormant until a player interacts with it, then counts down and fights
 * while each hit it takes is capped. A click either opens configuration through
 * NoeaBossConfigNetwork or starts the countdown. Each later m_8119_ call advances the countdown,
 * and at zero beginEncounter clears the dormant flags, shows the boss bar and targets the
 * challenger. Power, strength and maximum health pass through applyEncounterConfiguration, which
 * clamps them. They are saved under the tag keys with the encounter state and restored, so a
 * reload keeps the same phase.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.NoeaBossConfigNetwork;
import com.dramenix.noeabosses.NoeaItems;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Combatant that arms only after a player deliberately opens the encounter.
 * Damage taken per hit is capped.
 */
public final class NoeaEncounterEntity extends NoeaBossEntity {
    /**
     * Defaults match the constructor's stats, and the MIN and MAX bounds feed the clamps in
     * applyEncounterConfiguration; because MAX_POWER is Integer.MAX_VALUE, the power clamp only
     * raises low values.
     */
    public static final int DEFAULT_POWER = 1_950_000_000;
    public static final double DEFAULT_STRENGTH = 160.0;
    public static final double DEFAULT_MAX_HEALTH = 12_000.0;
    public static final int MIN_POWER = 1;
    public static final int MAX_POWER = Integer.MAX_VALUE;
    public static final double MIN_STRENGTH = 1.0;
    public static final double MAX_STRENGTH = 250_000_000.0;
    public static final double MIN_MAX_HEALTH = 1.0;
    public static final double MAX_MAX_HEALTH = 1_000_000_000.0;

    /**
     * Number of m_8119_ calls between a challenge and the fight, and also the upper bound for a
     * loaded countdown.
     */
    private static final int PREPARE_TICKS = 60;
    /**
     * Largest amount passed on to super per hit, so a 2000-point hit lands as 512.
     */
    private static final float MAX_DAMAGE_PER_HIT = 512.0f;
    private static final double KI_DAMAGE_PER_STRENGTH = 1.09375;
    /**
     * Keys under which m_7380_ saves and m_7378_ restores the fields below.
     */
    private static final String ACTIVE_TAG = "NoeaEncounterActive";
    private static final String COUNTDOWN_TAG = "NoeaEncounterCountdown";
    private static final String CHALLENGER_TAG = "NoeaEncounterChallenger";
    private static final String REWARD_TAG = "NoeaEncounterRewardGranted";
    private static final String POWER_TAG = "NoeaConfiguredPower";
    private static final String STRENGTH_TAG = "NoeaConfiguredStrength";
    private static final String HEALTH_TAG = "NoeaConfiguredMaxHealth";

    /**
     * Hidden at construction and when loaded dormant, shown only once the encounter is active, and
     * its progress is updated on each m_8119_ call.
     */
    private final ServerBossEvent bossEvent =
            new ServerBossEvent(Component.m_237115_("entity.noeabosses.noea"),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    private boolean encounterActive;
    /**
     * Countdown remaining, where 0 means none; a positive value blocks both a new challenge and
     * configuration.
     */
    private int prepareTicks;
    /**
     * Player who started the countdown, looked up when it ends; null when no one has challenged or
     * nothing was saved.
     */
    private UUID challenger;
    /**
     * Set on the first m_6667_ call and persisted, so the reward is produced at most once, even
     * across reloads.
     */
    private boolean rewardGranted;
    /**
     * Last clamped configuration, kept so it can be saved and reapplied on load.
     */
    private int configuredPower = DEFAULT_POWER;
    private double configuredStrength = DEFAULT_STRENGTH;
    private double configuredMaxHealth = DEFAULT_MAX_HEALTH;

    public NoeaEncounterEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setBattlePower(DEFAULT_POWER);
        setAiTierById(2);
        setScaleVal(1.16f);
        setKiBlastDamage(175.0f);
        configureMobility(0.48, 8.0, 0.72, 2.6f);
        setAllowedCombos(42, DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR,
                DBSagasEntity.ComboType.KI_CHARGE_ATTACK, DBSagasEntity.ComboType.METEOR_COMBINATION,
                DBSagasEntity.ComboType.RAPID_KICKS);
        addTealSkill(DBSagasEntity.KiSkillType.KI_SMALL, 18, 1.4f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_LASER, 52, 1.8f);
        addTealSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 95, 2.6f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 76, 2.1f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_BARRIER, 140, 2.25f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 185, 3.4f);
        setEvade(true, 45);
        setWildSense(true, 65);
        setZanzoken(true, 42);
        // These flags start true while dormant; beginEncounter clears m_21557_ and m_20331_, and
        // m_7378_ sets them again from the saved state.
        this.m_21530_();
        this.m_6593_(Component.m_237115_("entity.noeabosses.noea").m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        this.m_20340_(true);
        this.m_21557_(true);
        this.m_20331_(true);
        this.bossEvent.m_8321_(false);
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The off-hand returns PASS, so one click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // All effects run only where f_46443_ is false and only for a ServerPlayer.
        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // With m_6144_ true the click configures instead of challenging, and it is refused
            // with a red message while active, while counting down or when m_6084_ is false.
            if (player.m_6144_()) {
                if (canConfigureEncounter()) {
                    NoeaBossConfigNetwork.open(serverPlayer, this);
                } else {
                    serverPlayer.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.configure_blocked")
                            .m_130940_(ChatFormatting.RED));
                }
            } else if (!encounterActive && prepareTicks <= 0) {
                // A fresh challenge stores the clicker and arms a 60-call countdown; clicks during
                // the countdown or the fight only get a message.
                challenger = serverPlayer.m_20148_();
                prepareTicks = PREPARE_TICKS;
                serverPlayer.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.prepare")
                        .m_130940_(ChatFormatting.DARK_AQUA));
                serverPlayer.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.fate")
                        .m_130940_(ChatFormatting.DARK_AQUA));
            } else if (!encounterActive) {
                serverPlayer.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.wait")
                        .m_130940_(ChatFormatting.GRAY));
            } else {
                serverPlayer.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.active")
                        .m_130940_(ChatFormatting.RED));
            }
        }
        // The result depends only on f_46443_, whichever branch ran.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    public boolean canConfigureEncounter() {
        return !encounterActive && prepareTicks <= 0 && this.m_6084_();
    }

    /**
     * Clamps each value, then pushes them into battle power, ki blast damage and the two attribute
     * bases; heal fills to the new maximum, otherwise current health is lowered only if it now
     * exceeds that maximum.
     */
    public void applyEncounterConfiguration(int power, double strength,
                                            double maxHealth, boolean heal) {
        configuredPower = Mth.m_14045_(power, MIN_POWER, MAX_POWER);
        configuredStrength = finiteClamp(strength, MIN_STRENGTH, MAX_STRENGTH,
                DEFAULT_STRENGTH);
        configuredMaxHealth = finiteClamp(maxHealth, MIN_MAX_HEALTH,
                MAX_MAX_HEALTH, DEFAULT_MAX_HEALTH);

        setBattlePower(configuredPower);
        // Ki damage scales with strength: 160 gives 160 × 1.09375 = 175, the constructor's value,
        // and the product is capped at MAX_STRENGTH.
        setKiBlastDamage((float) Math.min(MAX_STRENGTH,
                configuredStrength * KI_DAMAGE_PER_STRENGTH));
        setAttributeBase(Attributes.f_22281_, configuredStrength);
        setAttributeBase(Attributes.f_22276_, configuredMaxHealth);
        if (heal) {
            this.m_21153_(this.m_21233_());
        } else if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
    }

    public int getConfiguredPower() { return configuredPower; }
    public double getConfiguredStrength() { return configuredStrength; }
    public double getConfiguredMaxHealth() { return configuredMaxHealth; }

    /**
     * Does nothing when the entity has no instance of that attribute.
     */
    private void setAttributeBase(Attribute attribute,
                                  double value) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    /**
     * Non-finite input such as NaN or infinity gets the fallback instead of a clamp, while finite
     * values are clamped, so 3e8 strength becomes 2.5e8.
     */
    private static double finiteClamp(double value, double minimum, double maximum,
                                      double fallback) {
        return Double.isFinite(value) ? Mth.m_14008_(value, minimum, maximum) : fallback;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        // The pre-decrement starts the fight on the call that takes the count from 1 to 0, which
        // is 60 calls after the challenge.
        if (!encounterActive && prepareTicks > 0 && --prepareTicks == 0) beginEncounter();
        // The bar shows the ratio of m_21223_ to m_21233_, floored at 0; for example, 3000 of
        // 12000 gives 0.25.
        if (encounterActive) bossEvent.m_142711_(Math.max(0f, this.m_21223_() / this.m_21233_()));
    }

    private void beginEncounter() {
        encounterActive = true;
        this.m_21557_(false);
        this.m_20331_(false);
        bossEvent.m_8321_(true);
        // If the challenger is not found or m_6084_ is false, the fight still begins, but with no
        // target and no message.
        if (this.m_9236_() instanceof ServerLevel serverLevel && challenger != null) {
            Player player = serverLevel.m_46003_(challenger);
            if (player != null && player.m_6084_()) {
                this.m_6710_(player);
                player.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.begin")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While dormant, and for non-positive amounts, it returns false before super sees the hit.
        if (!encounterActive || amount <= 0.0f) return false;
        return super.m_6469_(source, Math.min(amount, MAX_DAMAGE_PER_HIT));
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // The same player is also forwarded to the boss bar, here and in m_6452_.
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The bar is hidden before super runs; the reward needs both rewardGranted unset and the
        // side check, and the message goes only when m_7639_ is a ServerPlayer.
        bossEvent.m_8321_(false);
        if (!this.m_9236_().f_46443_ && !rewardGranted) {
            rewardGranted = true;
            this.m_5552_(new ItemStack(NoeaItems.NOEA_RESOLVE.get()), 0.75f);
            if (source.m_7639_() instanceof ServerPlayer victor) {
                victor.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.defeated")
                        .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
            }
        }
        super.m_6667_(source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(ACTIVE_TAG, encounterActive);
        tag.m_128405_(COUNTDOWN_TAG, prepareTicks);
        // The challenger is written only when set, and m_7378_ checks for the key to restore null
        // otherwise.
        if (challenger != null) tag.m_128362_(CHALLENGER_TAG, challenger);
        tag.m_128379_(REWARD_TAG, rewardGranted);
        tag.m_128405_(POWER_TAG, configuredPower);
        tag.m_128347_(STRENGTH_TAG, configuredStrength);
        tag.m_128347_(HEALTH_TAG, configuredMaxHealth);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        encounterActive = tag.m_128471_(ACTIVE_TAG);
        // The saved countdown is kept within 0 to 60, so -5 reads as 0 and 900 as 60.
        prepareTicks = Math.max(0, Math.min(PREPARE_TICKS, tag.m_128451_(COUNTDOWN_TAG)));
        challenger = tag.m_128403_(CHALLENGER_TAG) ? tag.m_128342_(CHALLENGER_TAG) : null;
        rewardGranted = tag.m_128471_(REWARD_TAG);
        // Missing keys fall back to defaults and go through the same clamps; heal is false, so
        // current health is kept and only lowered to the maximum.
        applyEncounterConfiguration(
                tag.m_128441_(POWER_TAG) ? tag.m_128451_(POWER_TAG) : DEFAULT_POWER,
                tag.m_128441_(STRENGTH_TAG)
                        ? tag.m_128459_(STRENGTH_TAG) : DEFAULT_STRENGTH,
                tag.m_128441_(HEALTH_TAG)
                        ? tag.m_128459_(HEALTH_TAG) : DEFAULT_MAX_HEALTH,
                false);
        // The flags and the bar follow the restored state, so a dormant entity reloads dormant and
        // an active one keeps fighting.
        this.m_21557_(!encounterActive);
        this.m_20331_(!encounterActive);
        bossEvent.m_8321_(encounterActive);
    }

    /**
     * Both overrides return false unconditionally, and m_6785_ ignores its distance.
     */
    @Override protected boolean m_8028_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
}
