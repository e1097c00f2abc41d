// Stand-in for the host mod's race selection screen: the character creator, a button per loaded race that gives the character the race's defaults, a confirm button that asks the server to create the character and a next button to the customisation; it draws the race's panorama behind a race carousel
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.config.RaceCharacterConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class RaceSelectionScreen extends ScaledScreen {
    private final Character character;
    private final Map<String, PanoramaRenderer> panoramas = new HashMap<>();
    /** How far the carousel still has to turn to the chosen race, from 1 down to 0. */
    private float carouselAnim;

    public RaceSelectionScreen(Character character) {
        super(Component.m_237115_("gui.dragonminez.race_selection"));
        this.character = character;
    }

    @Override
    protected void m_7856_() {
        int y = 20;
        for (String race : getAvailableRaces()) {
            m_142416_(Button.m_253074_(Component.m_237113_(race), button -> {
                this.character.setRace(race);
                applyRaceDefaults(race);
                this.carouselAnim = 1.0F;
            }).m_252794_(20, y).m_253136_());
            y += 22;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Confirm"), button -> {
            NetworkHandler.sendToServer(new CreateCharacterC2S(this.character.getRace()));
            this.f_96541_.m_91152_(null);
        }).m_252794_(20, y).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Next"), button -> this.f_96541_.m_91152_(new CharacterCustomizationScreen(this, this.character)))
                .m_252794_(20, y + 22).m_253136_());
    }

    private List<String> getAvailableRaces() {
        return new ArrayList<>(ConfigManager.getLoadedRaces());
    }

    /** The race's default colours from its character config. */
    private void applyRaceDefaults(String race) {
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
        if (config != null) {
            setIfGiven(config.getDefaultHairColor(), this.character::setHairColor);
            setIfGiven(config.getDefaultBodyColor(), this.character::setBodyColor);
            setIfGiven(config.getDefaultBodyColor2(), this.character::setBodyColor2);
            setIfGiven(config.getDefaultBodyColor3(), this.character::setBodyColor3);
            setIfGiven(config.getDefaultEye1Color(), this.character::setEye1Color);
            setIfGiven(config.getDefaultEye2Color(), this.character::setEye2Color);
            setIfGiven(config.getDefaultAuraColor(), this.character::setAuraColor);
        }
    }

    private static void setIfGiven(String value, Consumer<String> setter) {
        if (value != null) setter.accept(value);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        getPanorama(this.character.getRace()).m_110003_(partialTick, 1.0F);
        renderCarouselElements(graphics, this.f_96543_ / 2, this.f_96544_ / 2);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** The chosen race's name in the middle of the carousel, while the carousel turns to it. */
    private void renderCarouselElements(GuiGraphics graphics, int centerX, int centerY) {
        this.carouselAnim = Math.max(0.0F, this.carouselAnim - 0.1F);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(this.character.getRace()), centerX + (int) (this.carouselAnim * 40), centerY, 0xFFFFFF);
    }

    /** Each race's title panorama, made once. */
    private PanoramaRenderer getPanorama(String race) {
        return this.panoramas.computeIfAbsent(race, key -> new PanoramaRenderer(new CubeMap(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/background/" + key + "/panorama"))));
    }
}
