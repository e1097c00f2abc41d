/*
 * Reads a WorldBossSession participant's id, name, remaining lives and knocked-out flag, and can
 * set that flag. The target is named by its binary class-name string.
 */
package com.dramenix.noeabosses.mixin;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.dragonminez.server.world.worldboss.WorldBossSession$Participant", remap = false)
public interface NativeJanembaParticipantAccessor {
    @Accessor("id") UUID noea$id();
    @Accessor("name") String noea$name();
    @Accessor("livesLeft") int noea$lives();
    @Accessor("knockedOut") boolean noea$knockedOut();
    @Accessor("knockedOut") void noea$knockedOut(boolean value);
}
