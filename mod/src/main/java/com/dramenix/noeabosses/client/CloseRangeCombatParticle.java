/*
 * Renders the mod's six close-combat particle types from one textured-particle class, with a Kind
 * fixing each type's lifetime, scale and upward lift. On mod setup each particle type gets a
 * sprite-set provider. That provider checks the client config for visibility, density and flash
 * intensity, and can return null to drop a spawn. Live particles call m_108339_ with their sprite
 * set each tick and recompute their drawn size from age, density and flash intensity. Config
 * changes therefore also affect particles already on screen.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CloseRangeCombatParticles;
import com.dramenix.noeabosses.NoeaClientConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloseRangeCombatParticle extends TextureSheetParticle {

    /**
     * Per-type tuning: lifetime in ticks, base scale, and extra vertical speed added to the spawn
     * velocity; DUST gets the largest lift at 0.025.
     */
    private enum Kind {
        PUNCH(8, 0.72F, 0.0),
        SPARK(10, 0.90F, 0.01),
        DUST(12, 1.15F, 0.025),
        KI_EXPLOSION(14, 2.20F, 0.0),
        FLASH(5, 3.30F, 0.0),
        FLOW_LINE(8, 0.72F, 0.0);

        private final int lifetime;
        private final float scale;
        private final double lift;

        Kind(int lifetime, float scale, double lift) {
            this.lifetime = lifetime;
            this.scale = scale;
            this.lift = lift;
        }
    }

    private final SpriteSet sprites;
    private final Kind kind;

    private CloseRangeCombatParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            SpriteSet sprites,
            Kind kind) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.kind = kind;
        f_107219_ = false;
        f_172258_ = 0.86F;
        f_107225_ = kind.lifetime;
        f_107663_ = kind.scale;
        // Only FLASH takes the configured flash intensity here; every other kind uses 1.0.
        f_107230_ = kind == Kind.FLASH
                ? NoeaClientConfig.CLOSE_COMBAT_FLASH_INTENSITY.get().floatValue()
                : 1.0F;
        f_107215_ = xd;
        // The given velocity is kept and the kind's lift is added to the vertical part, so a PUNCH
        // spawned with yd 0 keeps 0 while DUST starts at 0.025.
        f_107216_ = yd + kind.lift;
        f_107217_ = zd;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Runs only while f_107220_ is still false after the base tick, calling m_108339_ with the
        // sprite set again.
        if (!f_107220_) {
            m_108339_(sprites);
            // DUST loses 18% of its horizontal speed each tick, so after 5 ticks about 37% of the
            // starting speed remains (0.82^5 ≈ 0.371).
            if (kind == Kind.DUST) {
                f_107215_ *= 0.82D;
                f_107217_ *= 0.82D;
            }
        }
    }

    @Override
    public float m_5902_(float partialTick) {
        // Progress runs from 0 to 1 over the lifetime, with partialTick smoothing between ticks
        // and the divisor clamped to at least 1; at f_107224_ 3, partialTick 0.5 and lifetime 8 it
        // is 0.4375.
        float progress = Math.min(1.0F, (f_107224_ + partialTick) / Math.max(1.0F, f_107225_));
        // FLASH shrinks linearly to 55% of its size, while the other kinds swell from 0.72 at
        // birth to 1.10 at mid-life and fall back to 0.72.
        float envelope = kind == Kind.FLASH
                ? 1.0F - progress * 0.45F
                : 0.72F + (float) Math.sin(progress * Math.PI) * 0.38F;
        float density = NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get().floatValue();
        float flash = kind == Kind.FLASH
                ? 0.45F + NoeaClientConfig.CLOSE_COMBAT_FLASH_INTENSITY.get().floatValue() * 0.55F
                : 1.0F;
        // With density 1.0 and flash intensity 1.0 both factors are 1, so a PUNCH at mid-life
        // draws at 0.72 × 1.10 = 0.792; at density 0 the density factor drops to 0.65.
        return f_107663_ * envelope * (0.65F + density * 0.35F) * flash;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(CloseRangeCombatParticles.PUNCH.get(), provider(Kind.PUNCH));
        event.registerSpriteSet(CloseRangeCombatParticles.SPARK.get(), provider(Kind.SPARK));
        event.registerSpriteSet(CloseRangeCombatParticles.DUST.get(), provider(Kind.DUST));
        event.registerSpriteSet(CloseRangeCombatParticles.KI_EXPLOSION.get(), provider(Kind.KI_EXPLOSION));
        event.registerSpriteSet(CloseRangeCombatParticles.FLASH.get(), provider(Kind.FLASH));
        event.registerSpriteSet(CloseRangeCombatParticles.FLOW_LINE.get(), provider(Kind.FLOW_LINE));
    }

    private static ParticleEngine.SpriteParticleRegistration<SimpleParticleType> provider(Kind kind) {
        // Each Kind gets its own provider built from the sprite set the event supplies; the config
        // checks below return null in place of a particle.
        return sprites -> new ParticleProvider<>() {
            @Override
            public Particle m_6966_(
                    SimpleParticleType options,
                    ClientLevel level,
                    double x,
                    double y,
                    double z,
                    double xd,
                    double yd,
                    double zd) {
                if (!NoeaClientConfig.CLOSE_COMBAT_EFFECTS_VISIBLE.get()) {
                    return null;
                }

                double density = NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get();
                // Density doubles as a spawn chance: at 0.6 a particle is kept only when the
                // level's random draw is at most 0.6, and a density of 0 or less drops every spawn
                // without drawing.
                if (density <= 0.0D || level.f_46441_.m_188500_() > density) {
                    return null;
                }
                // FLASH spawns are also skipped when flash intensity is zero or negative, while
                // other kinds ignore that setting here.
                if (kind == Kind.FLASH && NoeaClientConfig.CLOSE_COMBAT_FLASH_INTENSITY.get() <= 0.0D) {
                    return null;
                }
                return new CloseRangeCombatParticle(level, x, y, z, xd, yd, zd, sprites, kind);
            }
        };
    }
}
