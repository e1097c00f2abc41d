/*
 * Extends the character customization screen. After the navigation buttons are built, it adds a
 * button that opens AlienFeaturesScreen. It also redirects the preset tab's slider positioning and
 * one label draw, so both move together for aliens. Each hook reads the race fresh through
 * AlienCreatorAccessor, so placement follows whatever race the screen's character has when the
 * hook runs.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.AlienFeaturesScreen;
import com.dramenix.noeabosses.client.DmzTextButton;
import com.dragonminez.client.gui.buttons.ColorSlider;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the alien anatomy button and, for aliens, moves the preset tab's chest slider and its label. */
@Mixin(value = CharacterCustomizationScreen.class, remap = false)
public abstract class AlienCreatorControlsMixin extends ScaledScreen {
    /**
     * Java requires this constructor because ScaledScreen takes a title. A mixin class is never
     * instantiated on its own.
     */
    protected AlienCreatorControlsMixin(Component title) {
        super(title);
    }

    @Inject(method = "initNavigationButtons", at = @At("TAIL"))
    private void noea$anatomy(CallbackInfo callback) {
        if ("alien".equalsIgnoreCase(((AlienCreatorAccessor) this).noea$character().getRaceName())) {
            // The button sits 158 units in from the right edge and is 146 wide, so it ends 12
            // units from the right. Passing this hands the current customization screen to the new
            // features screen.
            m_142416_(new DmzTextButton(getUiWidth() - 158, 24, 146, 20,
                    Component.m_237113_("Alien anatomy"),
                    () -> f_96541_.m_91152_(new AlienFeaturesScreen(this))));
        }
    }

    /**
     * No ordinal is given, so every ColorSlider.Builder position call inside initPresetTab passes
     * through this handler, not just one slider.
     */
    @Redirect(method = "initPresetTab", at = @At(value = "INVOKE", target = "Lcom/dragonminez/client/gui/buttons/ColorSlider$Builder;position(II)Lcom/dragonminez/client/gui/buttons/ColorSlider$Builder;"))
    private ColorSlider.Builder noea$chestSlider(ColorSlider.Builder builder, int x, int y) {
        boolean alien = "alien".equalsIgnoreCase(((AlienCreatorAccessor) this).noea$character().getRaceName());
        // Non-aliens keep the original coordinates. Aliens are placed 150 in from the right and 85
        // up from the bottom of the UI.
        return builder.position(alien ? getUiWidth() - 150 : x, alien ? getUiHeight() - 85 : y);
    }

    /**
     * Ordinal 1 selects the second drawCenteredStringWithBorder call in renderPresetText. Any
     * other label drawn by that method keeps its place.
     */
    @Redirect(method = "renderPresetText", at = @At(value = "INVOKE", target = "Lcom/dragonminez/client/util/TextUtil;drawCenteredStringWithBorder(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V", ordinal = 1))
    private void noea$chestLabel(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        boolean alien = "alien".equalsIgnoreCase(((AlienCreatorAccessor) this).noea$character().getRaceName());
        // For aliens the label is centred 100 in from the right and 10 units above the slider's y.
        TextUtil.drawCenteredStringWithBorder(graphics, font, text, alien ? getUiWidth() - 100 : x,
                alien ? getUiHeight() - 95 : y, color);
    }
}
