/*
 * Stops DragonMineZ's hand renderer from drawing its armor on the arm while the player's chest
 * slot holds a GammaArmorItem. The check runs at the head of renderDbzArmor and cancels the whole
 * call, so nothing from that method is drawn on the arm.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.GammaArmorItem;
import com.dragonminez.client.render.DMZRenderHand;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DMZRenderHand.class, remap = false)
public abstract class DMZRenderHandMixin {
    @Inject(method = "renderDbzArmor", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$skipGammaArmor(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer player,
            ModelPart arm,
            CallbackInfo callback) {
        // Only the chest slot is inspected, and any item there other than a GammaArmorItem lets
        // the original method run.
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof GammaArmorItem) {
            callback.cancel();
        }
    }
}
