/*
 * Runs after DMZ has chosen the player's model and can only change a fat Majin result into the
 * slim Majin model. That happens for Majin Android characters when the appearance policy, given
 * gender, body type and a value read from the player, reports a slim body.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.MajinAndroidAppearancePolicy;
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

/**
 * When DMZ picks the fat Majin model for a Majin Android character, switches
 * to the slim Majin model if the appearance policy asks for a slim body.
 * Every other result is left as DMZ chose it.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class MajinAndroidModelMixin {
    /**
     * Compared against DMZ's returned location with equals, so the namespace and path must match
     * DMZ's exactly.
     */
    private static final ResourceLocation DMZ_FAT_MAJIN =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/majin.geo.json");
    private static final ResourceLocation DMZ_SLIM_MAJIN =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/majin_slim.geo.json");

    @Inject(method = "getModelResource(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$inheritHumanPhysique(AbstractClientPlayer player,
                                                 CallbackInfoReturnable<ResourceLocation> callback) {
        // Any model other than the fat Majin one returns at once, so the stats lookup below is
        // only paid for Majin players.
        if (!DMZ_FAT_MAJIN.equals(callback.getReturnValue())) return;
        // A player without the stats capability gets null here and keeps DMZ's model.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !CustomFormVisualIdentity.majinAndroid(stats.getCharacter())) return;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // The body type comes from the custom form identity rather than the character directly.
        boolean slim = MajinAndroidAppearancePolicy.usesSlimBody(
                character.getGender(), CustomFormVisualIdentity.bodyType(character), player.m_108564_());
        // When the policy says not slim, the fat model DMZ chose stays in place.
        if (slim) callback.setReturnValue(DMZ_SLIM_MAJIN);
    }
}
