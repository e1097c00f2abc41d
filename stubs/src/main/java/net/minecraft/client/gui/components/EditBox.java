// Stand-in for the game's text field: keeps its value, cursor, limits, filter and responder
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            m_94144_(previous.m_94155_());
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /**
     * Empty: no cursor blink is counted, unlike the game's tick.
     */
    public void m_94120_() {
    }

    public void m_94144_(String text) {
        if (this.filter.test(text)) {
            this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
            this.cursorPos = this.value.length();
            onValueChange(this.value);
        }
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public String m_94155_() {
        return this.value;
    }

    public String getValue() {
        return m_94155_();
    }

    public void m_94164_(String text) {
        String inserted = this.value.substring(0, this.cursorPos) + text + this.value.substring(this.cursorPos);
        // Rejects the whole insertion when it would pass the limit; the game trims the text to fit
        // instead.
        if (inserted.length() > this.maxLength || !this.filter.test(inserted)) {
            return;
        }
        this.value = inserted;
        this.cursorPos += text.length();
        onValueChange(this.value);
    }

    private void onValueChange(String text) {
        if (this.responder != null) {
            this.responder.accept(text);
        }
    }

    private void deleteBack() {
        if (this.cursorPos == 0) {
            return;
        }
        String deleted = this.value.substring(0, this.cursorPos - 1) + this.value.substring(this.cursorPos);
        if (this.filter.test(deleted)) {
            this.value = deleted;
            this.cursorPos--;
            onValueChange(this.value);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Only backspace, arrows, Home and End are handled; the game also handles Delete,
        // selection and clipboard shortcuts.
        switch (keyCode) {
            case 259 -> {
                if (this.isEditable) {
                    deleteBack();
                }
                return true;
            }
            case 263 -> {
                this.cursorPos = Math.max(0, this.cursorPos - 1);
                return true;
            }
            case 262 -> {
                this.cursorPos = Math.min(this.value.length(), this.cursorPos + 1);
                return true;
            }
            case 268 -> {
                this.cursorPos = 0;
                return true;
            }
            case 269 -> {
                this.cursorPos = this.value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean m_94204_() {
        return isShown() && m_93696_() && this.isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_() || Character.isISOControl(codePoint) || codePoint == '\u00a7') {
            return false;
        }
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = isShown() && m_93680_(mouseX, mouseY);
        if (inside && button == 0) {
            // Always takes off the four-pixel border inset, bordered or not, and ignores
            // scrolling; the game subtracts it only for a bordered box.
            this.cursorPos = Math.min(this.value.length(), Math.max(0, (int) (mouseX - m_252754_() - 4) / Font.CHAR_WIDTH));
        }
        return inside;
    }

    /**
     * Empty, so colours, border flag and hint are stored but never used.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        m_168802_(narrationElementOutput);
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (this.value.length() > length) {
            this.value = this.value.substring(0, length);
            this.cursorPos = Math.min(this.cursorPos, length);
            onValueChange(this.value);
        }
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94205_(int color) {
        this.textColorUneditable = color;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }
}
