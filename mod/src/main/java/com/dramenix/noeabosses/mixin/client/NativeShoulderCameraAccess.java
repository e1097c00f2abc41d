/*
 * Exposes the over-shoulder camera's static curRight value to other client code.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.render.camera.OverShoulderCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = OverShoulderCamera.class, remap = false)
public interface NativeShoulderCameraAccess {
    /**
     * Mixin replaces this body with a read of curRight; the throw only runs if the mixin was not
     * applied.
     */
    @Accessor("curRight") static double noea$currentRight() { throw new AssertionError("Mixin not applied"); }
}
