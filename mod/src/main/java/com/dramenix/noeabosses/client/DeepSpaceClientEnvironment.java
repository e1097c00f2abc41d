/*
 * Holds the client-side values of the planet surface the player is on and uses them to tint fog,
 * shorten fog distance and spawn weather particles. accept stores the values. Each event handler
 * checks that the flag is set and that the current level's dimension equals
 * DeepSpaceTravel.PLANET_SURFACE. weather() samples PlanetClimate from the stored seed, the level
 * time and the terrain biome under the player, and all three handlers read it. The tick handler
 * clears the flag once the dimension no longer matches.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetClimate;
import com.dramenix.noeabosses.PlanetSurfaceStyle;
import com.dramenix.noeabosses.PlanetTerrainShape;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeepSpaceClientEnvironment {
    /**
     * Fallback fog colours as RGB floats from 0 to 1, one row per palette. The lookup uses
     * floorMod, so any palette value wraps into range; for example, palette 7 picks row 1.
     */
    private static final float[][] FOG = {
            {0.18F, 0.46F, 0.42F}, {0.55F, 0.20F, 0.12F}, {0.34F, 0.55F, 0.70F},
            {0.40F, 0.20F, 0.58F}, {0.08F, 0.38F, 0.34F}, {0.65F, 0.44F, 0.18F}
    };
    /**
     * Set by accept and cleared by the client tick once the level leaves the planet surface.
     * isActuallyActive also checks the dimension, so a flag left true between ticks has no effect.
     */
    private static boolean active;
    private static int palette;
    private static int tier;
    private static long seed;
    private static int bodyKind;
    private static long planetId;

    private DeepSpaceClientEnvironment() {
    }

    /**
     * Overwrites all six fields together, so the handlers never mix values from two planets. The
     * palette is stored after PlanetSurfaceStyle.normalize has combined it with the body kind, not
     * as the raw argument.
     */
    public static void accept(boolean surface, int fogPalette, int planetTier, long planetSeed, int kind, long currentPlanetId) {
        active = surface;
        palette = PlanetSurfaceStyle.normalize(kind, fogPalette);
        tier = planetTier;
        seed = planetSeed;
        bodyKind = kind;
        planetId = currentPlanetId;
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!isActuallyActive()) return;
        // Leaves the colour untouched unless the camera's fog type is NONE.
        if (event.getCamera().m_167685_() != FogType.NONE) return;
        float[] color = FOG[Math.floorMod(palette, FOG.length)];
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            // When f_91074_ is set, the packed atmosphere colour replaces the palette row; its
            // red, green and blue bytes are each scaled to 0..1.
            int atmosphere = PlanetSkyEffects.atmosphereColor();
            color = new float[]{((atmosphere >> 16) & 0xff) / 255.0F, ((atmosphere >> 8) & 0xff) / 255.0F,
                    (atmosphere & 0xff) / 255.0F};
        }
        // Brightness pulse centred on 0.94 with an amplitude of 0.035, so it stays between 0.905
        // and 0.975. Multiplying level time by 0.0025 gives a period of about 2513 ticks, and the
        // low byte of the seed shifts the phase for each planet.
        float pulse = 0.94F + (float) Math.sin((event.getPartialTick()
                + Minecraft.m_91087_().f_91073_.m_46467_()) * 0.0025
                + (seed & 0xffL)) * 0.035F;
        PlanetClimate.State weather = weather();
        // Blend weight toward the weather tint; at intensity 1 the fog is 35% base colour and 65%
        // tint.
        float amount = weather.intensity() * 0.65F;
        int weatherTint = switch (weather.weather()) {
            case DUST -> 0xac7849;
            case HEAT -> 0xc99566;
            case COLD -> 0xb9d1de;
            default -> 0x718a92;
        };
        if (weather.weather() != PlanetClimate.Weather.CLEAR) {
            for (int channel = 0; channel < 3; channel++) {
                // Channel 0 reads bits 16-23, channel 1 bits 8-15 and channel 2 bits 0-7. For
                // example, with DUST red 0xac (172/255 ≈ 0.675), a base of 0.2 and an amount of
                // 0.65, the result is 0.2*0.35 + 0.675*0.65 ≈ 0.509.
                color[channel] = color[channel] * (1.0F - amount)
                        + ((weatherTint >> (16 - channel * 8)) & 0xff) / 255.0F * amount;
            }
        }
        // Darken the fog during an eclipse.
        pulse *= 1.0F - CelestialLighting.state((float) event.getPartialTick()).eclipse() * 0.88F;
        // At a full eclipse of 1 the factor is 0.12, so the fog drops to about 12% of the pulse
        // brightness.
        event.setRed(color[0] * pulse);
        event.setGreen(color[1] * pulse);
        event.setBlue(color[2] * pulse);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase, and only after accept has set the flag.
        if (event.phase != TickEvent.Phase.END || !active) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Losing the level or leaving the surface dimension clears the flag, so accept must run
        // again before the effects return.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            active = false;
            return;
        }
        if (minecraft.m_91104_()) return;
        // Both level values are reset to 0.0F on every unpaused tick while the surface is active.
        // This happens before the early returns for a missing player or weak weather.
        minecraft.f_91073_.m_46734_(0.0F);
        minecraft.f_91073_.m_46707_(0.0F);
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;
        PlanetClimate.State state = weather();
        // No particles are spawned below intensity 0.10 or when m_45527_ fails at the player's
        // block. Each spawn position is then checked again on its own.
        if (state.intensity() < 0.10D || !minecraft.f_91073_.m_45527_(player.m_20183_())) return;
        RandomSource random = minecraft.f_91073_.f_46441_;
        // The count is truncated: intensity 0.5 gives 3 particles per tick, and 1.0 gives 7.
        int count = (int) (state.intensity() * 7.0F);
        for (int index = 0; index < count; index++) {
            // Positions fall in a box 28 blocks wide on x and z, centred on the player, and from 0
            // to 10 blocks above the player.
            double x = player.m_20185_() + (random.m_188500_() - 0.5D) * 28.0D;
            double y = player.m_20186_() + random.m_188500_() * 10.0D;
            double z = player.m_20189_() + (random.m_188500_() - 0.5D) * 28.0D;
            if (!minecraft.f_91073_.m_45527_(BlockPos.m_274561_(x, y, z))) continue;
            ParticleOptions particle = switch (state.weather()) {
                case DUST -> new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49993_.m_49966_());
                case HEAT -> ParticleTypes.f_123762_;
                case COLD -> ParticleTypes.f_175821_;
                default -> ParticleTypes.f_123796_;
            };
            // The drift direction is fixed per planet. The seed's low 10 bits times 0.01 give an
            // angle from 0 to 10.23 rad. For example, a value of 100 gives an angle of 1.0 and a
            // velocity of about (0.27, -0.06, 0.42).
            double angle = (seed & 1023L) * 0.010D;
            minecraft.f_91073_.m_7106_(particle, x, y, z, Math.cos(angle) * 0.5D, -0.06D, Math.sin(angle) * 0.5D);
        }
    }

    /**
     * Requires both the stored flag and a current level whose dimension is the planet surface,
     * which guards the fog handlers against a stale flag.
     */
    private static boolean isActuallyActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        return active && minecraft.f_91073_ != null && minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE);
    }

    /**
     * Returns CLEAR with zero intensity when inactive or when there is no player. Otherwise the
     * biome is sampled at the player's block x and z minus the planet's cell origin, with the moon
     * flag taken from bodyKind.
     */
    public static PlanetClimate.State weather() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!isActuallyActive() || minecraft.f_91074_ == null) {
            return new PlanetClimate.State(PlanetClimate.Weather.CLEAR, 0.0F);
        }
        PlanetClimate.State state = PlanetClimate.sample(seed, minecraft.f_91073_.m_46467_(),
                bodyKind == DeepSpacePlanetEntity.MOON, PlanetTerrainShape.sample(planetId, seed,
                        (int) minecraft.f_91074_.m_20185_() - DeepSpaceTravel.cellX(planetId),
                        (int) minecraft.f_91074_.m_20189_() - DeepSpaceTravel.cellZ(planetId), bodyKind == DeepSpacePlanetEntity.MOON, palette).biome());
        return state;
    }

    @SubscribeEvent
    public static void fogDistance(ViewportEvent.RenderFog event) {
        if (event.getCamera().m_167685_() != FogType.NONE || !isActuallyActive()) return;
        PlanetClimate.State state = weather();
        if (state.intensity() < 0.10D) return;
        float baseDistance = switch (state.weather()) {
            case DUST -> 36F;
            case HEAT -> 110F;
            case COLD -> 65F;
            case WIND -> 140F;
            default -> 512F;
        };
        // Visibility widens as intensity falls. For DUST, intensity 0.5 gives 36 + 90 = 126, and
        // intensity 1 gives 36.
        float visibility = baseDistance + (1F - state.intensity()) * 180F;
        // Only ever shortens the far plane, and the near plane is capped at a quarter of the new
        // far value. Cancelling the event is what makes Forge apply the changed distances.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), visibility));
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), event.getFarPlaneDistance() * 0.25F));
        event.setCanceled(true);
    }

    public static int getPalette() {
        return palette;
    }

    public static int getTier() {
        return tier;
    }

    public static long getSeed() {
        return seed;
    }

    public static int getBodyKind() {
        return bodyKind;
    }

    public static long getPlanetId() {
        return planetId;
    }

    /**
     * Reports the dimension-checked state, not the raw flag.
     */
    public static boolean isActive() {
        return isActuallyActive();
    }
}
