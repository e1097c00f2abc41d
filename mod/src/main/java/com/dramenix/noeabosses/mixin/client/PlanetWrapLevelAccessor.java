package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes LevelRenderer's private ViewArea for NOEA's planet-wrap render path. */
@Mixin(LevelRenderer.class)
public interface PlanetWrapLevelAccessor {
    @Accessor("viewArea")
    ViewArea noea$viewArea();
}
