package com.dramenix.noeabosses;

import net.minecraft.world.entity.player.Player;

public interface AbsorbedCharacterAccess {
    /** Binds this absorbed character to the player who owns it. */
    void noea$bindAbsorbedOwner(Player owner);
    default boolean noea$isMajinAndroidCopy() { return false; }
}
