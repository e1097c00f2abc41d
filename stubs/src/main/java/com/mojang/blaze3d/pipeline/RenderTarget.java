// Stand-in for the game's render target: keeps its size and stencil flag, draws nothing
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean f_83919_;
    private boolean stencilEnabled;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int f_83920_;
    protected int f_83923_;

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public void m_83941_(int width, int height, boolean clearError) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83917_ = width;
        this.f_83918_ = height;
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        this.clearChannels[0] = red;
        this.clearChannels[1] = green;
        this.clearChannels[2] = blue;
        this.clearChannels[3] = alpha;
    }

    public void m_83936_(int filterMode) {
        this.f_83920_ = filterMode;
    }

    public int m_83975_() {
        return this.f_83923_;
    }

    public void m_83930_() {
    }

    public void m_83945_(RenderTarget other) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83954_(boolean clearError) {
    }

    public boolean isStencilEnabled() {
        return this.stencilEnabled;
    }

    /**
     * Forge's RenderTarget also rebuilds its buffers at the current view size when stencil is
     * first enabled, but this stub only sets the flag.
     */
    public void enableStencil() {
        this.stencilEnabled = true;
    }
}
