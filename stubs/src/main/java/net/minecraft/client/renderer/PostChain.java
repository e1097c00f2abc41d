// Stand-in for the game's post effect chain: keeps its name and size, draws nothing
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
            ResourceLocation name) throws IOException {
        this.screenTarget = screenTarget;
        this.name = name.toString();
        this.screenWidth = screenTarget.viewWidth;
        this.screenHeight = screenTarget.viewHeight;
    }

    public void m_110025_(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * Processing draws nothing here, unlike the game, which runs each pass of the chain into its
     * targets.
     */
    public void m_110023_(float partialTicks) {
    }

    @Override
    public void close() {
    }
}
