/*
 * Watches server players at the end of each tick to start and end flights to the Beerus planet. A
 * player in BeerusPlanetTravelService.DIMENSION whose player.m_20186_() reaches DEPARTURE_ALTITUDE
 * is sent back through returnFromFlightVisit. A player in DeepSpaceTravel.SPACE who passes
 * m_6084_(), fails m_5833_() and is near the Beerus body gets a flight request against a matching
 * planet entity.
 */
package com.dramenix.noeabosses;

import java.util.List;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class BeerusSpaceFlightEvents {
    /**
     * Half-size of the square around the body's x and z used as a cheap pre-check, and also the
     * amount the player's box is grown for the entity search.
     */
    private static final double APPROACH_SEARCH_RANGE = 160.0;
    private static final double DEPARTURE_ALTITUDE = 300.0;

    private BeerusSpaceFlightEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        if (dimension.equals(BeerusPlanetTravelService.DIMENSION)) {
            if (player.m_20186_() >= DEPARTURE_ALTITUDE) {
                BeerusPlanetTravelService.returnFromFlightVisit(player);
            }
            return;
        }
        if (!dimension.equals(DeepSpaceTravel.SPACE)
            || !player.m_6084_()
            || player.m_5833_()) {
            return;
        }

        CanonicalSolarSystem.Body beerus =
            CanonicalSolarSystem.body(CanonicalSolarSystem.BEERUS_ID);
        // Skips the entity search when no Beerus body is registered or the player is outside the
        // square on either axis.
        if (beerus == null
            || Math.abs(player.m_20185_() - beerus.x()) > APPROACH_SEARCH_RANGE
            || Math.abs(player.m_20189_() - beerus.z()) > APPROACH_SEARCH_RANGE) {
            return;
        }

        List<DeepSpacePlanetEntity> planets = player.m_284548_().m_6443_(
            DeepSpacePlanetEntity.class,
            player.m_20191_().m_82400_(APPROACH_SEARCH_RANGE),
            planet -> planet.getPlanetId() == beerus.id()
        );
        // Tries each matching planet until requestFlight accepts one; the rest are skipped.
        for (DeepSpacePlanetEntity planet : planets) {
            if (BeerusPlanetTravelService.requestFlight(player, planet)) {
                return;
            }
        }
    }
}
