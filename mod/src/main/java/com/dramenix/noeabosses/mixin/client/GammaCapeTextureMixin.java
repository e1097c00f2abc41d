/*
 * Replaces the cape renderer's texture lookup for Gamma cape items with a palette-named file under
 * the noeabosses namespace, using the GammaCapeColor tag that GammaCapeMixin wrote on the stack
 * currently being rendered.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.GammaArmorItem;
import com.dramenix.noeabosses.GammaPalette;
import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.dragonminez.common.init.armor.client.render.ArmorCapeRenderer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArmorCapeRenderer.class, remap = false)
public abstract class GammaCapeTextureMixin {

    /**
     * Picks the Gamma cape texture from the palette color stored on the
     * virtual stack.
     */
    @Inject(method =
            "getTextureLocation(Lcom/dragonminez/common/init/armor/"
                    + "DbzArmorCapeItem;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$resolveGammaCape(DbzArmorCapeItem item,
                                             CallbackInfoReturnable<ResourceLocation> callback) {
        // Other cape items keep the stock texture lookup.
        if (!(item instanceof GammaArmorItem)) return;
        ItemStack stack = ((ArmorCapeRenderer) (Object) this).getCurrentStack();
        // A stack with no tag falls back to color 0, so it still resolves to the palette entry for
        // 0; for example color 0 gives textures/gamma/cape/ plus GammaPalette.name(0) plus .png.
        int color = stack.m_41782_()
                ? stack.m_41783_().m_128451_("GammaCapeColor") : 0;
        callback.setReturnValue(ResourceLocation.fromNamespaceAndPath(
                "noeabosses",
                "textures/gamma/cape/" + GammaPalette.name(color) + ".png"));
    }
}
