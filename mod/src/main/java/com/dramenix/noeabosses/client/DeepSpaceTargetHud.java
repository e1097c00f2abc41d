/*
 * Draws the deep-space heads-up panels after the hotbar overlay each frame: a planet expedition
 * panel on a planet surface, and in open space a target panel for the planet or asteroid under the
 * crosshair plus a travel prompt for a body close enough to reach. render picks the case from the
 * current dimension, then calls the finder methods, which each scan nearby entities and score them
 * by look angle and distance. findTarget and findNearbyBody are public and read only the client's
 * player and level, so other client code can reuse the same choice of target the HUD shows. The
 * draw methods only lay out rectangles and text from the chosen entity's accessors.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.CelestialDestructionBalance;
import com.dramenix.noeabosses.DeepSpaceEncounterService;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetMissionPacket;
import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the client event bus only, so none of these methods run on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeepSpaceTargetHud {
    private DeepSpaceTargetHud() {
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // The post event fires once per overlay; filtering to the hotbar draws the panels exactly
        // once per frame, on top of the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Nothing is drawn without a player or level, or when the checked options flag is set.
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // On the planet surface only the mission panel is shown, and only while the client
        // deep-space environment is active; the space checks below are skipped.
        if (minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && DeepSpaceClientEnvironment.isActive()) {
            drawSurfacePanel(event.getGuiGraphics(), minecraft.f_91062_);
            return;
        }
        if (!minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return;
        }
        DeepSpacePlanetEntity target = findTarget(minecraft, event.getPartialTick());
        DeepSpacePlanetEntity nearby = findNearbyBody(minecraft, event.getPartialTick());
        // A planet target takes priority over an asteroid: the asteroid panel is drawn only when
        // no planet lies under the crosshair. The travel prompt is still drawn in both branches.
        if (target == null) {
            DeepSpaceAsteroidEntity asteroid = findAsteroidTarget(minecraft, event.getPartialTick());
            if (asteroid != null) {
                drawAsteroidPanel(event.getGuiGraphics(), minecraft.f_91062_, asteroid,
                        player.m_20299_(event.getPartialTick()).m_82554_(asteroid.m_20182_()));
            }
            if (nearby != null) {
                drawTravelPrompt(event.getGuiGraphics(), minecraft.f_91062_, nearby);
            }
            return;
        }
        // Players without the stats capability count as 0 power, so every body that needs power
        // shows as too strong.
        double playerPower = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getBattlePowerExact()).orElse(0.0);
        // Distance is measured to the body's surface, not its centre: eye-to-centre length minus
        // visual radius. Inside the radius this goes negative, which is why it is clamped to 0
        // when passed on.
        double distance = player.m_20299_(event.getPartialTick()).m_82554_(target.getVisualCenter())
                - target.getVisualRadius();
        boolean canBust = CelestialDestructionBalance.canDestroyWithEstimatedHeavyAttack(playerPower,
                target.getRequiredPower());
        drawPanel(event.getGuiGraphics(), minecraft.f_91062_, target, playerPower, Math.max(0.0, distance), canBust);
        if (nearby != null) {
            drawTravelPrompt(event.getGuiGraphics(), minecraft.f_91062_, nearby);
        }
    }

    /**
     * Picks the planet closest to the crosshair among live bodies inside the player's box grown by
     * 1100 blocks. A body qualifies when the angle between the look vector and the direction to
     * its centre is within its angular radius plus a 2.5 degree margin.
     */
    public static DeepSpacePlanetEntity findTarget(Minecraft minecraft, float partialTick) {
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 look = minecraft.f_91074_.m_20252_(partialTick).m_82541_();
        List<DeepSpacePlanetEntity> bodies = minecraft.f_91073_.m_6443_(DeepSpacePlanetEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(1_100.0), entity -> !entity.m_213877_());
        DeepSpacePlanetEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (DeepSpacePlanetEntity body : bodies) {
            Vec3 delta = body.getVisualCenter().m_82546_(eye);
            double distance = delta.m_82553_();
            // An eye that is practically at the centre has no usable direction, so that body wins
            // outright instead of dividing by a near-zero length.
            if (distance < 0.001) {
                return body;
            }
            double dot = look.m_82526_(delta.m_82490_(1.0 / distance));
            double angularRadius = Math.atan2(body.getVisualRadius(), distance);
            // Example: radius 100 at distance 1000 gives atan2 of about 5.71 degrees, plus 2.5 is
            // 8.21 degrees, so the dot product must be at least cos(8.21°) ≈ 0.9898.
            double requiredDot = Math.cos(angularRadius + Math.toRadians(2.5));
            if (dot < requiredDot) {
                continue;
            }
            // Alignment counts heavily against distance: a perfectly centred body at 1400 blocks
            // scores 3.0, while one at dot 0.99 and 0 blocks scores 3.96 and is chosen instead.
            double score = dot * 4.0 - distance / 1400.0;
            if (score > bestScore) {
                bestScore = score;
                best = body;
            }
        }
        return best;
    }

    /**
     * Same cone-and-score selection as findTarget, but for asteroids, with a smaller 180-block
     * search box, a wider 3.5 degree margin and a score of dot * 3 minus distance / 240.
     */
    private static DeepSpaceAsteroidEntity findAsteroidTarget(Minecraft minecraft, float partialTick) {
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 look = minecraft.f_91074_.m_20252_(partialTick).m_82541_();
        List<DeepSpaceAsteroidEntity> asteroids = minecraft.f_91073_.m_6443_(DeepSpaceAsteroidEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(180.0), entity -> !entity.m_213877_());
        DeepSpaceAsteroidEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (DeepSpaceAsteroidEntity asteroid : asteroids) {
            // The aim point is raised by half the entity's height so the cone is centred on the
            // asteroid's middle rather than its base.
            Vec3 center = asteroid.m_20182_().m_82520_(0.0, asteroid.m_20206_() * 0.5, 0.0);
            Vec3 delta = center.m_82546_(eye);
            double distance = delta.m_82553_();
            if (distance < 0.001) {
                return asteroid;
            }
            double dot = look.m_82526_(delta.m_82490_(1.0 / distance));
            double requiredDot = Math.cos(Math.atan2(asteroid.getVisualRadius(), distance) + Math.toRadians(3.5));
            if (dot < requiredDot) {
                continue;
            }
            double score = dot * 3.0 - distance / 240.0;
            if (score > bestScore) {
                bestScore = score;
                best = asteroid;
            }
        }
        return best;
    }

    /**
     * Returns the body whose surface is nearest the eye, provided it is within 56 blocks. Bodies
     * that are removed or detonating are skipped so no travel prompt is offered for them. It
     * returns null outside the space dimension, so it is safe to call from anywhere on the client.
     */
    public static DeepSpacePlanetEntity findNearbyBody(Minecraft minecraft, float partialTick) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return null;
        }
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        DeepSpacePlanetEntity best = null;
        double bestSurfaceDistance = Double.MAX_VALUE;
        List<DeepSpacePlanetEntity> bodies = minecraft.f_91073_.m_6443_(DeepSpacePlanetEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(130.0),
                candidate -> !candidate.m_213877_() && !candidate.isDetonating());
        for (DeepSpacePlanetEntity body : bodies) {
            double surfaceDistance = eye.m_82554_(body.getVisualCenter()) - body.getVisualRadius();
            // The strict less-than keeps the first of two bodies at an equal surface distance. A
            // negative value, with the eye inside the radius, beats any positive one.
            if (surfaceDistance <= DeepSpacePlanetEntity.TRAVEL_DISTANCE && surfaceDistance < bestSurfaceDistance) {
                best = body;
                bestSurfaceDistance = surfaceDistance;
            }
        }
        return best;
    }

    private static void drawTravelPrompt(GuiGraphics graphics, Font font, DeepSpacePlanetEntity body) {
        // The prompt is hidden entirely when the guide display setting is off.
        if (!V090ClientState.guideDisplayEnabled()) {
            return;
        }
        // Beerus's planet uses a translated message that depends on whether the player carries the
        // unlock tag. Other bodies choose, in order, a landing prompt, the star warning, or the
        // gas giant warning.
        String prompt = body.getPlanetId() == CanonicalSolarSystem.BEERUS_ID
                ? Component.m_237115_(Minecraft.m_91087_().f_91074_.m_19880_()
                .contains("noeabosses.beerus_planet_unlocked")
                ? "message.noeabosses.beerus_travel.approach"
                : "message.noeabosses.beerus_travel.locked").getString()
                : body.canLand()
                ? "Press J to Travel to " + body.getBodyLabel()
                : body.isStar() ? "Star: lethal plasma, no solid surface" : "Gas giant: no solid surface";
        // The box is the text width plus 9 pixels of padding on each side. It is centred
        // horizontally and placed 70 pixels above the bottom of the screen.
        int width = font.m_92895_(prompt) + 18;
        int x = (graphics.m_280182_() - width) / 2;
        int y = graphics.m_280206_() - 70;
        graphics.m_280509_(x, y, x + width, y + 21, 0xC00A0C1C);
        graphics.m_280509_(x, y, x + width, y + 1, 0xFFF6D76B);
        graphics.m_280056_(font, prompt, x + 9, y + 7, 0xFFFFE58A, true);
    }

    /**
     * Fixed 214 by 118 panel anchored 10 pixels from the right edge and 42 from the top. Its rows
     * are laid out 12 pixels apart, with the status line placed lower at y + 100.
     */
    private static void drawPanel(GuiGraphics graphics, Font font, DeepSpacePlanetEntity body,
                                  double playerPower, double distance, boolean canBust) {
        int width = 214;
        int height = 118;
        int x = graphics.m_280182_() - width - 10;
        int y = 42;
        graphics.m_280509_(x, y, x + width, y + height, 0xC00A0C1C);
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF8FCBFF);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFF4D67A8);
        graphics.m_280509_(x, y, x + 1, y + height, 0xFF8FCBFF);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, 0xFF4D67A8);
        graphics.m_280056_(font, "DEEP SPACE TARGET", x + 8, y + 7, 0xFFF6D76B, true);

        // A custom entity name replaces the generated "Tier N label" text.
        String targetName = body.m_8077_() ? body.m_7770_().getString()
                : "Tier " + body.getTier() + " " + body.getBodyLabel();
        graphics.m_280056_(font, targetName, x + 8, y + 20, 0xFFE9F4FF, false);
        graphics.m_280056_(font, "Integrity: " + DeepSpaceTravel.formatPower(body.getRequiredPower()),
                x + 8, y + 32, 0xFFFFB266, false);
        graphics.m_280056_(font, "Your BP: " + DeepSpaceTravel.formatPower(playerPower),
                x + 8, y + 44, 0xFFBBD7FF, false);
        graphics.m_280056_(font, "Distance: " + Math.round(distance) + " blocks",
                x + 8, y + 56, 0xFFB7C4D9, false);
        boolean beerus = body.getPlanetId() == CanonicalSolarSystem.BEERUS_ID;
        // Special worlds are checked first, in the order Beerus, Namek, star, gas giant. Only
        // ordinary planets fall through to the faction population label. Faction 2 is drawn in red
        // whichever label is shown.
        String population = beerus
                ? "Divine training world"
                : body.isNamek() ? "Protected Namekian story world"
                : body.isStar() ? "Stellar plasma - no life detected"
                : body.isGasGiant() ? "Uninhabited - no solid surface"
                : DeepSpaceEncounterService.populationLabel(body.getFaction());
        graphics.m_280056_(font, "Population: " + population,
                x + 8, y + 68, body.getFaction() == DeepSpaceEncounterService.FACTION_FRIEZA ? 0xFFFF7373 : 0xFFD5E9FF, false);

        String sovereignty;
        int sovereigntyColor;
        // Precedence matters: story worlds, stars and gas giants never show ownership. Claim
        // status 2 (owned) outranks 1 (rescued), and both outrank a faction-2 garrison. A blank
        // owner name falls back to "Unknown" or "a hero".
        if (beerus || body.isNamek()) {
            sovereignty = "Sovereignty: Protected story world";
            sovereigntyColor = 0xFF71F5A0;
        } else if (body.isStar()) {
            sovereignty = "Sovereignty: None";
            sovereigntyColor = 0xFFFFC66B;
        } else if (body.isGasGiant()) {
            sovereignty = "Sovereignty: Not applicable";
            sovereigntyColor = 0xFFB7C4D9;
        } else if (body.getClaimStatus() == DeepSpaceEncounterService.STATUS_CAPTURED) {
            sovereignty = "Owned by " + (body.getOwnerName().isBlank() ? "Unknown" : body.getOwnerName());
            sovereigntyColor = 0xFFFF6A8A;
        } else if (body.getClaimStatus() == DeepSpaceEncounterService.STATUS_RESCUED) {
            sovereignty = "Rescued by " + (body.getOwnerName().isBlank() ? "a hero" : body.getOwnerName());
            sovereigntyColor = 0xFF71F5A0;
        } else if (body.getFaction() == DeepSpaceEncounterService.FACTION_FRIEZA) {
            sovereignty = "Sovereignty: Frieza Force";
            sovereigntyColor = 0xFFFF8A66;
        } else {
            sovereignty = "Sovereignty: Unclaimed";
            sovereigntyColor = 0xFFB7C4D9;
        }
        graphics.m_280056_(font, sovereignty, x + 8, y + 80, sovereigntyColor, false);
        // Protection is checked before detonation and destructibility, so a protected world always
        // reads indestructible even when the power check would pass. The colour chain below must
        // keep the same order to match the text.
        String status = CanonicalSolarSystem.isProtectedWorld(body.getPlanetId()) ? "PROTECTED: INDESTRUCTIBLE"
                : body.isDetonating() ? "DETONATION IN PROGRESS"
                : canBust ? "HEAVY KI: DESTRUCTIBLE" : "HEAVY KI: TOO STRONG";
        int color = CanonicalSolarSystem.isProtectedWorld(body.getPlanetId()) ? 0xFF71F5A0
                : body.isDetonating() ? 0xFFFFE066 : canBust ? 0xFF65F58A : 0xFFFF6B6B;
        graphics.m_280056_(font, status, x + 8, y + 100, color, true);
    }

    /**
     * Shorter 76-pixel panel in the same right-hand spot as the planet panel, so the two never
     * appear together. It uses a single outline call instead of four edge fills.
     */
    private static void drawAsteroidPanel(GuiGraphics graphics, Font font,
                                          DeepSpaceAsteroidEntity asteroid, double distance) {
        int width = 214;
        int height = 76;
        int x = graphics.m_280182_() - width - 10;
        int y = 42;
        graphics.m_280509_(x, y, x + width, y + height, 0xC00A0C1C);
        graphics.m_280637_(x, y, width, height, 0xFFB7A58B);
        graphics.m_280056_(font, "DEEP SPACE OBJECT", x + 8, y + 7, 0xFFF6D76B, true);
        graphics.m_280056_(font, asteroid.m_8077_() ? asteroid.m_7770_().getString()
                        : "Breakable Asteroid", x + 8, y + 20, 0xFFE9F4FF, false);
        graphics.m_280056_(font, "Distance: " + Math.round(distance) + " blocks",
                x + 8, y + 33, 0xFFB7C4D9, false);
        graphics.m_280056_(font, "Any direct Ki hit will shatter it", x + 8, y + 47,
                0xFF71F5A0, false);
        graphics.m_280056_(font, "Fast-flight collision: BREAKABLE", x + 8, y + 61,
                0xFFFFB266, true);
    }

    /**
     * Shows the current mission pushed to the client. A mission flagged hidden suppresses the
     * whole panel. Before any mission arrives, only the header and a waiting line are shown.
     */
    private static void drawSurfacePanel(GuiGraphics graphics, Font font) {
        PlanetMissionPacket mission = PlanetMissionClient.current();
        if (mission != null && mission.hidden()) {
            return;
        }
        // Width is capped at 280 but shrinks to the screen width minus 20 on narrow windows. Text
        // is trimmed or wrapped to the width minus 16 so it stays inside the box.
        int width = Math.min(280, graphics.m_280182_() - 20);
        int height = 88;
        int x = graphics.m_280182_() - width - 10;
        int y = 42;
        graphics.m_280509_(x, y, x + width, y + height, 0xC00A0C1C);
        graphics.m_280637_(x, y, width, height, 0xFF8FCBFF);
        graphics.m_280056_(font, "PLANET EXPEDITION / T" + DeepSpaceClientEnvironment.getTier(),
                x + 8, y + 7, 0xFFF6D76B, true);
        if (mission == null) {
            graphics.m_280056_(font, "Receiving mission status...", x + 8, y + 27, 0xFFD5E9FF, false);
            return;
        }
        // Status 0 is an unclaimed world described by its faction; 1 reads as rescued; any other
        // value reads as claimed.
        String state = mission.status() == 0
                ? DeepSpaceEncounterService.populationLabel(mission.faction())
                : mission.status() == 1 ? "Rescued world" : "Claimed world";
        graphics.m_280056_(font, font.m_92834_(state, width - 16), x + 8, y + 23,
                0xFFD5E9FF, false);
        graphics.m_280554_(font, Component.m_237113_(mission.objective()), x + 8, y + 37,
                width - 16, 0xFFB7C4D9);
        // The label switches to "Leader" while the mission is active. A blank name shows as
        // "Unclaimed".
        String owner = (mission.active() ? "Leader: " : "Owner: ")
                + (mission.owner().isBlank() ? "Unclaimed" : mission.owner());
        graphics.m_280056_(font, font.m_92834_(owner, width - 16), x + 8, y + 61,
                0xFF70E9DD, false);
        graphics.m_280056_(font, "M: mission / rename / HUD", x + 8, y + 75,
                0xFF8A9CAD, false);
    }
}
