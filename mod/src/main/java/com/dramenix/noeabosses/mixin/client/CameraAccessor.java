/*
 * Gives outside code write access to Camera: invokers for its setPosition and setRotation methods,
 * and accessor setters for the eyeHeight and eyeHeightOld fields, so callers can place and orient
 * the camera and set its eye height directly.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Client-only camera setters.
 */
@Mixin(Camera.class)
public interface CameraAccessor {
	@Invoker("setPosition")
	void noeabosses$setPosition(Vec3 pos);

	@Invoker("setRotation")
	void noeabosses$setRotation(float yaw, float pitch);

	@Accessor("eyeHeight")
	void noeabosses$setEyeHeight(float eyeHeight);

	@Accessor("eyeHeightOld")
	void noeabosses$setEyeHeightOld(float eyeHeightOld);
}
