/*
 * Keeps a client-side flag for whether the moon is destroyed, which accept sets and isDestroyed
 * reads, and lazily creates the 1×1 texture drawn in the moon's place.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class DeepSpaceMoonState {

	private static boolean destroyed;
	private static ResourceLocation transparentTexture;

	private DeepSpaceMoonState() {}

	public static void accept(boolean state) {destroyed = state;
	}

	public static boolean isDestroyed() {
		return destroyed;
	}

	// Lazily registers a single fully transparent pixel used in place of the moon.
	public static ResourceLocation transparentTexture() {
		// The texture is built and registered on the first call only, and later calls return the
		// cached ResourceLocation.
		if (transparentTexture == null) {
			NativeImage image = new NativeImage(1, 1, true);
			image.m_84988_(0, 0, 0);
			transparentTexture = Minecraft.m_91087_().m_91097_()
					.m_118490_("noea_destroyed_moon", new DynamicTexture(image));
		}
		return transparentTexture;
	}
}
