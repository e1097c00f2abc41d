// Stand-in for the host mod's character customisation screen: edits the given character tab by tab (preset, hair, eyes), back to its parent screen or forward to the next tab; the last one sends the looks to the server and creates a new character; it draws the race's panorama behind
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.buttons.ColorSlider;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import com.dragonminez.common.network.C2S.UpdateCharacterC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CharacterCustomizationScreen extends ScaledScreen {
    public enum Tab {
        PRESET, HAIR, EYES
    }

    private final Screen parent;
    private final Character character;
    private final Map<String, PanoramaRenderer> panoramas = new HashMap<>();
    private List<Tab> activeTabs = List.of(Tab.values());
    private int currentTabIndex;

    public CharacterCustomizationScreen(Screen parent, Character character) {
        super(Component.m_237115_("gui.dragonminez.customization"));
        this.parent = parent;
        this.character = character;
    }

    @Override
    protected void m_7856_() {
        this.currentTabIndex = Math.min(this.currentTabIndex, this.activeTabs.size() - 1);
        reloadPreviewFormOptions();
        refreshScreenWidgets();
    }

    public void reloadPreviewFormOptions() {
    }

    /** Lays the screen out again: the tab buttons, the open tab's controls and the navigation. */
    private void refreshScreenWidgets() {
        m_169413_();
        for (int index = 0; index < this.activeTabs.size(); index++) {
            int tab = index;
            m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.customization.tab." + this.activeTabs.get(index).name().toLowerCase(Locale.ROOT)), button -> {
                this.currentTabIndex = tab;
                refreshScreenWidgets();
            }).m_252794_(12 + index * 78, 4).m_253046_(74, 20).m_253136_());
        }
        switch (this.activeTabs.get(this.currentTabIndex)) {
            case PRESET -> initPresetTab();
            case HAIR -> initHairTab();
            case EYES -> initEyesTab(40);
        }
        initNavigationButtons();
    }

    private void initNavigationButtons() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.back"), button -> m_7379_())
                .m_252794_(12, getUiHeight() - 28).m_253046_(74, 20).m_253136_());
        boolean last = this.currentTabIndex == this.activeTabs.size() - 1;
        m_142416_(Button.m_253074_(Component.m_237115_(last ? "gui.dragonminez.finish" : "gui.dragonminez.next"), button -> {
            if (last) {
                finish();
            } else {
                this.currentTabIndex++;
                refreshScreenWidgets();
            }
        }).m_252794_(getUiWidth() - 86, getUiHeight() - 28).m_253046_(74, 20).m_253136_());
    }

    private void initPresetTab() {
        m_142416_(new ColorSlider.Builder().position(20, 60).range(0, 3).value(this.character.getBodyType())
                .message(Component.m_237115_("gui.dragonminez.customization.body_type")).onValueChange(this.character::setBodyType).build());
        m_142416_(new ColorSlider.Builder().position(20, 100).range(0, 20).value(this.character.getEyesType())
                .message(Component.m_237115_("gui.dragonminez.customization.face")).onValueChange(this.character::setEyesType).build());
    }

    private void initHairTab() {
        m_142416_(new ColorSlider.Builder().position(20, 60).range(0, 30).value(this.character.getHairId())
                .message(Component.m_237115_("gui.dragonminez.customization.hair")).onValueChange(this.character::setHairId).build());
    }

    private void initEyesTab(int startY) {
        m_142416_(new ColorSlider.Builder().position(45, startY + 20).range(0, 20).value(this.character.getEyesType())
                .message(Component.m_237115_("gui.dragonminez.customization.eyes")).onValueChange(this.character::setEyesType).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        getPanorama(this.character.getRace()).m_110003_(partialTick, 1.0F);
        if (this.activeTabs.get(this.currentTabIndex) == Tab.PRESET) renderPresetText(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Each race's title panorama, made once. */
    private PanoramaRenderer getPanorama(String race) {
        return this.panoramas.computeIfAbsent(race, key -> new PanoramaRenderer(new CubeMap(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/background/" + key + "/panorama"))));
    }

    private void renderPresetText(GuiGraphics graphics) {
        TextUtil.drawCenteredStringWithBorder(graphics, this.font, Component.m_237115_("gui.dragonminez.customization.body_type"), 95, 50, 0xFFFFFF);
        TextUtil.drawCenteredStringWithBorder(graphics, this.font, Component.m_237115_("gui.dragonminez.customization.face"), 95, 90, 0xFFFFFF);
    }

    /** Sends the looks to the server. */
    private void syncCharacter() {
        CompoundTag appearance = new CompoundTag();
        this.character.saveAppearance(appearance);
        NetworkHandler.sendToServer(new UpdateCharacterC2S(appearance));
    }

    /** Sends the looks, creates the character when it is new, and closes the creator. */
    private void finish() {
        syncCharacter();
        boolean created = StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).map(stats -> stats.getStatus().isHasCreatedCharacter()).orElse(true);
        if (!created) NetworkHandler.sendToServer(new CreateCharacterC2S(this.character.getRace()));
        this.minecraft.m_91152_(null);
    }

    @Override
    public void m_7379_() {
        this.minecraft.m_91152_(this.parent);
    }
}
