// Stand-in for the client's own player: keeps its input, read from the movement keys each tick (Forge's movement input event follows), and its sneak key
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public Input f_108618_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.f_108619_.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, m_20185_(), m_20186_(),
                m_20189_()));
    }

    public void m_108769_() {
        this.f_108618_.m_214106_(m_6047_(), 0.3F);
    }

    /** The movement keys are read each tick, and Forge's listeners may change what they gave; the sneak key makes the player sneak. */
    @Override
    public void m_8107_() {
        m_108769_();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, this.f_108618_));
        m_20260_(this.f_108618_.f_108573_);
        super.m_8107_();
    }
}
