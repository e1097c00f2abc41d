/*
 * Draws a deep-space HUD each frame, picking one panel from the current dimension and what the
 * viewer's gaze falls on. render is the single entry point: on a planet surface with
 * DeepSpaceClientEnvironment active it shows the mission panel, and in SPACE it runs the finders.
 * findTarget and findAsteroidTarget select a body inside a cone around the look vector, and
 * findNearbyBody selects the closest surface within reach. The chosen entities are then passed to
 * the draw helpers, which lay out fixed-size boxes anchored to the screen's right edge or bottom
 * centre. Planet targets take priority over asteroids, and the travel prompt is added
 * independently of either.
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
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeepSpaceTargetHud {
    private DeepSpaceTargetHud() {}

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Everything below runs only for the hotbar overlay's post event, so the panels are drawn
        // once per frame, on top of the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns early when either of these fields is null or the flag on f_91066_ is set; the
        // finders rely on both fields being non-null.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) return;
        if (minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE) && DeepSpaceClientEnvironment.isActive()) {
            drawSurfacePanel(event.getGuiGraphics(), minecraft.f_91062_);
            return;
        }
        if (!minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) return;

        DeepSpacePlanetEntity target = findTarget(minecraft, event.getPartialTick());
        // The nearby body is looked up before branching, so the travel prompt appears whether the
        // panel shown is for a planet, an asteroid or nothing.
        DeepSpacePlanetEntity nearby = findNearbyBody(minecraft, event.getPartialTick());
        if (target == null) {
            DeepSpaceAsteroidEntity asteroid = findAsteroidTarget(minecraft, event.getPartialTick());
            if (asteroid != null) {
                double distance = minecraft.f_91074_.m_20299_(event.getPartialTick()).m_82554_(asteroid.m_20182_());
                drawAsteroidPanel(event.getGuiGraphics(), minecraft.f_91062_, asteroid, distance);
            }
            if (nearby != null) drawTravelPrompt(event.getGuiGraphics(), minecraft.f_91062_, nearby);
            return;
        }

        // Power falls back to 0.0 when the stats capability is absent, which makes canBust depend
        // on what canDestroyWithEstimatedHeavyAttack returns for zero power.
        double playerPower = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).map(StatsData::getBattlePowerExact).orElse(0.0);
        double distance = minecraft.f_91074_.m_20299_(event.getPartialTick()).m_82554_(target.getVisualCenter()) - target.getVisualRadius();
        boolean canBust = CelestialDestructionBalance.canDestroyWithEstimatedHeavyAttack(playerPower, target.getRequiredPower());
        drawPanel(event.getGuiGraphics(), minecraft.f_91062_, target, playerPower, Math.max(0.0, distance), canBust);
        if (nearby != null) drawTravelPrompt(event.getGuiGraphics(), minecraft.f_91062_, nearby);
    }

    /**
     * Queries bodies in a box inflated by 1100 blocks and keeps those whose centre lies inside a
     * cone widened by the body's angular radius plus 2.5 degrees. Among them it returns the
     * highest score, or null when none qualify.
     */
    public static DeepSpacePlanetEntity findTarget(Minecraft minecraft, float partialTick) {
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 look = minecraft.f_91074_.m_20252_(partialTick).m_82541_();
        List<DeepSpacePlanetEntity> bodies = minecraft.f_91073_.m_6443_(DeepSpacePlanetEntity.class, minecraft.f_91074_.m_20191_().m_82400_(1100.0), entity -> !entity.m_213877_());
        DeepSpacePlanetEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (DeepSpacePlanetEntity body : bodies) {
            Vec3 delta = body.getVisualCenter().m_82546_(eye);
            double distance = delta.m_82553_();
            // A centre closer than 0.001 is returned at once, since normalising a near-zero delta
            // on the next line would divide by almost nothing.
            if (distance < 0.001) return body;
            double dot = look.m_82526_(delta.m_82490_(1.0 / distance));
            double angularRadius = Math.atan2(body.getVisualRadius(), distance);
            // Example: radius 100 at distance 1000 gives atan2 ≈ 5.71°, plus 2.5° ≈ 8.21°, so
            // requiredDot ≈ 0.9898. Larger or closer bodies get a wider cone.
            double requiredDot = Math.cos(angularRadius + Math.toRadians(2.5));
            if (dot < requiredDot) continue;
            // Alignment outweighs distance. A body 1000 away at dot 0.99 scores 3.96 − 0.714 ≈
            // 3.25, while one 200 away at dot 0.98 scores 3.92 − 0.143 ≈ 3.78 and wins.
            double score = dot * 4.0 - distance / 1400.0;
            if (score > bestScore) {
                bestScore = score;
                best = body;
            }
        }
        return best;
    }

    /**
     * Works like findTarget but over a 180-block box, with a 3.5-degree margin and a score that
     * penalises distance more steeply.
     */
    private static DeepSpaceAsteroidEntity findAsteroidTarget(Minecraft minecraft, float partialTick) {
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 look = minecraft.f_91074_.m_20252_(partialTick).m_82541_();
        List<DeepSpaceAsteroidEntity> asteroids = minecraft.f_91073_.m_6443_(DeepSpaceAsteroidEntity.class, minecraft.f_91074_.m_20191_().m_82400_(180.0), entity -> !entity.m_213877_());
        DeepSpaceAsteroidEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (DeepSpaceAsteroidEntity asteroid : asteroids) {
            // The aim point is the entity position raised by half of m_20206_, not its base
            // position.
            Vec3 center = asteroid.m_20182_().m_82520_(0.0, asteroid.m_20206_() * 0.5, 0.0);
            Vec3 delta = center.m_82546_(eye);
            double distance = delta.m_82553_();
            if (distance < 0.001) return asteroid;
            double dot = look.m_82526_(delta.m_82490_(1.0 / distance));
            // Example: radius 2 at distance 60 gives atan2 ≈ 1.91°, plus 3.5° ≈ 5.41°, so
            // requiredDot ≈ 0.9955.
            double requiredDot = Math.cos(Math.atan2(asteroid.getVisualRadius(), distance) + Math.toRadians(3.5));
            if (dot < requiredDot) continue;
            // Each 240 blocks of distance costs one point. An asteroid 120 away at dot 0.999
            // scores about 2.997 − 0.5 = 2.497.
            double score = dot * 3.0 - distance / 240.0;
            if (score > bestScore) {
                bestScore = score;
                best = asteroid;
            }
        }
        return best;
    }

    /**
     * Repeats render's null and dimension checks because it is public and can be called from
     * elsewhere. Detonating bodies are excluded here, unlike in findTarget.
     */
    public static DeepSpacePlanetEntity findNearbyBody(Minecraft minecraft, float partialTick) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) return null;
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        DeepSpacePlanetEntity best = null;
        double bestSurfaceDistance = Double.MAX_VALUE;
        List<DeepSpacePlanetEntity> bodies = minecraft.f_91073_.m_6443_(DeepSpacePlanetEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(130.0), candidate -> !candidate.m_213877_()
                        && !candidate.isDetonating());
        for (DeepSpacePlanetEntity body : bodies) {
            // Example: a centre 100 blocks away with radius 60 gives 40, which is within the
            // 56-block limit. The 130-block query box bounds the centres that can be found at all,
            // so a body is found only if its centre lies inside that box.
            double surfaceDistance = eye.m_82554_(body.getVisualCenter()) - body.getVisualRadius();
            if (surfaceDistance > 56.0) continue;
            // Values may be negative inside a body; the smallest, including negative ones, wins.
            if (surfaceDistance < bestSurfaceDistance) {
                bestSurfaceDistance = surfaceDistance;
                best = body;
            }
        }
        return best;
    }

    /**
     * Landable bodies get the travel text; otherwise stars are tested before the gas-giant
     * fallback, so a non-landable non-star always reads as a gas giant.
     */
    private static void drawTravelPrompt(GuiGraphics graphics, Font font, DeepSpacePlanetEntity body) {
        String prompt = body.canLand() ? "Press J to Travel to " + body.getBodyLabel()
                : body.isStar() ? "Star: lethal plasma, no solid surface"
                        : "Gas giant: no solid surface";
        // Adds 9 pixels of padding per side. The box is then centred horizontally, 70 pixels above
        // the bottom. Example: text 150 wide gives width 168, and on a 480-wide screen x = 156.
        int width = font.m_92895_(prompt) + 18;
        int x = (graphics.m_280182_() - width) / 2;
        int y = graphics.m_280206_() - 70;
        graphics.m_280509_(x, y, x + width, y + 21, 0xC00A0C1C);
        graphics.m_280509_(x, y, x + width, y + 1, 0xFFF6D76B);
        graphics.m_280056_(font, prompt, x + 9, y + 7, 0xFFFFE58A, true);
    }

    /**
     * Fixed 214x118 box, 10 pixels from the right edge and 42 from the top, with text rows every
     * 12 pixels from y + 20.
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
        // A custom name replaces the tier-and-label fallback.
        String targetName = body.m_8077_()
            ? body.m_7770_().getString()
            : "Tier " + body.getTier() + " " + body.getBodyLabel();
        graphics.m_280056_(font, targetName, x + 8, y + 20, 0xFFE9F4FF, false);
        graphics.m_280056_(font, "Integrity: " + DeepSpaceTravel.formatPower(body.getRequiredPower()), x + 8, y + 32, 0xFFFFB266, false);
        graphics.m_280056_(font, "Your BP: " + DeepSpaceTravel.formatPower(playerPower), x + 8, y + 44, 0xFFBBD7FF, false);
        graphics.m_280056_(font, "Distance: " + Math.round(distance) + " blocks", x + 8, y + 56, 0xFFB7C4D9, false);

        String population = body.isNamek() ? "Protected Namekian story world"
                : body.isStar() ? "Stellar plasma - no life detected"
                : body.isGasGiant() ? "Uninhabited - no solid surface"
                : DeepSpaceEncounterService.populationLabel(body.getFaction());
        graphics.m_280056_(font, "Population: " + population, x + 8, y + 68,
                body.getFaction() == 2 ? 0xFFFF7373 : 0xFFD5E9FF, false);

        String sovereignty;
        int categoryColor;
        // The branch order matters: Namek, star and gas giant win over any claim status. Claim
        // status 2 is tested before 1, and faction 2 applies only to unclaimed worlds.
        if (body.isNamek()) {
            sovereignty = "Sovereignty: Protected story world";
            categoryColor = 0xFF71F5A0;
        } else if (body.isStar()) {
            sovereignty = "Sovereignty: None";
            categoryColor = 0xFFFFC66B;
        } else if (body.isGasGiant()) {
            sovereignty = "Sovereignty: Not applicable";
            categoryColor = 0xFFB7C4D9;
        } else if (body.getClaimStatus() == 2) {
            sovereignty = "Owned by " + (body.getOwnerName().isBlank() ? "Unknown" : body.getOwnerName());
            categoryColor = 0xFFFF6A8A;
        } else if (body.getClaimStatus() == 1) {
            sovereignty = "Rescued by " + (body.getOwnerName().isBlank() ? "a hero" : body.getOwnerName());
            categoryColor = 0xFF71F5A0;
        } else if (body.getFaction() == 2) {
            sovereignty = "Sovereignty: Frieza Force";
            categoryColor = 0xFFFF8A66;
        } else {
            sovereignty = "Sovereignty: Unclaimed";
            categoryColor = 0xFFB7C4D9;
        }
        graphics.m_280056_(font, sovereignty, x + 8, y + 80, categoryColor, false);

        String status = CanonicalSolarSystem.isProtectedWorld(body.getPlanetId())
                ? "PROTECTED: INDESTRUCTIBLE" : body.isDetonating() ? "DETONATION IN PROGRESS" : canBust
                ? "HEAVY KI: DESTRUCTIBLE" : "HEAVY KI: TOO STRONG";
        int color = CanonicalSolarSystem.isProtectedWorld(body.getPlanetId())
                ? 0xFF71F5A0 : body.isDetonating() ? 0xFFFFE066 : canBust ? 0xFF65F58A : 0xFFFF6B6B;
        graphics.m_280056_(font, status, x + 8, y + 100, color, true);
    }

    /**
     * Shorter 76-pixel box in the same right-edge slot as drawPanel, since render shows at most
     * one of them.
     */
    private static void drawAsteroidPanel(GuiGraphics graphics, Font font, DeepSpaceAsteroidEntity asteroid,
            double distance) {
        int width = 214;
        int height = 76;
        int x = graphics.m_280182_() - width - 10;
        int y = 42;
        graphics.m_280509_(x, y, x + width, y + height, 0xC00A0C1C);
        graphics.m_280637_(x, y, width, height, 0xFFB7A58B);
        graphics.m_280056_(font, "DEEP SPACE OBJECT", x + 8, y + 7, 0xFFF6D76B, true);
        graphics.m_280056_(font, asteroid.m_8077_() ? asteroid.m_7770_().getString() : "Breakable Asteroid",
                x + 8, y + 20, 0xFFE9F4FF, false);
        graphics.m_280056_(font, "Distance: " + Math.round(distance) + " blocks", x + 8, y + 33, 0xFFB7C4D9, false);
        graphics.m_280056_(font, "Any direct Ki hit will shatter it", x + 8, y + 47, 0xFF71F5A0, false);
        graphics.m_280056_(font, "Fast-flight collision: BREAKABLE", x + 8, y + 61, 0xFFFFB266, true);
    }

    private static void drawSurfacePanel(GuiGraphics graphics, Font font) {
        // A mission flagged hidden suppresses the whole panel. A null mission still draws the
        // header with a waiting line.
        PlanetMissionPacket mission = PlanetMissionClient.current();
        if (mission != null && mission.hidden()) return;
        // Width is capped at 280 but shrinks on screens narrower than 300, keeping 10 pixels on
        // each side.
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
        // Status 0 shows the faction's population label, 1 shows rescued, and any other value is
        // treated as claimed.
        String state = mission.status() == 0 ? DeepSpaceEncounterService.populationLabel(mission.faction())
                : mission.status() == 1 ? "Rescued world" : "Claimed world";
        graphics.m_280056_(font, font.m_92834_(state, width - 16), x + 8, y + 23, 0xFFD5E9FF, false);
        graphics.m_280554_(font, Component.m_237113_(mission.objective()), x + 8, y + 37, width - 16, 0xFFB7C4D9);
        // The label depends on mission.active(), and a blank owner shows as Unclaimed.
        String owner = (mission.active() ? "Leader: " : "Owner: ") + (mission.owner().isBlank() ? "Unclaimed" : mission.owner());
        graphics.m_280056_(font, font.m_92834_(owner, width - 16), x + 8, y + 61, 0xFF70E9DD, false);
        graphics.m_280056_(font, "M: mission / rename / HUD", x + 8, y + 75, 0xFF8A9CAD, false);
    }
}
