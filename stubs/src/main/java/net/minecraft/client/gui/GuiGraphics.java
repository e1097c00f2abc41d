// Stand-in for the game's GUI draw context: keeps its pose stack and colour, takes draw calls and draws nothing, but records its fills, blits and text
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    /** The fills, blits and text taken, in order, as text; text with where it shows under the pose, as a pointer finds it. */
    private final List<String> drawn = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int m_280182_() {
        return this.minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return this.minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return this.pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    public void m_280262_() {
        this.bufferSource.m_109911_();
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
        this.color[0] = red;
        this.color[1] = green;
        this.color[2] = blue;
        this.color[3] = alpha;
    }

    /**
     * Records nothing, though the game draws a horizontal line as a fill, which is recorded here.
     */
    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    /**
     * Empty: no scissor is set, so later draws are never clipped, unlike in the game.
     */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
    }

    public void m_280618_() {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        m_280588_(minX, minY, maxX, maxY);
    }

    public void disableScissor() {
        m_280618_();
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        this.drawn.add(String.format("fill %d,%d to %d,%d #%08X", minX, minY, maxX, maxY, color));
    }

    /**
     * Gradient fills draw and record nothing.
     */
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    /**
     * Records nothing, though the game draws an outline as four fills.
     */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        text(text, x - font.m_92895_(text) / 2, y);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        m_280137_(font, text, x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        m_280653_(font, text, x, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        m_280137_(font, string(text), x, y, color);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        text(text, x, y);
        return text == null ? 0 : x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, string(text), x, y, color, dropShadow);
    }

    public void m_280554_(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, lineWidth)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    /**
     * No tooltip is drawn or recorded.
     */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
        this.drawn.add("blit " + texture + " " + width + "x" + height + " at " + x + "," + y);
    }

    private void text(String text, int x, int y) {
        if (text == null || text.isBlank()) return;
        Vector3f at = this.pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        this.drawn.add(String.format("text \"%s\" at %d,%d", text, Math.round(at.x()), Math.round(at.y())));
    }

    private static String string(FormattedCharSequence text) {
        StringBuilder characters = new StringBuilder();
        text.m_13731_((position, style, codePoint) -> characters.appendCodePoint(codePoint) != null);
        return characters.toString();
    }

    public List<String> drawn() {
        return List.copyOf(this.drawn);
    }

    /**
     * Sprite blits are not recorded, unlike texture blits.
     */
    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }
}
