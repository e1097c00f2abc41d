/*
 * Exposes the StatsSyncC2S raceName and gender fields as getters, which AppearanceEditGenderMixin
 * reaches by casting the packet.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.network.C2S.StatsSyncC2S;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for the StatsSyncC2S race and gender fields, used by
 * {@link AppearanceEditGenderMixin}.
 */
@Mixin(value = StatsSyncC2S.class, remap = false)
public interface AppearanceEditPacketAccessor {
    @Accessor("raceName")
    String noea$race();

    @Accessor("gender")
    String noea$gender();
}
