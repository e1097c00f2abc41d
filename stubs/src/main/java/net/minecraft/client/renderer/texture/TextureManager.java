// Stand-in for the game's texture manager: keeps registered textures by id
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void m_118495_(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture previous = this.byPath.put(path, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /** getTexture: the texture of that id, loaded the first time it is asked for. */
    public AbstractTexture m_118506_(ResourceLocation path) {
        return this.byPath.computeIfAbsent(path, SimpleTexture::new);
    }

    /** getTexture: the texture of that id if it was loaded, else the default. */
    public AbstractTexture m_174786_(ResourceLocation path, AbstractTexture fallback) {
        return this.byPath.getOrDefault(path, fallback);
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int count = this.prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, count));
        m_118495_(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation path) {
        AbstractTexture texture = this.byPath.remove(path);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        this.byPath.values().forEach(AbstractTexture::close);
        this.byPath.clear();
    }
}
