/*
 * Scales play for Realistic Progression on the server and mirrors its settings on the client.
 * Forge events drive it: enemies get a health multiplier when they join a level and again every 20
 * ticks through refresh, enemy hits on players are multiplied, and TP gains are scaled with a
 * stored fractional carry. Server state comes from RealisticModeSavedData and V1Config. sync sends
 * that state to players, and the accept overloads store it in the volatile client fields that
 * formsActive and prices read client-side. refresh also drives RealisticMovieQuests.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-authoritative realistic-progression policy.
 *
 * <p>TP accumulation is scaled but never lost by floor rounding.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class RealisticProgression {
    /**
     * Fixed id of the single health modifier this class adds, so later passes can find, compare
     * and remove it.
     */
    private static final UUID HEALTH = UUID.fromString("fe6e2255-160b-4c80-a4e5-0e9f819b570e");
    /**
     * Client copies of the server settings, written by accept from the network and read by
     * formsActive and prices on the client side.
     */
    private static volatile boolean clientEnabled;
    private static volatile boolean clientForms;
    private static volatile boolean clientStory;
    private static volatile double clientPrice = 1.0;

    public static boolean enabled(MinecraftServer server) {
        return server != null && server.m_129783_() != null
                && RealisticModeSavedData.get(server.m_129783_()).progression();
    }

    /**
     * Saves the flag, then refreshes quests and enemy health before sending every online player
     * the new settings.
     */
    public static void set(MinecraftServer server, boolean value) {
        RealisticModeSavedData.get(server.m_129783_()).setProgression(value);
        NoeaGameRules.syncIndicator(server); refresh(server);
        for (var player : server.m_6846_().m_11314_()) sync(player);
    }

    public static void accept(boolean value, double price) {
        // Resets forms and story before the longer overloads set them, so a two-value call leaves
        // both off; the price is clamped to 1..100, e.g. 250 becomes 100, and 0.5 or NaN becomes
        // 1.
        clientStory = false; clientForms = false; clientEnabled = value; clientPrice = Double.isFinite(price) ? Math.max(1.0, Math.min(100.0, price)) : 1.0;
    }

    public static void accept(boolean value, double price, boolean forms) {
        accept(value, price); clientForms = forms;
    }

    public static void accept(boolean value, double price, boolean forms, boolean story) {
        // Calls down the chain first, because the base overload clears clientForms and
        // clientStory.
        accept(value, price, forms); clientStory = story;
    }

    public static boolean formsActive(StatsData stats) {
        var player = stats.getPlayer(); if (player == null) return false;
        // Client-side logic uses the synced flag; the server asks RealisticModeService.
        return player.m_9236_().m_5776_() ? clientForms : RealisticModeService.isEnabled(player.m_20194_());
    }

    public static Integer[] prices(String race, String skill, Integer[] original) {
        if (original == null) return null;
        // One price path serves both sides: the server reads the live world flag and config, the
        // client its synced copies.
        boolean server = EffectiveSide.get().isServer(); boolean active = server ? enabled(ServerLifecycleHooks.getCurrentServer()) : clientEnabled;
        // When inactive, the authored array itself is returned.
        if (!active) return original;
        double multiplier = server ? formPrice() : clientPrice;
        return RealisticFormEconomy.prices(race, skill, original, true,
                server ? (boolean) V1Config.value(V1Config.REALISM_STORY) : clientStory, multiplier);
    }

    static int scaledPrice(int price, double multiplier) {
        // Rounds up and caps at Integer.MAX_VALUE, while non-positive prices pass unchanged;
        // example: 10 at 1.05 gives 10.5, returned as 11.
        return price <= 0 ? price : (int) Math.min((double) Integer.MAX_VALUE, Math.ceil(price * multiplier));
    }

    public static void sync(ServerPlayer player) {
        DeepSpaceNetwork.realism(player, new RealisticProfilePacket(enabled(player.f_8924_), formPrice(),
                RealisticModeService.isEnabled(player.f_8924_), (boolean) V1Config.value(V1Config.REALISM_STORY)));
    }

    /**
     * At LOWEST priority the settings go out after other login handlers; forms are synced only
     * while the mode is on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
            if (RealisticModeService.isEnabled(player.f_8924_)) RealisticModeService.syncForms(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Server side only; a disabled world passes factor 1.0, which removes any modifier left
        // from an earlier enabled state.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living && living instanceof Enemy)
            applyHealth(living, enabled(event.getLevel().m_7654_()) ? enemyFactor(living, true) : 1.0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once every 20 server ticks, in the end phase.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        refresh(event.getServer());
    }

    private static void refresh(MinecraftServer server) {
        RealisticMovieQuests.refresh(server);
        boolean active = enabled(server);
        // Rescans every loaded enemy so config or mode changes reach entities that already exist;
        // applyHealth makes unchanged cases a no-op.
        for (var level : server.m_129785_()) for (var entity : level.m_8583_())
            if (entity instanceof LivingEntity living && entity instanceof Enemy) applyHealth(living, active ? enemyFactor(living, true) : 1.0);
    }

    static void applyHealth(LivingEntity entity, double factor) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_); if (health == null) return;
        var old = health.m_22111_(HEALTH);
        // Skips work when the wanted modifier is already present within 1.0E-5, or when none
        // exists and none is wanted, so the periodic pass leaves health alone.
        if ((old == null && factor == 1.0) || (old != null && Math.abs(old.m_22218_() - (factor - 1.0)) < 1.0E-5)) return;
        // Health is kept as a fraction of max, and the floor of 1 on the divisor avoids dividing
        // by a zero max; example: 10 of 20 with factor 2 adds +1.0 MULTIPLY_TOTAL, giving max 40
        // and health 20.
        float fraction = entity.m_21223_() / Math.max(1.0F, entity.m_21233_());
        health.m_22120_(HEALTH);
        if (factor != 1.0) health.m_22125_(new AttributeModifier(HEALTH, "Noea realism health", factor - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Clamped to 0..new max so rounding never leaves health above max.
        entity.m_21153_(Math.max(0F, Math.min(entity.m_21233_(), fraction * entity.m_21233_())));
    }

    /** Max health with the realism health modifier divided out. */
    public static double unscaledHealth(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        var modifier = health == null ? null : health.m_22111_(HEALTH);
        // Divides by 1 plus the modifier amount, reversing the MULTIPLY_TOTAL step: max 40 with
        // +1.0 gives 20.
        return entity.m_21233_() / (modifier == null ? 1.0 : 1.0 + modifier.m_22218_());
    }

    /**
     * HIGHEST priority, so later listeners see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingHurtEvent event) {
        // Scales only hits from a living Enemy that is not a shadow dummy, landing on a player in
        // an enabled world.
        if (!(event.getSource().m_7639_() instanceof LivingEntity enemy) || !(enemy instanceof Enemy)
                || enemy instanceof ShadowDummyEntity || !(event.getEntity() instanceof ServerPlayer player)
                || !enabled(player.f_8924_)) return;
        double factor = enemyFactor(enemy, false);
        // In Realistic Story, ki projectiles are scaled by the enemy's ki factor instead of its melee factor.
        if ((boolean) V1Config.value(V1Config.REALISM_STORY)
                && event.getSource().m_7640_() instanceof AbstractKiProjectile)
            factor = RealisticEncounterBalance.factor(enemy, RealisticEncounterBalance.Stat.KI);
        // Capped at Float.MAX_VALUE so a large factor cannot produce infinity.
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * factor));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tp(DMZEvent.TPGainEvent event) {
        // At LOWEST priority the gain seen here already includes other listeners' changes;
        // non-positive gains pass through untouched.
        if (event.getTpGain() <= 0 || !(event.getPlayer() instanceof ServerPlayer player)
                || !enabled(player.f_8924_)) return;
        if (!PlayerHistoryPersistence.tpCarryWritable(player.getPersistentData())) return;
        // Fractional TP carried over from earlier gains; 0 when nothing has been stored yet.
        double remainder = player.getPersistentData().m_128459_("NoeaRealismTpRemainder");
        var stats = BodySwapService.stats(player);
        double exact = event.getTpGain() * tpMultiplier()
                * raceTpMultiplier(stats == null ? "" : stats.getCharacter().getRaceName(),
                        (boolean) V1Config.value(V1Config.REALISM_STORY)) + remainder;
        // A non-finite result leaves both the event and the carry unchanged.
        if (!Double.isFinite(exact)) return;
        // Floors the exact value and stores the rest, so fractions add up over gains; example:
        // gain 10, multiplier 0.25, carry 0.6 gives 3.1, so 3 TP with 0.1 carried.
        int gain = (int) Math.min(Integer.MAX_VALUE, Math.floor(exact));
        player.getPersistentData().m_128347_("NoeaRealismTpRemainder", exact - gain);
        event.setTpGain(gain);
    }

    /** Frost demons get a 1.5x TP multiplier in Realistic Story only. */
    static double raceTpMultiplier(String race, boolean story) {
        return story && "frostdemon".equals(race) ? 1.5d : 1.0d;
    }

    /**
     * Story mode and standard mode each read their own form-cost key, as tpMultiplier does for TP.
     */
    public static double formPrice() {
        return (boolean) V1Config.value(V1Config.REALISM_STORY)
                ? (double) V1Config.value(V1Config.REALISM_STORY_COST)
                : (double) V1Config.value(V1Config.REALISM_FORM_COST);
    }

    public static double tpMultiplier() {
        return (boolean) V1Config.value(V1Config.REALISM_STORY)
                ? (double) V1Config.value(V1Config.REALISM_STORY_TP)
                : (double) V1Config.value(V1Config.REALISM_TP);
    }

    private static double enemyFactor(LivingEntity enemy, boolean health) {
        // Shadow dummies are never scaled; outside story the flat config factor applies, in story
        // the per-enemy balance for HEALTH or MELEE.
        if (enemy instanceof ShadowDummyEntity) return 1.0;
        if (!(boolean) V1Config.value(V1Config.REALISM_STORY))
            return (double) V1Config.value(health ? V1Config.REALISM_ENEMY_HP : V1Config.REALISM_ENEMY_DAMAGE);
        return RealisticEncounterBalance.factor(enemy,
                health ? RealisticEncounterBalance.Stat.HEALTH : RealisticEncounterBalance.Stat.MELEE);
    }

    private RealisticProgression() {}
}
