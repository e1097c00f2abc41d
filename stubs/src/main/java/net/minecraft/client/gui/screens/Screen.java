// Stand-in for the game's screen: keeps its title, size, children and renderables; init, render and close joined under both names
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Fields that the code reads under both their SRG and mapped names are kept in pairs and set together in
 * {@link #m_6575_}; methods overridden under both names call one another one way only (the SRG form
 * calls the mapped one), so either override is the one that runs.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> f_169369_ = new ArrayList<>();
    public final List<Renderable> renderables = this.f_169369_;
    protected Minecraft f_96541_;
    protected Minecraft minecraft;
    protected Font f_96547_;
    protected Font font;
    public int f_96543_;
    public int width;
    public int f_96544_;
    public int height;
    private GuiEventListener initialFocus;

    protected Screen(Component title) {
        this.f_96539_ = title;
        this.title = title;
    }

    public static boolean m_96638_() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return InputConstants.m_84830_(window, 340) || InputConstants.m_84830_(window, 344);
    }

    public Component m_96636_() {
        return this.f_96539_;
    }

    public Component getTitle() {
        return m_96636_();
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = this.f_96547_;
        this.f_96543_ = width;
        this.width = width;
        this.f_96544_ = height;
        this.height = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
        if (this.initialFocus != null) {
            m_7522_(this.initialFocus);
        }
        // Forge's Screen also posts a cancellable ScreenEvent.Init.Pre before init. Here only
        // Init.Post is posted, so nothing can cancel init.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this.children, this::addEventWidget,
                this::m_169411_));
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            this.f_169369_.add(renderable);
        }
        if (listener instanceof NarratableEntry narratable) {
            this.narratables.add(narratable);
        }
        this.children.add(listener);
    }

    public final void init(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(this.f_169369_)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        renderBackground(graphics);
    }

    /**
     * Draws nothing. Minecraft's draws a dark gradient over a level, or the dirt texture
     * otherwise, and posts Forge's background event.
     */
    public void renderBackground(GuiGraphics graphics) {
    }

    public void m_86600_() {
        tick();
    }

    public void tick() {
    }

    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        this.f_96541_.m_91152_(null);
    }

    public void m_7861_() {
        removed();
    }

    public void removed() {
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean m_6913_() {
        return shouldCloseOnEsc();
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Minecraft's Screen also moves focus on Tab and the arrow keys before passing keys on;
        // this stub does not.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        this.f_169369_.add(widget);
        return m_7787_(widget);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    protected <T extends Renderable> T m_169394_(T renderable) {
        this.f_169369_.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T listener) {
        this.children.add(listener);
        this.narratables.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            this.f_169369_.remove(renderable);
        }
        if (listener instanceof NarratableEntry narratable) {
            this.narratables.remove(narratable);
        }
        this.children.remove(listener);
    }

    protected void m_169413_() {
        this.f_169369_.clear();
        this.children.clear();
        this.narratables.clear();
    }

    protected void clearWidgets() {
        m_169413_();
    }

    protected void m_264313_(GuiEventListener listener) {
        this.initialFocus = listener;
        m_7522_(listener);
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return this.children;
    }

    public List<? extends GuiEventListener> children() {
        return m_6702_();
    }
}
