/*
 * Hooks the return of TransformationPostShaderManager.getEntityMaskData and, for players only,
 * swaps the returned MaskData for one built from mod colour arrays. Three sources are tried in a
 * fixed order: Enhance Mix, then all-race god ki, then Limit Breaker. The first that reports
 * active decides both outline colours, and the later ones are not consulted.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.AllRaceGodKiVisuals;
import com.dramenix.noeabosses.client.EnhanceMixVisuals;
import com.dramenix.noeabosses.client.LimitBreakerVisuals;
import com.dragonminez.client.render.shader.TransformationPostShaderManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Recolours DMZ's transformation outline for Enhance Mix, all-race god ki and
 * Limit Breaker. When DMZ draws no outline, or none of these is active, the
 * upstream result is kept.
 */
@Mixin(value = TransformationPostShaderManager.class, remap = false)
public abstract class LimitBreakerOutlineMixin {
    @Inject(method = "getEntityMaskData", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$limitBreakerOutline(
            Entity entity,
            CallbackInfoReturnable<TransformationPostShaderManager.MaskData> cir
    ) {
        // A null return value passes through untouched, so these colours never add an outline
        // where none was drawn. Non-player entities are also left alone.
        if (cir.getReturnValue() == null || !(entity instanceof Player player)) return;
        // stats is null when the player has no StatsCapability data, and that null is handed to
        // the visual helpers as it is.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (EnhanceMixVisuals.isActive(stats)) {
            float[] primary = EnhanceMixVisuals.outlinePrimary(stats);
            float[] secondary = EnhanceMixVisuals.outlineSecondary(stats);
            // MaskData takes the first three entries of primary, then the first three of
            // secondary, so each array must hold at least three entries.
            cir.setReturnValue(new TransformationPostShaderManager.MaskData(
                    primary[0], primary[1], primary[2], secondary[0], secondary[1], secondary[2]));
            return;
        }
        if (AllRaceGodKiVisuals.isActive(player)) {
            float[] primary = AllRaceGodKiVisuals.outlinePrimary(player, stats);
            float[] secondary = AllRaceGodKiVisuals.outlineSecondary(player, stats);
            cir.setReturnValue(new TransformationPostShaderManager.MaskData(
                    primary[0], primary[1], primary[2], secondary[0], secondary[1], secondary[2]));
            return;
        }
        // Limit Breaker has the lowest priority, and its colours take no player or stats input.
        if (!LimitBreakerVisuals.isActive(player)) return;
        float[] primary = LimitBreakerVisuals.outlinePrimary();
        float[] secondary = LimitBreakerVisuals.outlineSecondary();
        cir.setReturnValue(new TransformationPostShaderManager.MaskData(
                primary[0], primary[1], primary[2], secondary[0], secondary[1], secondary[2]));
    }
}
