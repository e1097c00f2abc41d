/*
 * Runs inside QuestEvents.onEntityKill just before creditQuestKill, without cancelling it. It
 * gives kill-objective progress to the killer's nearby party members when the victim is tagged
 * with a film quest that the killer has not accepted. The victim's persistent tags supply the
 * quest key, owner and objective index, which are checked against the quest resolved by
 * QuestService before processKillObjectives runs per member.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingCompatibility;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestParty;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.server.events.QuestEvents;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shares a film helper's kill with nearby party members who accepted the quest. */
@Mixin(value = QuestEvents.class, remap = false)
public abstract class SparkingFilmPartyCreditMixin {
    /**
     * Bound to QuestEvents' private kill-objective handler, so shared credit goes through the same
     * objective logic as an ordinary kill.
     */
    @Shadow
    private static void processKillObjectives(ServerPlayer player, PlayerQuestData progress, String questKey, Quest quest,
                                             LivingEntity enemy, List<ServerPlayer> party) {
        throw new AssertionError();
    }

    @Inject(method = "onEntityKill(Lnet/minecraftforge/event/entity/living/LivingDeathEvent;)V",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/server/events/QuestEvents;creditQuestKill(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/LivingEntity;)V"))
    private static void noea$shareFilmHelperKill(LivingDeathEvent event, CallbackInfo callback) {
        // Canceled deaths are skipped, and the source's m_7639_ result must be a ServerPlayer.
        if (event.isCanceled() || !(event.getSource().m_7639_() instanceof ServerPlayer helper)) return;
        LivingEntity enemy = event.getEntity();
        CompoundTag tags = enemy.getPersistentData();
        String questKey = tags.m_128461_("dmz_quest_key");
        // Tag type 3 is an int tag
        if (!SparkingCompatibility.isFilmQuest(questKey) || !SparkingCompatibility.supportedVersion()
                || helper.m_9236_() != enemy.m_9236_()
                || !ConfigManager.getServerConfig().getGameplay().getStoryModeEnabled()
                || !tags.m_128425_("dmz_quest_objective_index", 3)) return;

        PlayerQuestData helperProgress = QuestParty.questData(helper);
        // Only a helper who has not accepted the quest shares credit. A helper with no quest data
        // is skipped too.
        if (helperProgress == null || helperProgress.isQuestAccepted(questKey)) return;
        String owner = tags.m_128461_("dmz_quest_owner");
        List<ServerPlayer> party = PartyManager.getAllPartyMembers(helper);
        // The owner tag must be set, must not be the helper, and must match someone in the
        // helper's party. An empty tag returns at once.
        if (owner.isEmpty() || helper.m_20149_().equals(owner)
                || party.stream().noneMatch(member -> member.m_20149_().equals(owner))) return;

        QuestService.ResolvedQuest resolved = QuestService.resolveQuest(questKey);
        int objectiveIndex = tags.m_128451_("dmz_quest_objective_index");
        // The tagged index must fall inside the quest's objective list and point at a
        // KillObjective. For example, with 3 objectives only indices 0 to 2 pass.
        if (resolved == null || objectiveIndex < 0 || objectiveIndex >= resolved.quest().getObjectives().size()
                || !(resolved.quest().getObjectives().get(objectiveIndex) instanceof KillObjective)) return;

        // Credit goes only to members returned by nearbyMembers, while processKillObjectives is
        // given the full party list from getAllPartyMembers.
        for (ServerPlayer member : QuestParty.nearbyMembers(helper)) {
            if (member == helper) continue;
            PlayerQuestData progress = QuestParty.questData(member);
            if (progress != null && progress.isQuestAccepted(questKey)) {
                int required = resolved.quest().getObjectiveRequired(progress, questKey, objectiveIndex);
                // Members who already meet the requirement are skipped. For example, with 5
                // required and progress 5, nothing is processed.
                if (progress.getObjectiveProgress(questKey, objectiveIndex) < required)
                    processKillObjectives(member, progress, questKey, resolved.quest(), enemy, party);
            }
        }
    }
}
