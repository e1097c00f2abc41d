/*
 * Gives a player a time-limited permit to change gender during a Creator session, and applies a
 * submitted gender only while that permit still matches the player and race. begin records the
 * live player object, the current race and an expiry tick. applyGender checks these and the
 * character's state. finish, logout, dimension change, death and server stop all drop the permit.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side gender edit permit for a Creator session. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class AppearanceEditSession {
    private record Permit(ServerPlayer player, String race, long expires) {}
    private static final Map<UUID, Permit> PERMITS = new HashMap<>();
    /**
     * 30 minutes at 20 ticks per second: 30 * 20 * 60 = 36000 ticks.
     */
    private static final long EDIT_TICKS = 30 * 20L * 60L;

    public static void begin(ServerPlayer player) {
        StatsData stats = BodySwapService.stats(player);
        // No permit is granted for characters that are not yet created, are fused, or are in
        // fusion recovery; each begin replaces any earlier permit.
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()
                || stats.getStatus().isFused() || V090Data.get(player).fusionRecovery) return;
        PERMITS.put(player.m_20148_(), new Permit(player,
                stats.getCharacter().getRaceName(),
                player.f_8924_.m_129783_().m_46467_() + EDIT_TICKS));
    }

    /** Applies only the just-submitted male/female race parameter to the live stats. */
    public static void applyGender(ServerPlayer player, StatsData stats, String race, String gender) {
        Permit permit = PERMITS.get(player.m_20148_());
        if (permit == null || stats == null) return;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // The identity check on the player object rejects a permit created for an earlier
        // ServerPlayer instance with the same UUID. Expiry, a race change or any of the other
        // failed state checks ends the session entirely.
        if (permit.player() != player || player.f_8924_.m_129783_().m_46467_() > permit.expires()
                || !player.m_6084_() || !stats.getStatus().isHasCreatedCharacter()
                || stats.getStatus().isFused() || V090Data.get(player).fusionRecovery
                || !permit.race().equals(character.getRaceName())) { finish(player); return; }
        // A wrong race argument or an unknown gender string is only ignored, so the permit stays
        // active for a correct retry.
        if (!permit.race().equals(race) || (!"male".equals(gender) && !"female".equals(gender))
                || !character.canHaveGender()) return;
        character.setGender(gender);
    }

    public static void finish(ServerPlayer player) { PERMITS.remove(player.m_20148_()); }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { PERMITS.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { PERMITS.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        PERMITS.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { PERMITS.clear(); }

    private AppearanceEditSession() {}
}
