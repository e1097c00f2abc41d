/*
 * Makes the DMZ aura layer queue its aura and spark effects for players in windup, textured aura,
 * flow aura or spirit infusion states, even when DMZ's own aura is off. The hook runs just before
 * the layer's isSpectator call. It adds the effects to PlayerEffectQueue only when DMZ is not
 * already queuing them for an active or permanent aura, so they are not queued twice.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.ClientCloseRangeCombatState;
import com.dramenix.noeabosses.client.FastFlightAuraEvents;
import com.dramenix.noeabosses.client.SpiritInfusionClient;
import com.dragonminez.client.render.layer.DMZAuraLayer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Mixin(value = DMZAuraLayer.class, remap = false)
public abstract class FlyClashChargeAuraMixin {

    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/player/AbstractClientPlayer;isSpectator()Z",
                    shift = At.Shift.BEFORE, remap = true),
            remap = false)
    private void noeabosses$queueWindupAura(PoseStack poseStack, AbstractClientPlayer player,
                                            BakedGeoModel bakedModel, RenderType renderType,
                                            MultiBufferSource buffer, VertexConsumer vertexConsumer,
                                            float partialTick, int packedLight, int packedOverlay,
                                            CallbackInfo ci) {
        // One active source is enough; the four checks are combined with OR.
        boolean forcedNativeAura = FastFlightAuraEvents.isWindupAuraActive(player.m_19879_())
                || FastFlightAuraEvents.isTexturedAuraActive(player.m_19879_())
                || ClientCloseRangeCombatState.isFlowAuraActive(player.m_19879_())
                || SpiritInfusionClient.active(player);
        // The spectator check is done here because the hook runs before the layer's own
        // isSpectator call. Spectators are skipped just as the native path skips them.
        if (!forcedNativeAura || player.m_5833_()) return;
        // A player without the stats capability gives null. That counts as not queued by DMZ, so
        // the forced aura is still queued.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // DMZ already queues the aura itself while its own aura is on
        boolean alreadyQueuedByDmz = data != null
                && (data.getStatus().isAuraActive() || data.getStatus().isPermanentAura());
        if (!alreadyQueuedByDmz) {
            // The aura and the spark are queued together, using the same model, pose, partial tick
            // and light, so the two effects line up.
            PlayerEffectQueue.addAura(player, bakedModel, poseStack, partialTick, packedLight);
            PlayerEffectQueue.addSpark(player, bakedModel, poseStack, partialTick, packedLight);
        }
    }
}
