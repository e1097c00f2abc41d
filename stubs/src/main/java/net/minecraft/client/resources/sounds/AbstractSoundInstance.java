// Stand-in for the game's sound instance base: keeps sound, source, volume, pitch and position
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Offers no getters for source, position or looping, unlike the game's sound instance.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119570_;
    protected final SoundSource f_119571_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119582_;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source) {
        this.f_119570_ = location;
        this.f_119571_ = source;
    }

    @Override
    public ResourceLocation m_7904_() {
        return this.f_119570_;
    }

    @Override
    public float m_7769_() {
        return this.f_119573_;
    }

    @Override
    public float m_7783_() {
        return this.f_119574_;
    }
}
