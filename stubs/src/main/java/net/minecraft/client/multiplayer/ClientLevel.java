// Stand-in for Minecraft's ClientLevel: the client's level: its entities for rendering, players, sky effects; particles go to the particle engine and sounds to the sound manager
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension, long seed, int minBuildHeight, int height) {
        super(dimension, true, seed, minBuildHeight, height);
        this.minecraft = minecraft;
    }

    public Iterable<Entity> m_104735_() {
        return entityList();
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public ClientChunkCache m_7726_() {
        return this.chunkSource;
    }

    public DimensionSpecialEffects m_104583_() {
        return DimensionSpecialEffects.forLocation(m_46472_().m_135782_());
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        this.minecraft.f_91061_.m_107370_(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void m_7106_(ParticleOptions particle, boolean alwaysRender, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        // This stub drops alwaysRender; Minecraft's ClientLevel passes it on, so such a particle
        // can skip the distance and particle-setting limits.
        m_7106_(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // This stub ignores distanceDelay; Minecraft's ClientLevel delays far sounds by their
        // distance.
        this.minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }
}
