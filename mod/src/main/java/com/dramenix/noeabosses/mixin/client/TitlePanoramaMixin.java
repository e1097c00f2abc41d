/*
 * Once a TitleScreen finishes construction, its panorama renderer field is replaced with a
 * CenteredTitlePanoramaRenderer that wraps the addon's cube map. The constructor's other work is
 * left untouched.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CenteredTitlePanoramaRenderer;

import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Minecraft's own title panorama while preserving the title menu and
 * logo.
 */
@Mixin(TitleScreen.class)
public abstract class TitlePanoramaMixin {

    /**
     * A single static CubeMap is shared by every title screen; only the renderer that wraps it is
     * created per screen.
     */
    private static final CubeMap NOEA_PANORAMA = new CubeMap(ResourceLocation.fromNamespaceAndPath(
        "noeabosses", "textures/gui/title/background/panorama"));

    @Shadow @Final @Mutable private PanoramaRenderer f_96729_;

    @Inject(method = "<init>(ZLnet/minecraft/client/gui/components/LogoRenderer;)V", at = @At("TAIL"))
    private void noeabosses$installTitlePanorama(boolean fading, LogoRenderer logoRenderer,
            CallbackInfo callback) {
        // This runs at TAIL, so the constructor's own assignment has already happened and is
        // overwritten here.
        this.f_96729_ = new CenteredTitlePanoramaRenderer(NOEA_PANORAMA);
    }
}
