/*
 * Lets the player change client-side effect settings, with one button per option. Each click
 * updates its config value, saves the owning spec at once and rebuilds the buttons so their labels
 * show the new value.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.UniverseEffectsConfig;
import com.dramenix.noeabosses.sense.SenseConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

public final class UniverseEffectsScreen extends Screen {
    public UniverseEffectsScreen() { super(Component.m_237113_("Universe effects")); }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean m_7043_() { return false; }

    private static String label(UniverseEffectsConfig.Visibility value) {
        return switch (value) {case ALL -> "All";case OTHERS -> "Others only";case OFF -> "Off";};
    }

    private void cycle(ForgeConfigSpec.EnumValue<UniverseEffectsConfig.Visibility> value) {
        UniverseEffectsConfig.Visibility[] values = UniverseEffectsConfig.Visibility.values();
        // Moves to the next constant in declaration order, wrapping from the last constant back to
        // the first.
        value.set(values[(value.get().ordinal() + 1) % values.length]);
        UniverseEffectsConfig.SPEC.save();
        m_232761_();
    }

    private void button(String text, int index, Runnable action) {
        // Buttons are 240 by 20 and centred, with rows 26 px apart starting 62 px above the
        // centre, so Done at index 4 sits 42 px below it.
        m_142416_(Button.m_253074_(Component.m_237113_(text), b -> action.run())
                .m_252987_(f_96543_ / 2 - 120, f_96544_ / 2 - 62 + index * 26, 240, 20).m_253136_());
    }

    @Override protected void m_7856_() {
        button("Shockwaves: " + label(UniverseEffectsConfig.SHOCKWAVES.get()), 0, () -> cycle(UniverseEffectsConfig.SHOCKWAVES));
        button("Sonic flight: " + label(UniverseEffectsConfig.SONIC.get()), 1, () -> cycle(UniverseEffectsConfig.SONIC));
        button("Boom volume: " + Math.round(UniverseEffectsConfig.BOOM_VOLUME.get() * 100) + "%", 2, () -> {
            double next = UniverseEffectsConfig.BOOM_VOLUME.get();
            // Volume steps by 0.25 and wraps to 0 from 0.99 upward: 0, 0.25, 0.5, 0.75, 1, then 0.
            // An off-step value such as 0.8 jumps to 1 first.
            UniverseEffectsConfig.BOOM_VOLUME.set(next >= 0.99D ? 0D : Math.min(1D, next + 0.25D));
            UniverseEffectsConfig.SPEC.save(); m_232761_();
        });
        button("Reduced motion: " + (SenseConfig.REDUCED_MOTION.get() ? "On" : "Off"), 3, () -> {
            SenseConfig.REDUCED_MOTION.set(!SenseConfig.REDUCED_MOTION.get());
            SenseConfig.CLIENT.save(); m_232761_();
        });
        button("Done", 4, this::m_7379_);
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The title and note are drawn before super, so the buttons render on top of them.
        m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 88, 0xE5F4FA);
        graphics.m_280137_(f_96547_, "Your view and sound only", f_96543_ / 2, f_96544_ / 2 + 82, 0xA3B9C2);
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }
}
