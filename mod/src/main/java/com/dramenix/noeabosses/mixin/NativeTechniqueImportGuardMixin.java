/*
 * Guards the server-side handler body of a technique-import packet. It cancels the handler when
 * NativeTechniquePreservation says the imported ki attack would replace a retained technique in
 * the player's stats. The check runs at the head, before native code uses the cost it was given.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeTechniquePreservation;
import com.dragonminez.common.network.C2S.ImportTechniqueC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ImportTechniqueC2S.class, remap = false)
public abstract class NativeTechniqueImportGuardMixin {
    // =========================================================================
    //  Reject a packet before native pays for the import.
    // =========================================================================
    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true,
            require = 1)
    private static void noea$rejectBeforeAnyCost(ServerPlayer player, int cost, KiAttackData imported,
                                                 StatsData stats, CallbackInfo callback) {
        // A null import skips the check and is left to native code; the cost argument is never
        // read here.
        if (imported != null && NativeTechniquePreservation.blocksReplacement(stats, imported)) {
            NativeTechniquePreservation.explainBlockedChange(player);
            callback.cancel();
        }
    }

}
