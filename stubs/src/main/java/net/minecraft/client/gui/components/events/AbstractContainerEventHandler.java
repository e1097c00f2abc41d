// Stand-in for a screen part holding children: keeps the focused child
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isDragging;

    @Override
    public boolean m_7282_() {
        return this.isDragging;
    }

    @Override
    public void m_7897_(boolean dragging) {
        this.isDragging = dragging;
    }

    @Override
    public GuiEventListener m_7222_() {
        return this.focused;
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        if (this.focused != null) {
            this.focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        this.focused = listener;
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return this.focused != null;
    }
}
