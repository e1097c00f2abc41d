// Stand-in for a sprite of a texture atlas: keeps its name and uv bounds
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * Offers no getters for its uv bounds, unlike the game's sprite.
 */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0,
            float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + this.name + "'}";
    }
}
