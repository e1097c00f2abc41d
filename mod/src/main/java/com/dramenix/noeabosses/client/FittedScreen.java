/*
 * Draws a subclass's panel, laid out in a fixed panelWidth by panelHeight space, at the offset and
 * scale that UiCanvas.fit picks for the current window, and converts each pointer event's
 * coordinates back into that space before passing it on. m_7856_ rebuilds canvas first, then calls
 * m_169413_ and initPanel. m_88315_ applies canvas around renderPanel and super, and the pointer
 * overrides convert through canvas.localX and localY. Subclasses work only in panel coordinates
 * through initPanel and renderPanel, because the setup and drawing methods are final.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen base that renders a panel of fixed virtual size fitted into the
 * window, then maps every pointer event back into the panel's coordinates.
 */
public abstract class FittedScreen extends Screen {
    private final int panelWidth;
    private final int panelHeight;
    /**
     * Starts at offset 0,0 and scale 1, so canvas() and the pointer overrides work before the
     * first m_7856_; that method replaces it on every call.
     */
    private UiCanvas canvas = new UiCanvas(0D, 0D, 1D);

    protected FittedScreen(final Component title,
                           final int panelWidth,
                           final int panelHeight) {
        super(title);
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
    }

    public final UiCanvas canvas() {
        return canvas;
    }

    @Override
    protected final void m_7856_() {
        // The canvas is rebuilt from the current f_96543_ and f_96544_ before m_169413_ and
        // initPanel run, so widgets placed in initPanel are positioned against the new fit.
        canvas = UiCanvas.fit(f_96543_, f_96544_, panelWidth, panelHeight);
        m_169413_();
        initPanel();
    }

    /** Place child widgets in the panel's own virtual coordinates. */
    protected abstract void initPanel();

    /** Paint decorative content in virtual coordinates. */
    protected abstract void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override
    public final void m_88315_(final GuiGraphics graphics,
                               final int mouseX,
                               final int mouseY,
                               final float partialTick) {
        // m_280273_ is called before the translate and scale are applied, so canvas.x, canvas.y
        // and canvas.scale do not affect it.
        m_280273_(graphics);
        // The first and last m_280168_ calls bracket the translate and scale, so renderPanel and
        // super see the canvas transform and it does not carry past this method.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(canvas.x(), canvas.y(), 0D);
        graphics.m_280168_().m_85841_((float) canvas.scale(), (float) canvas.scale(), 1F);
        // Window mouse coordinates are converted to panel units and truncated to int, so
        // renderPanel and the widgets compare against the same coordinates they were laid out in.
        int virtualMouseX = (int) canvas.localX(mouseX);
        int virtualMouseY = (int) canvas.localY(mouseY);
        renderPanel(graphics, virtualMouseX, virtualMouseY, partialTick);
        super.m_88315_(graphics, virtualMouseX, virtualMouseY, partialTick);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        return super.m_6375_(canvas.localX(mouseX), canvas.localY(mouseY), button);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button) {
        return super.m_6348_(canvas.localX(mouseX), canvas.localY(mouseY), button);
    }

    @Override
    public boolean m_7979_(final double mouseX,
                           final double mouseY,
                           final int button,
                           final double deltaX,
                           final double deltaY) {
        // Drag deltas are divided by scale so they are in panel units as well; with scale 2, a
        // 10-pixel drag becomes 5. The scroll delta in m_6050_ is passed through unchanged.
        return super.m_7979_(
                canvas.localX(mouseX),
                canvas.localY(mouseY),
                button,
                deltaX / canvas.scale(),
                deltaY / canvas.scale());
    }

    @Override
    public boolean m_6050_(final double mouseX,
                           final double mouseY,
                           final double scrollDelta) {
        return super.m_6050_(canvas.localX(mouseX), canvas.localY(mouseY), scrollDelta);
    }

    @Override
    public void m_94757_(final double mouseX, final double mouseY) {
        super.m_94757_(canvas.localX(mouseX), canvas.localY(mouseY));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
