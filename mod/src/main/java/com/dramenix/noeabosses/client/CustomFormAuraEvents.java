/*
 * Spawns coloured dust particles around nearby players whose active custom form design has
 * particles turned on. At the end of each client tick, and only on ticks where the local player's
 * f_19797_ counter is even, it walks every player in the client level. For each one it reads the
 * render-view design data and the stats capability, and resolves the active design through
 * CustomFormService. When that design allows particles, emit places a few points on a rotating
 * ring. A single shared Random adds jitter, and at most 16 players emit per pass.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CustomFormAuraEvents {
    private static final Random RANDOM = new Random();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.m_91104_() || minecraft.f_91074_ == null
                || (minecraft.f_91074_.f_19797_ % 2) != 0) {
            return;
        }

        // Counts only players that actually emitted. Once it reaches 16 the rest are skipped,
        // which bounds particle cost in crowded areas.
        int rendered = 0;
        for (AbstractClientPlayer player : level.m_6907_()) {
            // The squared distance is compared with 64*64, so players further than 64 blocks are
            // skipped without taking a square root.
            if (rendered >= 16 || player.m_20145_() || player.m_20280_(minecraft.f_91074_) > 64.0D * 64.0D) {
                continue;
            }
            V090Data design = V090ClientState.renderView(player.m_20148_());
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null || stats.getCharacter() == null) {
                continue;
            }
            CustomFormDesign active = CustomFormService.activeDesign(stats.getCharacter(), design);
            if (active == null || !active.particlesEnabled()) {
                continue;
            }
            emit(level, player, active);
            rendered++;
        }
    }

    private static void emit(ClientLevel level, AbstractClientPlayer player, CustomFormDesign design) {
        DustParticleOptions primary = dust(design.auraColor(), 0.75F);
        DustParticleOptions secondary = dust(design.auraColor2(), 0.55F);
        // The entity id times 13 offsets each player's phase so auras don't spin in step. Example:
        // tick 100 and id 3 give (100+39)*0.19 = 26.41 radians.
        double time = (player.f_19797_ + player.m_19879_() * 13) * 0.19D;
        // Style 1 gives 4 points, style 2 gives 5, and any other style value gives 3.
        int pointCount = switch (design.auraStyle()) {
            case 1 -> 4;
            case 2 -> 5;
            default -> 3;
        };

        for (int index = 0; index < pointCount; ++index) {
            // Points sit evenly around the circle. With 4 points, index 1 is a quarter turn (π/2)
            // past index 0.
            double angle = time + (Math.PI * 2.0D * index / pointCount);
            double radius = design.auraStyle() == 2 ? 0.62D : 0.40D;
            double x = player.m_20185_() + Math.cos(angle) * radius
                    + (RANDOM.nextDouble() - 0.5D) * 0.12D;
            // Height is spread from 0.12 to 1.87 above the player's base Y.
            double y = player.m_20186_() + 0.12D + RANDOM.nextDouble() * 1.75D;
            double z = player.m_20189_() + Math.sin(angle) * radius
                    + (RANDOM.nextDouble() - 0.5D) * 0.12D;
            // Style 0 rises fastest. Only style 2 drifts outward along its own angle, making a
            // wider spreading ring.
            double velocityY = design.auraStyle() == 0 ? 0.055D : 0.018D;
            double velocityX = design.auraStyle() == 2 ? Math.cos(angle) * 0.035D : 0.0D;
            double velocityZ = design.auraStyle() == 2 ? Math.sin(angle) * 0.035D : 0.0D;
            // Even indices use the larger primary colour and odd indices the smaller secondary
            // one.
            level.m_7106_((index & 1) == 0 ? primary : secondary, x, y, z, velocityX, velocityY, velocityZ);
        }
    }

    private static DustParticleOptions dust(int color, float scale) {
        float[] rgb = CustomFormService.rgb(color);
        return new DustParticleOptions(new Vector3f(rgb[0], rgb[1], rgb[2]), scale);
    }

    private CustomFormAuraEvents() {
    }
}
