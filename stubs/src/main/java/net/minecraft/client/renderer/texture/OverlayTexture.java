// Stand-in for Minecraft's OverlayTexture: hurt/flash overlay coordinates
package net.minecraft.client.renderer.texture;

/**
 * Holds no texture, so close does nothing.
 */
public class OverlayTexture implements AutoCloseable {
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118090_(float u) {
        return (int) (u * 15.0F);
    }

    public static int m_118096_(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }

    @Override
    public void close() {
    }
}
