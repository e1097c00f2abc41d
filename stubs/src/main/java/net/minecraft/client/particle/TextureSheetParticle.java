// Stand-in for the game's textured particle: keeps its sprite
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Keeps the sprite only; the game's version also reads its texture coordinates from it.
 */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    protected void m_108337_(TextureAtlasSprite sprite) {
        this.f_108321_ = sprite;
    }

    public void m_108335_(SpriteSet sprites) {
        m_108337_(sprites.m_213979_(this.f_107223_));
    }

    public void m_108339_(SpriteSet sprites) {
        if (!this.f_107220_) {
            m_108337_(sprites.m_5819_(this.f_107224_, this.f_107225_));
        }
    }
}
