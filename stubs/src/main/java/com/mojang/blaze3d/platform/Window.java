// Stand-in for the game window: keeps its size and GUI scale
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(m_85385_(0, false));
    }

    /**
     * forceUnicode is ignored here, while the game's scale calculation raises an odd result to the
     * next even scale when it is set.
     */
    public int m_85385_(int requestedScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != requestedScale && scale < this.width && scale < this.height
                && this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
        int scaledWidth = (int) (this.width / scale);
        this.guiScaledWidth = this.width / scale > scaledWidth ? scaledWidth + 1 : scaledWidth;
        int scaledHeight = (int) (this.height / scale);
        this.guiScaledHeight = this.height / scale > scaledHeight ? scaledHeight + 1 : scaledHeight;
    }

    public int m_85441_() {
        return this.width;
    }

    public int m_85442_() {
        return this.height;
    }

    public int m_85445_() {
        return this.guiScaledWidth;
    }

    public int m_85446_() {
        return this.guiScaledHeight;
    }

    public long m_85439_() {
        return 0L;
    }
}
