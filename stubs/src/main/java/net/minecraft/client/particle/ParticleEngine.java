// Stand-in for the game's particle engine: keeps the providers registered and the particles added, ticks them
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final ResourceLocation PARTICLE_ATLAS = new ResourceLocation("textures/atlas/particles.png");
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    protected ClientLevel f_107287_;

    public void m_107342_(ClientLevel level) {
        this.f_107287_ = level;
        this.particles.clear();
    }

    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // Each type gets a single placeholder sprite here; the game fills the set from the type's
        // particle definition when resources load.
        MutableSpriteSet sprites = new MutableSpriteSet(new TextureAtlasSprite(PARTICLE_ATLAS,
                new ResourceLocation("particle/" + System.identityHashCode(type)), 0.0F, 1.0F, 0.0F, 1.0F));
        this.providers.put(type, registration.m_107419_(sprites));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) this.providers.get(options.m_6012_());
        if (provider == null) {
            return null;
        }
        Particle particle = provider.m_6966_(options, this.f_107287_, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            m_107344_(particle);
        }
        return particle;
    }

    public void m_107344_(Particle particle) {
        // Added at once here; the game queues new particles and adds them on its next tick, up to
        // a cap for each render type.
        this.particles.add(particle);
    }

    public void m_107388_() {
        for (Particle particle : List.copyOf(this.particles)) {
            particle.m_5989_();
        }
        this.particles.removeIf(particle -> !particle.m_107276_());
    }

    public List<Particle> particles() {
        return this.particles;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    static final class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites;

        MutableSpriteSet(TextureAtlasSprite sprite) {
            this.sprites = List.of(sprite);
        }

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            return this.sprites.get(age * (this.sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return this.sprites.get(random.m_188503_(this.sprites.size()));
        }
    }
}
