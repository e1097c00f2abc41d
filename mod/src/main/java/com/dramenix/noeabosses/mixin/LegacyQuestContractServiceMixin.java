/*
 * Guards QuestService's static quest actions with HEAD injections that cancel by setting a return
 * value. Each guard first asks noea$admitted whether the player's PlayerQuestData passed the
 * legacy id migration. Quest data that is not a QuestMigrationAdmission counts as admitted.
 * Starting a quest and NPC offers also ask LegacyQuestContracts whether an archived legacy
 * contract blocks the key. Reward claims also require ownership of noea_legacy213_ contracts and
 * reject canonical mirrors. A blocked action returns false or a translatable message key, and the
 * native body does not run.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.LegacyQuestContracts;
import com.dramenix.noeabosses.QuestMigrationAdmission;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks quest actions for unadmitted quest data and for archived legacy contracts. */
@Mixin(value = QuestService.class, remap = false)
public abstract class LegacyQuestContractServiceMixin
{
    /**
     * The order matters: unadmitted data gets the provenance message, so such a player never sees
     * the legacy-contract message. Leaving the callback unset lets the native blocker checks run.
     */
    @Inject(method = "describeStartBlocker", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$admitOnlyNativeNewContracts(ServerPlayer player, StatsData stats,
            QuestService.ResolvedQuest resolved, boolean positional, CallbackInfoReturnable<Component> callback)
    {
        if(!noea$admitted(stats.getPlayerQuestData()))
            callback.setReturnValue(Component.m_237115_("message.noeabosses.quest.provenance_required"));
        else if(LegacyQuestContracts.blocksNewAcceptance(stats.getPlayerQuestData(), resolved.questKey()))
            callback.setReturnValue(Component.m_237115_("message.noeabosses.quest.finish_legacy_contract"));
    }

    /**
     * Returns false under the same two conditions that block starting a quest, so a quest the
     * player cannot start is never offered by an NPC.
     */
    @Inject(method = "isOfferableNpcQuest", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$noDuplicateNpcOffer(String key, Quest quest, StatsData stats,
            CallbackInfoReturnable<Boolean> callback)
    {
        if(!noea$admitted(stats.getPlayerQuestData())
                || LegacyQuestContracts.blocksNewAcceptance(stats.getPlayerQuestData(), key))
            callback.setReturnValue(false);
    }

    @Inject(method = "claimAvailableRewards", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$requireContractOwnership(ServerPlayer player, Quest quest, String key,
            PlayerQuestData data, CallbackInfoReturnable<Boolean> callback)
    {
        // By operator precedence this is three alternatives: unadmitted data; a noea_legacy213_
        // key the data does not own; or a key recorded as a canonical mirror of a legacy contract.
        // Any one of them makes the claim return false.
        if(!noea$admitted(data) || key.startsWith("noea_legacy213_") && !LegacyQuestContracts.owns(data, key)
                || data instanceof QuestMigrationAdmission admission && admission.noea$isLegacyCanonicalMirror(key))
            callback.setReturnValue(false);
    }

    /**
     * Returning false here ends the turn-in before the native body can complete anything for
     * unadmitted data.
     */
    @Inject(method = "finishTurnIn", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$doNotCompleteUnadmittedProgress(ServerPlayer player, PlayerQuestData data,
            QuestService.ResolvedQuest resolved, String npc, List<ServerPlayer> participants,
            CallbackInfoReturnable<Boolean> callback)
    {
        if(!noea$admitted(data))
            callback.setReturnValue(false);
    }

    @Inject(method = "deliverOnInteract", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$doNotConsumeForUnadmittedProgress(ServerPlayer player, PlayerQuestData data,
            QuestService.ResolvedQuest resolved, String npc, int objective, CallbackInfoReturnable<Component> callback)
    {
        if(!noea$admitted(data))
            callback.setReturnValue(Component.m_237115_("message.noeabosses.quest.provenance_required"));
    }

    @Inject(method = "turnInQuest", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$guardTurnInBeforeDelivery(ServerPlayer player, String key, String npc,
            CallbackInfoReturnable<Component> callback)
    {
        // A player without the stats capability passes through to the native method. Only present,
        // unadmitted data is stopped.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if(stats != null && !noea$admitted(stats.getPlayerQuestData()))
            callback.setReturnValue(Component.m_237115_("message.noeabosses.quest.provenance_required"));
    }

    @Inject(method = "resummonQuest", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$guardResummon(ServerPlayer player, String key, CallbackInfoReturnable<Component> callback)
    {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if(stats != null && !noea$admitted(stats.getPlayerQuestData()))
            callback.setReturnValue(Component.m_237115_("message.noeabosses.quest.provenance_required"));
    }

    @Unique
    private static boolean noea$admitted(PlayerQuestData data)
    {
        // Data types that do not implement QuestMigrationAdmission are always admitted, while
        // mixed-in PlayerQuestData follows its stored migration flag.
        return !(data instanceof QuestMigrationAdmission admission) || admission.noea$allowNativeQuestMigration();
    }
}
