/*
 * After each ServerEntity is constructed, lowers its f_8511_ to at most 2 when the entity's
 * m_19880_ collection holds one of three noeabosses marker strings.
 */
package com.dramenix.noeabosses.mixin;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
public abstract class TournamentTrackingMixin {
    @Shadow @Final private Entity f_8510_;
    /**
     * Mutable is needed because f_8511_ is final and is reassigned here after construction.
     */
    @Shadow @Final @Mutable private int f_8511_;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void noea$frequentFighterUpdates(CallbackInfo ci) {
        // Math.min never raises the value: 1 stays 1, while 20 becomes 2. Entities without any of
        // the three strings keep the value they were built with.
        if (f_8510_.m_19880_().contains("noeabosses.bracket_fighter")
                || f_8510_.m_19880_().contains("noeabosses.sparring_enemy")
                || f_8510_.m_19880_().contains("noeabosses.spectate_fighter"))
            f_8511_ = Math.min(f_8511_, 2);
    }
}
