/*
 * A textured particle for the UI ki mote type. registerProviders, on the mod event bus, builds
 * each instance with the sprite set registered for CloseRangeCombatParticles.UI_KI_MOTE. The
 * constructor keeps the spawn velocity and randomizes lifetime, size and one of its fields from
 * the level's random source. Each tick recomputes the faded value along a quick-in, slow-out curve
 * and picks the sprite frame for the current age.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CloseRangeCombatParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "noeabosses",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class UltraInstinctKiMoteParticle extends TextureSheetParticle {
    /**
     * The size is this times a random factor. With a draw between 0 and 1 it ranges from 0.82 to
     * 1.18 of the base, roughly 0.045 to 0.065.
     */
    static final float BASE_SCALE = 0.055F;
    /**
     * Lower bound for the lifetime; the constructor adds a random bonus from the level's random
     * source.
     */
    static final int LIFETIME = 34;

    private final SpriteSet sprites;

    private UltraInstinctKiMoteParticle(ClientLevel level, double x, double y, double z,
            double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, dx, dy, dz);
        this.sprites = sprites;
        this.f_107219_ = false;
        this.f_172258_ = 0.96F;
        this.f_107226_ = 0F;
        this.f_107225_ = LIFETIME + level.f_46441_.m_188503_(12);
        this.f_107663_ = BASE_SCALE * (0.82F + level.f_46441_.m_188501_() * 0.36F);
        this.f_107230_ = 0.92F;
        // One of two values is picked by a random boolean, so motes come in two shades.
        float mote = level.f_46441_.m_188499_() ? 0.68F : 0.96F;
        this.f_107227_ = mote; this.f_107228_ = 0.86F; this.f_107229_ = 1.0F;
        // The spawn velocity is kept as given, so the spawner's drift and rise carry through.
        this.f_107215_ = dx; this.f_107216_ = dy; this.f_107217_ = dz;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // When the inherited flag is set after the super tick, the fade and sprite update are
        // skipped.
        if (this.f_107220_) return;
        // The divisor is at least 1, so a zero lifetime cannot divide by zero. Example with
        // lifetime 40: at age 4, progress is 0.1 and the value is 0.92 × 0.1 / 0.18 ≈ 0.51. At age
        // 20, progress is 0.5 and the value is 0.92 × (1 − 0.32 / 0.82) ≈ 0.56.
        float progress = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        // Fade in quickly, then fade out over the rest of the lifetime.
        this.f_107230_ = progress < 0.18F
                ? 0.92F * progress / 0.18F
                : 0.92F * Math.max(0F, 1F - ((progress - 0.18F) / 0.82F));
        // Chooses the frame from the sprite set by age, so the texture animates over the lifetime.
        this.m_108339_(this.sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        // The factory lambda is called with the sprite set, and each created particle keeps that
        // set for its own frame updates.
        event.registerSpriteSet(CloseRangeCombatParticles.UI_KI_MOTE.get(),
                sprites -> new ParticleProvider<SimpleParticleType>() {
            @Override
            public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                    double x, double y, double z, double dx, double dy, double dz) {
                return new UltraInstinctKiMoteParticle(level, x, y, z, dx, dy, dz, sprites);
            }
        });
    }
}
