// Stand-in for Minecraft's SoundEvent: a sound's id
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only the id, with none of Minecraft's hearing range.
 */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    /** getLocation */
    public ResourceLocation m_11660_() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
