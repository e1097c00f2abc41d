/*
 * Mixin-generated getters return ViewArea's private chunk grid size along X, Y and Z, for the
 * planet-wrap code.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes ViewArea's chunk grid dimensions. */
@Mixin(ViewArea.class)
public interface PlanetWrapViewAccessor {
    @Accessor("chunkGridSizeX") int noea$sizeX();
    @Accessor("chunkGridSizeY") int noea$sizeY();
    @Accessor("chunkGridSizeZ") int noea$sizeZ();
}
