// Stand-in for Minecraft's SoundInstance: a sound being played
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation m_7904_();

    float m_7769_();

    float m_7783_();
}
