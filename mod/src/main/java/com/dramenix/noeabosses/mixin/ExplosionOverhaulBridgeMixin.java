/*
 * Post-processes Explosion Overhaul's per-source explosion mode, so that sources the bridge marks
 * as terrain-preserving are switched to NO_DESTRUCTION. With @Pseudo and require = 0, the game
 * still loads when that mod is absent or the method is not found.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ExplosionBridgeCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.vinlanx.explosionoverhaul.ExplosionOverhaul", remap = false)
public abstract class ExplosionOverhaulBridgeMixin {

    @Inject(method = "getSourceMode(Ljava/lang/String;)Lcom/vinlanx/explosionoverhaul/ExplosionOverhaul$ExplosionSourceMode;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private static void noea$honorBridgeTerrainPolicy(String sourceId, CallbackInfoReturnable<Enum<?>> result) {
        // Null, VANILLA and NO_DESTRUCTION results are returned unchanged, as are sources the
        // bridge does not preserve.
        Enum<?> mode = result.getReturnValue();
        if (mode == null || "VANILLA".equals(mode.name()) || "NO_DESTRUCTION".equals(mode.name())
                || !ExplosionBridgeCompat.preserveTerrain(sourceId))
            return;

        // The enum type is not compiled against, so the constant is looked up by name on the
        // returned value's own enum class. If no NO_DESTRUCTION constant exists, the original mode
        // stands.
        for (Enum<?> candidate : mode.getDeclaringClass().getEnumConstants())
            if ("NO_DESTRUCTION".equals(candidate.name())) {
                result.setReturnValue(candidate);
                return;
            }
    }
}
