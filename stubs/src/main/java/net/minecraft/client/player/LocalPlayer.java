// Stand-in for the client's own player: keeps its input and where the server last had it, read from the movement keys each tick (Forge's movement input event follows, the sneak key makes it sneak, the others give its movement input and sprint), and asks the server to respawn it
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public Input f_108618_;
    /** Where the client last had its player from the server, or last told the server it went: a move of the client's own from there is sent. */
    public Vec3 lastSentPosition = Vec3.f_82478_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.f_108619_.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, m_20185_(), m_20186_(),
                m_20189_()));
    }

    /** respawn: the integrated server puts a new body of the player on its list, and this player comes back with full health. */
    public void m_7583_() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer dead = server == null ? null : server.m_6846_().m_11259_(m_20148_());
        if (dead != null) server.m_6846_().m_11236_(dead, false);
        m_21153_(m_21233_());
    }

    /** displayClientMessage: action bar text goes to the HUD. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) this.f_108619_.f_91065_.m_93063_(message, false);
    }

    public void m_108769_() {
        this.f_108618_.m_214106_(m_6047_(), 0.3F);
    }

    /**
     * The movement keys are read each tick, and Forge's listeners may change what they gave; the sneak key makes the player
     * sneak, the rest is its movement input, and the sprint key held while going forward makes it sprint.
     */
    @Override
    public void m_8107_() {
        m_108769_();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, this.f_108618_));
        m_20260_(this.f_108618_.f_108573_);
        this.f_20900_ = this.f_108618_.f_108566_;
        this.f_20902_ = this.f_108618_.f_108567_;
        this.f_20899_ = this.f_108618_.f_108572_;
        m_6858_(this.f_108619_.f_91066_.f_92091_.m_90857_() && this.f_108618_.f_108567_ >= 0.8F && !m_6144_());
        super.m_8107_();
    }
}
