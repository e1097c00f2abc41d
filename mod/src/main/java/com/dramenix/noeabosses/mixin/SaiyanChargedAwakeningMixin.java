/*
 * Adds Saiyan awakening to the charged transform path. While canCharge runs, a player whose next
 * form is blocked gets a hint. When attemptTransform sets the active form, that setting goes
 * through the awakening service instead. The HEAD injection never cancels, so canCharge still
 * returns its own result.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SaiyanAwakeningService;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FormModeHandler.class, remap = false)
public abstract class SaiyanChargedAwakeningMixin {
    @Inject(method = "canCharge", at = @At("HEAD"))
    private void noea$hint(ServerPlayer p, StatsData s, CallbackInfoReturnable<Boolean> c) {
        // The next candidate can be null, and the hint is then skipped.
        FormConfig.FormData nxt = TransformationsHelper.getNextFormCandidate(s);
        if (nxt != null && SaiyanAwakeningService.blocked(s, TransformationsHelper.getTransformTargetGroup(s), nxt.getName()))
            SaiyanAwakeningService.hint(p, nxt.getName());
    }
    
    
    /**
     * The original setActiveForm call is replaced entirely: the character receiver is not called,
     * and complete gets the player and stats captured from attemptTransform's arguments plus the
     * group and form.
     */
    @Redirect(method="attemptTransform", at=@At(value="INVOKE",target="Lcom/dragonminez/common/stats/character/Character;setActiveForm(Ljava/lang/String;Ljava/lang/String;)V"))
    private static void noea$complete(com.dragonminez.common.stats.character.Character c,String g,String f,ServerPlayer p,StatsData s){ SaiyanAwakeningService.complete(p,s,g,f); }
    
}
