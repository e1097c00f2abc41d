/*
 * Gives Sphinxian players a cooldown-based bonus on melee hits, with one SphinxianPoise per player
 * kept in a shared weak map. The tick handler drops state for players who stop qualifying and
 * announces readiness once per recovery. The hurt handler scales a qualifying hit while the poise
 * is ready without spending it; the later damage handler resets the poise of any damaged
 * Sphinxian, then spends the attacker's poise, restores stamina, syncs it and shows feedback.
 * Logout and clone remove the entry so the next access starts a fresh recovery.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sphinxian Pounce Poise: once ready, a melee hit deals 1.2x damage and restores
 * stamina; taking damage resets the poise.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SphinxianPassiveService {
    private static final Map<ServerPlayer, SphinxianPoise> POISE = new WeakHashMap<>();

    private SphinxianPassiveService() {}

    /**
     * Returns the stats only when both player-state checks pass, a character has been created and
     * its race equals sphinxian ignoring case; null means the player gets no poise behavior.
     */
    private static StatsData eligible(ServerPlayer player) {
        StatsData stats = BodySwapService.stats(player);
        return player.m_6084_() && !player.m_5833_()
                && stats != null && stats.getStatus().isHasCreatedCharacter()
                && "sphinxian".equalsIgnoreCase(stats.getCharacter().getRace()) ? stats : null;
    }

    /**
     * This tick count is the clock for every SphinxianPoise call, so readiness is measured in
     * these ticks, 120 per recovery.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static SphinxianPoise state(ServerPlayer player) {
        // A newly tracked player starts recovering: created at tick 1000, the poise is ready at
        // 1120.
        return POISE.computeIfAbsent(player, ignored -> new SphinxianPoise(now(player)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (eligible(player) == null) {
            // Dropping the state means a player who becomes eligible again waits a full recovery
            // before the next bonus.
            POISE.remove(player);
            return;
        }
        if (state(player).announce(now(player))) {
            player.m_5661_(Component.m_237115_("noeabosses.sphinxian.poise.ready")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void melee(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())
                || !event.getSource().m_276093_(DamageTypes.f_268464_)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player || eligible(player) == null
                || !V090CombatRules.legalHostile(player, event.getEntity())
                || !state(player).ready(now(player))) return;

        // Multiplies in double and caps at Float.MAX_VALUE so a huge amount cannot become
        // infinity; 10 becomes 12. Only ready is checked here, so the poise is spent later in
        // damage, after the hit is applied.
        event.setAmount((float) Math.min(Float.MAX_VALUE,
                (double) event.getAmount() * SphinxianPoise.DAMAGE_MULTIPLIER));
        CompoundTag targetData = event.getEntity().getPersistentData();
        // Player targets may carry a dmz_raw_damage value; it is scaled by the same 1.2 when
        // finite and positive, so 50 becomes 60.
        if (event.getEntity() instanceof ServerPlayer && targetData.m_128441_("dmz_raw_damage")) {
            double raw = targetData.m_128459_("dmz_raw_damage");
            if (Double.isFinite(raw) && raw > 0.0D) {
                targetData.m_128347_("dmz_raw_damage", Math.min(Float.MAX_VALUE,
                        raw * (double) SphinxianPoise.DAMAGE_MULTIPLIER));
            }
        }
    }

    /** Resets a damaged Sphinxian's poise; a readied melee hit consumes it and restores stamina. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())) return;
        if (event.getEntity() instanceof ServerPlayer victim && eligible(victim) != null) {
            // Any positive hit resets the victim's poise, even one from another Sphinxian, before
            // the attacker's side is handled.
            state(victim).reset(now(victim));
        }
        if (!event.getSource().m_276093_(DamageTypes.f_268464_)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player) return;
        StatsData stats = eligible(player);
        if (stats == null || !V090CombatRules.legalHostile(player, event.getEntity())
                || !state(player).consume(now(player))) return;

        // Adds 5% of maximum stamina, clamped to the maximum with negative current treated as
        // zero: 80 of 200 becomes 90, 195 becomes 200.
        stats.getResources().setCurrentStamina(SphinxianPoise.restoredStamina(
                stats.getResources().getCurrentStamina(), stats.getMaxStamina()));
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        LivingEntity target = event.getEntity();
        player.m_284548_().m_8767_(ParticleTypes.f_123808_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.60D,
                target.m_20189_(), 12, target.m_20205_() * 0.30D, 0.20D,
                target.m_20205_() * 0.30D, 0.12D);
        player.m_5661_(Component.m_237115_("noeabosses.sphinxian.poise.pounce")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        POISE.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only the original entity is removed; the clone gets a new poise on first access.
        POISE.remove(event.getOriginal());
    }
}
