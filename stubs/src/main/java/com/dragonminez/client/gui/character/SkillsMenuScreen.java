// Stand-in for the host mod's skills menu: the forms tree of the player's race, one entry a form, shown active where the player owns it; the general skills and the race's form skills, each with its level, its next price and a button that buys the next level
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SkillsMenuScreen extends BaseMenuScreen {
    private final Map<Button, TransformationsHelper.OrderedFormEntry> formsTree = new LinkedHashMap<>();
    private final Map<Button, String> skillRows = new LinkedHashMap<>();

    public SkillsMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.skills"));
    }

    private StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).orElse(null);
    }

    @Override
    protected void init() {
        buildFormsTree();
        buildSkillRows();
    }

    /** The skills catalog's skills allowed for the race, then the race's form skills. */
    private void buildSkillRows() {
        this.skillRows.clear();
        StatsData stats = stats();
        if (stats == null) return;
        String race = stats.getCharacter().getRaceName();
        SkillsConfig config = ConfigManager.getSkillsConfig();
        Set<String> names = new LinkedHashSet<>();
        for (String name : config.getSkills().keySet()) if (config.isSkillAllowedForRace(name, race)) names.add(name);
        RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
        if (character != null && character.getFormSkillsCosts() != null) names.addAll(character.getFormSkillsCosts().keySet());
        // Two columns of fifteen rows beside the forms tree.
        for (String name : names) {
            int row = this.skillRows.size();
            Button button = addRenderableWidget(Button.m_253074_(Component.m_237115_("skill.dragonminez." + name),
                            pressed -> NetworkHandler.sendToServer(new UpdateSkillC2S(name, UpdateSkillC2S.SkillAction.UPGRADE)))
                    .m_252794_(165 + row / 15 * 131, 8 + row % 15 * 15).m_253046_(60, 14).m_253136_());
            this.skillRows.put(button, name);
        }
    }

    private void buildFormsTree() {
        this.formsTree.clear();
        StatsData stats = stats();
        if (stats == null) return;
        int y = 10;
        for (TransformationsHelper.OrderedFormEntry entry : TransformationsHelper.getOrderedFormsForRace(stats.getCharacter().getRaceName(), List.of())) {
            Button button = addRenderableWidget(Button.m_253074_(Component.m_237115_("dmz.form." + entry.getGroupName() + "." + entry.getFormData().getName()), pressed -> { })
                    .m_252794_(20, y += 22).m_253046_(140, 20).m_253136_());
            this.formsTree.put(button, entry);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderFormsTree(graphics);
        renderSkillRows(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Each form is owned when the skill of its group's type has reached the form's place in the group. */
    private void renderFormsTree(GuiGraphics graphics) {
        StatsData stats = stats();
        if (stats == null) return;
        for (Map.Entry<Button, TransformationsHelper.OrderedFormEntry> shown : this.formsTree.entrySet()) {
            String group = shown.getValue().getGroupName();
            FormConfig config = ConfigManager.getFormGroup(stats.getCharacter().getRaceName(), group);
            String type = config == null || config.getFormType() == null || config.getFormType().isEmpty() ? group : config.getFormType();
            Skill skill = stats.getSkills().getSkill(TransformationsHelper.getSkillNameForType(type));
            int level = config == null ? 0 : List.copyOf(config.getForms().values()).indexOf(shown.getValue().getFormData());
            shown.getKey().f_93623_ = skill != null && skill.isUnlockedAt(level);
            ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/forms/" + shown.getValue().getFormData().getName() + ".png");
            graphics.m_280163_(icon, shown.getKey().getX() - 18, shown.getKey().getY() + 2, 0, 0, 16, 16, 16, 16);
        }
    }

    /** Each skill's level of its levels and the price of the next one; a level for sale at its price can be bought here, a form skill that a master sells can't. */
    private void renderSkillRows(GuiGraphics graphics) {
        StatsData stats = stats();
        if (stats == null) return;
        String race = stats.getCharacter().getRaceName();
        RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
        for (Map.Entry<Button, String> row : this.skillRows.entrySet()) {
            String name = row.getValue();
            List<Integer> prices = UpdateSkillC2S.prices(name, race);
            int level = stats.getSkills().getSkillLevel(name);
            RaceCharacterConfig.FormSkillCost formCost = ConfigManager.getSkillsConfig().getSkillCosts(name) != null || character == null
                    || character.getFormSkillsCosts() == null ? null : character.getFormSkillsCosts().get(name);
            int price = level < prices.size() ? prices.get(level) : -1;
            row.getKey().f_93623_ = price >= 0 && (formCost == null || !formCost.isBuyFromMaster());
            graphics.m_280488_(this.font, level + "/" + prices.size() + (price >= 0 ? "  " + price + " TP" : ""),
                    row.getKey().getX() + 62, row.getKey().getY() + 3, 0xFFFFFF);
        }
    }
}
