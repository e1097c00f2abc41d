// Stand-in for the host mod's stats events: each player gets the stats capability; a joining player's stats load and sync, and a player's stats go to each player who starts seeing them; a player's maximum health follows their stats, which a respawned body keeps; its cooldowns run down; each second ki, stamina and health regenerate and forms drain them, and charging ki releases more power, up to the release limit
package com.dragonminez.server.events.players;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class StatsEvents {
    /** The power a second of charging ki releases, in percent. */
    private static final int RELEASE_PER_SECOND = 5;

    /** Each player carries its stats as a capability, which its save keeps. */
    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) event.addCapability(new ResourceLocation("dragonminez", "stats"), new StatsProvider(player));
    }

    public static void applyHealthBonus(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> health.m_22100_(stats.getMaxHealth()));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            stats.getCooldowns().tick();
            if (player.f_19797_ % 20 == 0 && player.m_6084_() && !player.m_5833_() && stats.getStatus().isHasCreatedCharacter()) {
                regenerate(player, stats);
            }
        });
    }

    /** A joining player's stats load from what their saved data gave the capability (nothing for a new player), and go to their client. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.load(stats.save()));
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    /** A player who starts seeing another is sent that player's stats, for its client's copy of them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer watcher) {
            NetworkHandler.sendToPlayer(new StatsSyncS2C(target), watcher);
        }
    }

    /** The body a player respawns in keeps their stats, before anything else reads them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClone(PlayerEvent.Clone event) {
        StatsProvider.get(StatsCapability.INSTANCE, event.getOriginal()).ifPresent(old ->
                StatsProvider.get(StatsCapability.INSTANCE, event.getEntity()).ifPresent(stats -> stats.copyFrom(old)));
    }

    private static void regenerate(ServerPlayer player, StatsData stats) {
        Resources resources = stats.getResources();
        double energy = resources.getCurrentEnergy() + stats.getEnergyRegenPerSecond(stats.getStatus().isChargingKi())
                - stats.getEffectiveEnergyDrain();
        resources.setCurrentEnergy((float) Math.max(0.0D, Math.min(stats.getMaxEnergy(), energy)));
        if (stats.getStatus().isChargingKi()) resources.setPowerRelease(Math.min(resources.getReleaseLimit(), resources.getPowerRelease() + RELEASE_PER_SECOND));
        double stamina = resources.getCurrentStamina() + stats.getStaminaRegenPerSecond() - stats.getEffectiveStaminaDrain();
        resources.setCurrentStamina((float) Math.max(0.0D, Math.min(stats.getMaxStamina(), stamina)));
        double health = player.m_21223_() + stats.getHealthRegenPerSecond() - stats.getEffectiveHealthDrain();
        // A form's health drain never kills on its own.
        player.m_21153_((float) Math.max(Math.min(1.0D, player.m_21223_()), Math.min(player.m_21233_(), health)));
    }
}
