// Stand-in for the host mod's skills menu: the forms tree of the player's race, one entry a form, shown active where the player owns it
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SkillsMenuScreen extends BaseMenuScreen {
    private final Map<Button, TransformationsHelper.OrderedFormEntry> formsTree = new LinkedHashMap<>();

    public SkillsMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.skills"));
    }

    private StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).orElse(null);
    }

    @Override
    protected void init() {
        buildFormsTree();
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
}
