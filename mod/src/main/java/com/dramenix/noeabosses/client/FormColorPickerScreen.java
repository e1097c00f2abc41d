/*
 * Edits one 24-bit colour through a hex box, three HSV sliders and harmony swatches, and passes
 * the result to the apply callback only when Use Colour is pressed. currentColor is the single
 * source of truth, and hueValue, saturationValue and brightnessValue mirror it as a whole-degree
 * hue and 0..100 percentages. Slider moves rebuild currentColor from those ints. Hex input, Reset
 * and swatches go through setCurrentColor, which derives the HSV values again and pushes them back
 * into every widget. The syncing flag stops those pushed values from firing the change callbacks a
 * second time.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.gui.buttons.ColorSlider;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FormColorPickerScreen extends Screen {

    private final Screen parent;

    private final Component channelName;

    /**
     * Reset returns to this value. Masking to the low 24 bits drops any alpha byte in the
     * argument.
     */
    private final int initialColor;

    private final IntConsumer apply;

    /**
     * Kept within 0..0xFFFFFF by every writer. The preview fill ORs an opaque alpha onto it only
     * at draw time.
     */
    private int currentColor;

    private int hueValue;

    private int saturationValue;

    private int brightnessValue;

    private int panelLeft;

    private int panelTop;

    private int panelWidth;

    private int panelHeight;

    /**
     * Computed once in m_7856_ and reused when rendering, so the palette labels line up with the
     * swatch buttons placed from the same numbers.
     */
    private int harmonyTop;

    private int harmonyHalf;

    private EditBox hex;

    private ColorSlider hue;

    private ColorSlider saturation;

    private ColorSlider brightness;

    /**
     * True while this class writes into a slider or the hex box, so the callbacks those writes
     * trigger return early instead of recomputing the colour.
     */
    private boolean syncing;

    public FormColorPickerScreen(Screen parent, Component channelName,
                                 int initialColor, IntConsumer apply) {
        super(Component.m_237113_("Capsule Corp Colour Lab"));
        this.parent = parent;
        this.channelName = channelName;
        this.initialColor = initialColor & 0xFFFFFF;
        this.currentColor = this.initialColor;
        this.apply = apply;
        // Fills the HSV ints before any widget exists, because m_7856_ seeds the sliders from
        // them.
        readCurrentHsv();
    }

    @Override
    protected void m_7856_() {
        // Panel size follows f_96543_ and f_96544_ but stays within fixed bounds. For f_96543_
        // 480, the value 468 caps to 440 and panelLeft becomes 20. panelTop never drops below 4,
        // even when the panel is taller than the space.
        panelWidth = Math.max(300, Math.min(440, f_96543_ - 12));
        panelHeight = Math.max(224, Math.min(250, f_96544_ - 8));
        panelLeft = (f_96543_ - panelWidth) / 2;
        panelTop = Math.max(4, (f_96544_ - panelHeight) / 2);

        hex = new EditBox(f_96547_, panelLeft + 58, panelTop + 31, 106, 20,
                Component.m_237113_("Hex colour"));
        hex.m_94199_(7);
        // Accepts only an optional leading # and up to six hex digits, so partial entries like #1A
        // are allowed while typing.
        hex.m_94153_(value -> value.matches("#?[0-9A-Fa-f]{0,6}"));
        hex.m_94151_(this::hexChanged);
        m_142416_(hex);

        int sliderX = panelLeft + 66;
        int sliderWidth = panelWidth - 78;
        // Each callback stores its own int before slidersChanged reads all three, so the
        // assignment has to come first.
        hue = slider(sliderX, panelTop + 64, sliderWidth, "Hue",
                0, 360, hueValue, value -> { hueValue = value; slidersChanged(); });
        saturation = slider(sliderX, panelTop + 86, sliderWidth, "Saturation",
                0, 100, saturationValue, value -> { saturationValue = value; slidersChanged(); });
        brightness = slider(sliderX, panelTop + 108, sliderWidth, "Value",
                0, 100, brightnessValue, value -> { brightnessValue = value; slidersChanged(); });
        // Runs after all three sliders exist, so the saturation and brightness gradients start
        // from the seeded hue and saturation.
        syncSliderGradients();

        harmonyTop = panelTop + 151;
        harmonyHalf = (panelWidth - 24) / 2;
        // Palettes are read by index, so there must be at least four of them. Each offsets array
        // gives one swatch per hue rotation for that row and column.
        List<FormColorHarmony.Palette> palettes = FormColorHarmony.palettes(currentColor);
        addPaletteButtons(0, harmonyTop, palettes.get(0), new float[] {-30.0F, 30.0F});
        addPaletteButtons(1, harmonyTop, palettes.get(1), new float[] {180.0F});
        addPaletteButtons(0, harmonyTop + 24, palettes.get(2), new float[] {150.0F, 210.0F});
        addPaletteButtons(1, harmonyTop + 24, palettes.get(3), new float[] {120.0F, 240.0F});

        // The three buttons sit in one row with 10-pixel gaps. panelWidth 440 gives buttonWidth
        // 134 and a right edge at panelLeft+430. The 72 floor only applies below a panelWidth of
        // 252.
        int buttonY = panelTop + panelHeight - 24;
        int buttonWidth = Math.max(72, (panelWidth - 36) / 3);
        m_142416_(Button.m_253074_(Component.m_237113_("Reset"),
                        button -> setCurrentColor(initialColor))
                .m_252987_(panelLeft + 8, buttonY, buttonWidth, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"),
                        button -> m_7379_())
                .m_252987_(panelLeft + 18 + buttonWidth, buttonY, buttonWidth, 18).m_253136_());
        // The only path that calls apply; every other way out leaves the caller's colour
        // untouched.
        m_142416_(Button.m_253074_(Component.m_237113_("Use Colour"), button -> {
                    apply.accept(currentColor);
                    f_96541_.m_91152_(parent);
                })
                .m_252987_(panelLeft + 28 + buttonWidth * 2, buttonY, buttonWidth, 18).m_253136_());
        // syncHex does nothing while hex is null, so the box is filled here once it exists.
        syncHex();
    }

    private ColorSlider slider(int x, int y, int width, String name, int minimum, int maximum,
                               int value, IntConsumer change) {
        ColorSlider result = new ColorSlider.Builder()
                .position(x, y)
                .size(width, 15)
                .range(minimum, maximum)
                .value(value)
                .message(Component.m_237113_(name))
                .onValueChange(change::accept)
                .build();
        return m_142416_(result);
    }

    /**
     * With panelWidth 440, harmonyHalf is 208, so column 1 starts at panelLeft+220 and its first
     * swatch at panelLeft+302. Further swatches follow 22 pixels apart.
     */
    private void addPaletteButtons(int column, int y, FormColorHarmony.Palette palette, float[] offsets) {
        int groupX = panelLeft + 12 + column * harmonyHalf;
        int swatchX = groupX + Math.min(82, harmonyHalf - 48);
        for (int index = 0; index < offsets.length; index++) {
            final float offset = offsets[index];
            int x = swatchX + index * 22;
            // Both the colour supplier and the click action rotate currentColor at call time, not
            // a captured value. Swatches therefore keep tracking the colour, and repeated clicks
            // chain rotations from the newest colour.
            m_142416_(new ColorSwatchButton(
                    x, y, 19, 18,
                    Component.m_237113_(palette.name() + " colour " + (index + 1)),
                    () -> FormColorHarmony.rotate(currentColor, offset),
                    () -> false,
                    () -> setCurrentColor(FormColorHarmony.rotate(currentColor, offset))));
        }
    }

    /**
     * Example: hue 120, saturation 50 and brightness 100 become Hsv(120, 0.5, 1.0) before
     * conversion to packed RGB.
     */
    private void slidersChanged() {
        if (syncing) return;
        currentColor = FormColorHarmony.toRgb(new FormColorHarmony.Hsv(
                hueValue,
                saturationValue / 100.0F,
                brightnessValue / 100.0F));
        syncSliderGradients();
        syncHex();
    }

    /**
     * The null checks cover calls made before the sliders are created.
     */
    private void syncSliderGradients() {
        if (saturation != null) saturation.setCurrentHue(hueValue);
        if (brightness != null) {
            brightness.setCurrentHue(hueValue);
            brightness.setCurrentSaturation(saturationValue);
        }
    }

    /**
     * Writes the sliders under syncing so their callbacks do not rebuild currentColor from the
     * rounded HSV ints. This keeps the exact RGB that was given.
     */
    private void setCurrentColor(int color) {
        currentColor = color & 0xFFFFFF;
        readCurrentHsv();
        syncing = true;
        if (hue != null) hue.setValue(hueValue);
        if (saturation != null) saturation.setValue(saturationValue);
        if (brightness != null) brightness.setValue(brightnessValue);
        syncing = false;
        syncSliderGradients();
        syncHex();
    }

    /**
     * Rounded values, so sending a colour through the sliders may not reproduce its exact RGB.
     */
    private void readCurrentHsv() {
        FormColorHarmony.Hsv hsv = FormColorHarmony.fromRgb(currentColor);
        hueValue = Math.round(hsv.hue());
        saturationValue = Math.round(hsv.saturation() * 100.0F);
        brightnessValue = Math.round(hsv.value() * 100.0F);
    }

    /**
     * Acts only on exactly six digits after an optional #, so #1A2 leaves the colour unchanged
     * until the entry is complete.
     */
    private void hexChanged(String value) {
        if (syncing) return;
        String clean = value.startsWith("#") ? value.substring(1) : value;
        if (clean.length() != 6) return;
        try { setCurrentColor(Integer.parseInt(clean, 16)); }
        catch (NumberFormatException ignored) {
        }
    }

    private void syncHex() {
        if (hex == null) return;
        syncing = true;
        // Uppercase and zero-padded, so 0x00FF7F becomes #00FF7F. syncing stops hexChanged from
        // parsing it again.
        hex.m_94144_(String.format(Locale.ROOT, "#%06X", currentColor));
        syncing = false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is backdrop, panel fills, then text. The superclass runs last, so its
        // output sits above the panel fills.
        m_280273_(graphics);
        graphics.m_280509_(panelLeft, panelTop,
                panelLeft + panelWidth, panelTop + panelHeight, 0xF2081020);
        graphics.m_280509_(panelLeft + 3, panelTop + 3,
                panelLeft + panelWidth - 3, panelTop + 25, 0xFF004C46);
        graphics.m_280653_(
                f_96547_,
                f_96539_,
                f_96543_ / 2,
                panelTop + 10,
                0xFF55FFFF);

        // A black frame two pixels wider on each side than the opaque preview fill drawn inside
        // it.
        graphics.m_280509_(panelLeft + 12, panelTop + 31,
                panelLeft + 50, panelTop + 51, 0xFF000000);
        graphics.m_280509_(panelLeft + 14, panelTop + 33,
                panelLeft + 48, panelTop + 49, 0xFF000000 | currentColor);

        // Example: currentColor 0x1A2B3C shows as RGB 26, 43, 60.
        int red = (currentColor >>> 16) & 0xFF;
        int green = (currentColor >>> 8) & 0xFF;
        int blue = currentColor & 0xFF;
        graphics.m_280056_(f_96547_, channelName.getString(),
                panelLeft + 174, panelTop + 32, 0xFFFFFFFF, false);
        graphics.m_280056_(f_96547_,
                "RGB " + red + ", " + green + ", " + blue,
                panelLeft + 174, panelTop + 43, 0xFFA7E8E5, false);

        graphics.m_280056_(f_96547_, "Hue", panelLeft + 12, panelTop + 68, 0xFFFFFFFF, false);
        graphics.m_280056_(f_96547_, "Saturation", panelLeft + 12, panelTop + 90, 0xFFFFFFFF, false);
        graphics.m_280056_(f_96547_, "Brightness", panelLeft + 12, panelTop + 112, 0xFFFFFFFF, false);

        graphics.m_280056_(f_96547_, "Matching colour suggestions",
                panelLeft + 12, panelTop + 136, 0xFF55FFFF, false);

        // Recomputed every frame from currentColor, so the row labels follow the colour without
        // rebuilding widgets.
        List<FormColorHarmony.Palette> palettes = FormColorHarmony.palettes(currentColor);
        drawPaletteLabel(graphics, 0, harmonyTop, palettes.get(0).name());
        drawPaletteLabel(graphics, 1, harmonyTop, palettes.get(1).name());
        drawPaletteLabel(graphics, 0, harmonyTop + 24, palettes.get(2).name());
        drawPaletteLabel(graphics, 1, harmonyTop + 24, palettes.get(3).name());

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawPaletteLabel(GuiGraphics graphics, int column, int y, String name) {
        graphics.m_280056_(f_96547_, name,
                panelLeft + 12 + column * harmonyHalf, y + 5, 0xFFFFFFFF, false);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
