// Stand-in for the game's sound manager: keeps the sounds played and stopped
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        this.playing.add(sound);
    }

    public List<SoundInstance> playing() {
        return this.playing;
    }
}
