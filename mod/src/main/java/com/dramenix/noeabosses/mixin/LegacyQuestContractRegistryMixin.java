/*
 * Hooks QuestRegistry.loadAll just before it calls buildIndexes, so legacy contracts that players
 * already accepted are added to the quest collection from RealisticQuestRegistryMixin while the
 * indexes can still include them.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.LegacyQuestContracts;
import com.dragonminez.common.quest.QuestRegistry;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers already accepted legacy contracts before the quest indexes are built. */
@Mixin(value = QuestRegistry.class, remap = false)
public abstract class LegacyQuestContractRegistryMixin
{
    /**
     * With require = 1, the mixin fails to apply if loadAll stops calling buildIndexes, instead of
     * silently skipping registration.
     */
    @Inject(method = "loadAll", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/quest/QuestRegistry;buildIndexes()V"), require = 1)
    private static void noea$registerAlreadyAcceptedContracts(MinecraftServer server, CallbackInfo callback)
    {
        LegacyQuestContracts.register(RealisticQuestRegistryMixin.noea$quests());
    }
}
