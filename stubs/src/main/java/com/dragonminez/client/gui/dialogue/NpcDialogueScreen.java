// Stand-in for the host mod's NPC dialogue screen: opened on a master or quest NPC, it names the NPC and lays out its choices: the master's skills, a quest NPC's quests to accept or hand in, and goodbye
package com.dragonminez.client.gui.dialogue;

import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.C2S.StartQuestC2S;
import com.dragonminez.common.network.C2S.TurnInQuestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class NpcDialogueScreen extends ScaledScreen {
    private final String npcId;
    private final int entityId;

    public NpcDialogueScreen(String npcId, int entityId) {
        super(Component.m_237115_("dialogue.dragonminez." + npcId));
        this.npcId = npcId;
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        layout();
    }

    private void layout() {
        m_169413_();
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.dialogue.skills"), button -> this.minecraft.m_91152_(new MastersSkillsScreen(this.npcId)))
                .m_252794_(this.width / 2 - 60, this.height - 60).m_253046_(120, 20).m_253136_());
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.dialogue.goodbye"), button -> onClose())
                .m_252794_(this.width / 2 - 60, this.height - 36).m_253046_(120, 20).m_253136_());
        if (this.minecraft.f_91073_ != null && this.minecraft.f_91073_.m_6815_(this.entityId) instanceof QuestNPCEntity) addQuests();
    }

    /**
     * A quest NPC offers the next quest of each saga, once the quests before it are done, and the turn-in of each finished
     * quest: accepted with its objectives done, or completed with rewards still to pay. Each choice asks the server.
     */
    private void addQuests() {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).orElse(null);
        if (stats == null) return;
        PlayerQuestData data = stats.getPlayerQuestData();
        Set<String> sagasOffered = new HashSet<>();
        int y = 40;
        for (String key : QuestRegistry.getAllQuests().keySet()) {
            QuestService.ResolvedQuest resolved = QuestService.resolveQuest(key);
            Saga saga = resolved.saga();
            if (saga == null) continue;
            Quest quest = resolved.quest();
            boolean completed = data.isQuestCompleted(key);
            boolean next = !completed && sagasOffered.add(saga.getId());
            Component label;
            Object request;
            if (completed ? hasRewardToPay(data, key, quest) : next && data.isQuestAccepted(key) && objectivesDone(data, key, quest)) {
                label = Component.m_237110_("gui.dragonminez.dialogue.quest.turn_in", saga.getName(), quest.getId());
                request = new TurnInQuestC2S(key, this.npcId);
            } else if (next && !data.isQuestAccepted(key)
                    && QuestAvailabilityChecker.isSagaQuestAvailable(quest, saga, saga.getQuests().indexOf(quest), stats)) {
                label = Component.m_237110_("gui.dragonminez.dialogue.quest.accept", saga.getName(), quest.getId());
                request = new StartQuestC2S(key);
            } else {
                continue;
            }
            addRenderableWidget(Button.m_253074_(label, button -> {
                NetworkHandler.sendToServer(request);
                layout();
            }).m_252794_(this.width / 2 - 100, y).m_253046_(200, 20).m_253136_());
            y += 24;
        }
    }

    private static boolean objectivesDone(PlayerQuestData data, String key, Quest quest) {
        for (int index = 0; index < quest.getObjectives().size(); index++) {
            if (data.getObjectiveProgress(key, index) < quest.getObjectiveRequired(data, key, index)) return false;
        }
        return true;
    }

    private static boolean hasRewardToPay(PlayerQuestData data, String key, Quest quest) {
        for (int index = 0; index < quest.getRewards().size(); index++) {
            if (!quest.getRewards().get(index).isPlaceholder() && !data.isRewardClaimed(key, index)) return true;
        }
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
