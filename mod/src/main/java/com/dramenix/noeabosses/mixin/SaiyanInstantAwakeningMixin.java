/*
 * Routes the active-form change made by instant transforms through the Saiyan awakening service,
 * as SaiyanChargedAwakeningMixin does for charged ones.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SaiyanAwakeningService;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ExecuteActionC2S.class, remap = false)
public abstract class SaiyanInstantAwakeningMixin {
    /**
     * The character's own setActiveForm is not called; complete takes over with the player and
     * stats captured from instantTransformForm's arguments.
     */
    @Redirect(method="instantTransformForm", at=@At(value="INVOKE",target="Lcom/dragonminez/common/stats/character/Character;setActiveForm(Ljava/lang/String;Ljava/lang/String;)V"))
    private static void noea$complete(com.dragonminez.common.stats.character.Character c,String g,String f,ServerPlayer p,StatsData s){ SaiyanAwakeningService.complete(p,s,g,f); }
    
}
