/*
 * Exposes the UUID sets of the current wave's mobs and escorts, and makes the private win method
 * callable from outside Raid.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.server.world.raid.Raid;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the current wave sets and the private Raid victory method. */
@Mixin(value = Raid.class, remap = false)
public interface NoeaNativeRaidAccess {
    @Accessor("currentWaveMobs")
    Set<UUID> noea$waveMobs();

    @Accessor("currentWaveEscort")
    Set<UUID> noea$waveEscorts();

    @Invoker("win")
    void noea$win(ServerLevel level, List<ServerPlayer> winners);
}
