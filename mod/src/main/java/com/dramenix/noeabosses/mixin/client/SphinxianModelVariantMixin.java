/*
 * Post-processes the model resource that DMZPlayerModel resolves for a player. If the result is
 * one of the three sphinxian geo files in the dragonminez namespace, it is swapped for a numbered
 * variant chosen from the player's body type. Any other resource, or a player with no StatsData,
 * keeps the original result.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class SphinxianModelVariantMixin {

    @Inject(
        method = "getModelResource(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
        at = @At("RETURN"), cancellable = true)
    private void noea$variant(AbstractClientPlayer player,
            CallbackInfoReturnable<ResourceLocation> cir) {
        ResourceLocation resource = cir.getReturnValue();
        // The null check comes first so that m_135827_ is never called on a missing result.
        if (resource == null || !resource.m_135827_().equals("dragonminez")) return;
        String path = resource.m_135815_();
        // String.matches needs the whole path to match, so only sphinxian_male, sphinxian_female
        // and sphinxian_male_fat pass.
        if (!path.matches("geo/entity/races/sphinxian_(male|female|male_fat)\\.geo\\.json")) return;
        // A player without the stats capability resolves to null and keeps the default model.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        // Picks one of four body model variants from the character's body type.
        int index = Math.floorMod(CustomFormVisualIdentity.bodyType(
            data.getCharacter()), 4);
        // With index 2, geo/entity/races/sphinxian_female.geo.json becomes
        // sphinxian_female_2.geo.json. The regex allows only one ".geo.json", at the end.
        cir.setReturnValue(ResourceLocation.fromNamespaceAndPath("dragonminez",
            path.replace(".geo.json", "_" + index + ".geo.json")));
    }
}
