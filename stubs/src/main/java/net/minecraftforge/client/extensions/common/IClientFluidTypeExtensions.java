// Stand-in for Forge's client fluid type extensions: a fluid's textures, tint and fog colour.
package net.minecraftforge.client.extensions.common;

import org.joml.Vector3f;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Forge's interface, this stub lacks hooks such as the overlay texture.
 */
public interface IClientFluidTypeExtensions {
    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
            float darkenWorldAmount, Vector3f fluidFogColor) {
        return fluidFogColor;
    }
}
