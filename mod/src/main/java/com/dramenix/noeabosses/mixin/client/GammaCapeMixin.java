/*
 * Makes the Dragon Minez cape layer see a cape on Gamma players: for the armorBody bone it returns
 * a freshly built stack of Gamma's cape item instead of the stock armor lookup. The color stored
 * in that stack's tag is what GammaCapeTextureMixin later reads back to choose the texture file.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.GammaArmorItems;
import com.dramenix.noeabosses.GammaData;
import com.dragonminez.client.render.layer.DMZCapeLayer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.object.GeoBone;

@Mixin(value = DMZCapeLayer.class, remap = false)
public abstract class GammaCapeMixin {

    /**
     * The body cape is a GeckoLib layer, not an ArmorItem. Supply a virtual
     * item stack carrying Gamma's persisted cape color so DMZ renders the cape.
     */
    @Inject(method =
            "getArmorItemForBone(Lsoftware/bernie/geckolib/cache/object/GeoBone;"
                    + "Lnet/minecraft/client/player/AbstractClientPlayer;)"
                    + "Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$virtualCape(GeoBone bone,
                                    AbstractClientPlayer player,
                                    CallbackInfoReturnable<ItemStack> callback) {
        // Only the armorBody bone gets the virtual cape; every other bone falls through to the
        // stock lookup.
        if (!"armorBody".equals(bone.getName())) return;
        StatsData stats = (StatsData) StatsProvider.get(
                StatsCapability.INSTANCE, player).orElse(null);
        // Players who are not Gamma keep the stock armor lookup.
        if (!CustomFormVisualIdentity.gamma(stats)) return;
        GammaData data = GammaData.get(player);
        ItemStack cape = new ItemStack(GammaArmorItems.cape(data.gammaCapeColor));
        // The color picks the item and is also written under GammaCapeColor, the key the texture
        // mixin reads; a new stack is built on every call.
        cape.m_41784_().m_128405_("GammaCapeColor", data.gammaCapeColor);
        callback.setReturnValue(cape);
    }
}
