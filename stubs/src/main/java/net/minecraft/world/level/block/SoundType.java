// Stand-in for Minecraft's block sound set: volume and pitch.
package net.minecraft.world.level.block;

/**
 * Carries no sound events, only volume and pitch.
 */
public class SoundType {
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F);
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);

    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

}
