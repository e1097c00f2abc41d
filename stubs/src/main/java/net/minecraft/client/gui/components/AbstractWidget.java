// Stand-in for the game's widget: keeps position, size, message, tooltip, visibility and activity, and where it was last drawn
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    public boolean active = true;
    public boolean visible = true;
    protected float f_93625_ = 1.0F;
    private boolean focused;
    private Tooltip tooltip;
    private int tooltipDelay;
    /** Where the widget was last drawn: the pose it was rendered with, so a click can land on it as a pointer would. */
    private Matrix4f drawnWith;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game, no tooltip is shown after rendering; the tooltip and its delay are only
        // stored.
        if (isShown()) {
            // Keeping the pose matrix is not part of the game's widget; drawnCentre maps the
            // centre through it and falls back to unmapped coordinates before the first draw.
            this.drawnWith = new Matrix4f(graphics.m_280168_().m_85850_().m_252922_());
            this.f_93622_ = mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.f_93618_
                    && mouseY < this.y + this.f_93619_;
            m_87963_(graphics, mouseX, mouseY, partialTick);
        }
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** The middle of the widget in window coordinates, as it was last drawn. */
    public Vector3f drawnCentre() {
        Vector3f centre = new Vector3f(this.x + this.f_93618_ / 2.0F, this.y + this.f_93619_ / 2.0F, 0.0F);
        return this.drawnWith == null ? centre : this.drawnWith.transformPosition(centre);
    }

    protected abstract void m_168797_(NarrationElementOutput narrationElementOutput);

    protected void m_168802_(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.m_169146_(NarratedElementType.TITLE, this.message);
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        m_257544_(tooltip);
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component m_6035_() {
        return this.message;
    }

    public Component getMessage() {
        return m_6035_();
    }

    public void setTooltipDelay(int tooltipDelay) {
        this.tooltipDelay = tooltipDelay;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    public void m_7691_(double mouseX, double mouseY) {
    }

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (m_142518_() && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            // Goes straight to the click handler; the game plays the button click sound first.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    protected boolean m_7972_(int button) {
        return button == 0;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return m_142518_() && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return m_93680_(mouseX, mouseY);
    }

    public boolean m_198029_() {
        return this.f_93622_ || this.focused;
    }

    public boolean m_142518_() {
        return isShown() && this.f_93623_ && this.active;
    }

    protected boolean isShown() {
        return this.f_93624_ && this.visible;
    }

    @Override
    public boolean m_93696_() {
        return this.focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public int m_252754_() {
        return this.x;
    }

    public int getX() {
        return m_252754_();
    }

    public int m_252907_() {
        return this.y;
    }

    public int getY() {
        return m_252907_();
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public int m_5711_() {
        return this.f_93618_;
    }

    public int getWidth() {
        return m_5711_();
    }

    public int m_93694_() {
        return this.f_93619_;
    }

    public int getHeight() {
        return m_93694_();
    }
}
