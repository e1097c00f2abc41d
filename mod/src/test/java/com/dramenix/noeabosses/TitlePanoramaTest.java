package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The title screen the game opens on shows the mod's panorama in place of the game's. */
class TitlePanoramaTest {
    @Test
    void theTitleScreenDrawsTheModsPanorama() {
        TextureManager textures = GameSession.get().minecraft().m_91097_();
        assertNotNull(textures.m_174786_(new ResourceLocation("noeabosses", "textures/gui/title/background/panorama_0.png"), null));
        assertNull(textures.m_174786_(new ResourceLocation("textures/gui/title/background/panorama_0.png"), null));
    }
}
