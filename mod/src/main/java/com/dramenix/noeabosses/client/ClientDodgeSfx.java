/*
 * Plays one dodge sound at an entity's position when both the server flag and the client config
 * allow it. The sound is chosen from NoeaSounds.UI_DODGES by the cue's sequence number.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.NoeaSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class ClientDodgeSfx {
    private static int next;

    private ClientDodgeSfx() {
    }

    public static void play(Entity entity, long sequence, boolean serverEnabled) {
        if (!serverEnabled || !NoeaClientConfig.DODGE_SFX_ENABLED.get()) return;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || entity == null || NoeaSounds.UI_DODGES.isEmpty()) return;
        // Cycle through the dodge sounds by sequence number.
        int index = Math.floorMod(sequence - 1L, NoeaSounds.UI_DODGES.size());
        minecraft.f_91073_.m_7785_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                NoeaSounds.UI_DODGES.get(index).get(), SoundSource.PLAYERS, 1.0F, 1.0F, false);
    }

    public static void reset() {
        next = 0;
    }
}
