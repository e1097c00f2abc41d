/*
 * Adds migration state to PlayerQuestData. On load, the save goes through LegacyQuestIdMigration,
 * a copy of the migrated payload is kept, and flags record whether native migration is allowed and
 * whether the status was EMPTY. On save, the kept payload is merged back as extras, or, when
 * migration was refused, returned instead of the native data. Its NoeaDmzQuestMigration receipt
 * backs the checks for contract ownership, reward policy and canonical mirrors.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.LegacyQuestContracts;
import com.dramenix.noeabosses.LegacyQuestIdMigration;
import com.dramenix.noeabosses.QuestMigrationAdmission;
import com.dragonminez.common.quest.PlayerQuestData;
import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps the loaded quest payload and only admits saves that passed the legacy id migration. */
@Mixin(value = PlayerQuestData.class, remap = false)
public abstract class LegacyQuestDataMixin implements QuestMigrationAdmission
{
    @Unique
    private CompoundTag noea$loadedQuestPayload = new CompoundTag();

    /**
     * Both flags default to true, so PlayerQuestData that is created fresh rather than
     * deserialized counts as admitted and current.
     */
    @Unique
    private boolean noea$allowNativeMigration = true;
    @Unique
    private boolean noea$createdWithCurrentQuestIds = true;

    @ModifyVariable(method = "deserializeNBT", at = @At("HEAD"), argsOnly = true, require = 1)
    private CompoundTag noea$migrateProvenLegacyIds(CompoundTag saved)
    {
        LegacyQuestIdMigration.Result migration = LegacyQuestIdMigration.prepare(saved);
        noea$loadedQuestPayload = migration.data().m_6426_();
        noea$allowNativeMigration = migration.allowNativeMigration();
        noea$createdWithCurrentQuestIds = "EMPTY".equals(migration.status());
        if(!noea$allowNativeMigration)
            LogUtils.getLogger().warn(
                "Quest source migration retained without native continuity changes: {}. "
                + "Offline source provenance is required.", migration.status());
        // When the migrated payload does not have a readable shape, the native code deserializes
        // an empty tag, so the quest data stays empty while the full payload is still kept for
        // saving.
        return LegacyQuestIdMigration.readablePayloadShape(migration.data())
                ? migration.data() : new CompoundTag();
    }

    @Inject(method = "serializeNBT", at = @At("RETURN"), cancellable = true, require = 1)
    private void noea$saveMigrationReceipt(CallbackInfoReturnable<CompoundTag> callback)
    {
        // A migratedFor marker is added only to admitted saves whose status was EMPTY, and it
        // never overwrites a value that is not blank.
        if(noea$allowNativeMigration && noea$createdWithCurrentQuestIds
                && callback.getReturnValue().m_128461_("migratedFor").isBlank())
            callback.getReturnValue().m_128359_("migratedFor", "2.2.0");
        // When migration is refused, the native output is thrown away and a copy of the loaded
        // payload is returned, so no change made by native code is saved.
        callback.setReturnValue(noea$allowNativeMigration
                ? LegacyQuestIdMigration.preserveExtras(noea$loadedQuestPayload, callback.getReturnValue())
                : noea$loadedQuestPayload.m_6426_());
    }

    @Override public boolean noea$allowNativeQuestMigration() { return noea$allowNativeMigration; }

    @Override public boolean noea$ownsLegacyContract(String id)
    {
        return noea$allowNativeMigration
                && noea$loadedQuestPayload.m_128469_("NoeaDmzQuestMigration")
                        .m_128469_("contracts").m_128441_(id);
    }

    @Override public boolean noea$hasReconciledRewardClaims()
    {
        return noea$allowNativeMigration && noea$loadedQuestPayload.m_128469_("NoeaDmzQuestMigration")
                .m_128451_("policyVersion") == 2;
    }

    @Override public boolean noea$isLegacyCanonicalMirror(String key)
    {
        CompoundTag receipt = noea$loadedQuestPayload.m_128469_("NoeaDmzQuestMigration");
        String alias = receipt.m_128469_("canonicalMirrors").m_128461_(key);
        PlayerQuestData data = (PlayerQuestData)(Object)this;
        // A key is a mirror only if it is the canonical form of its recorded alias and is
        // completed. The alias must also be either an owned, completed contract or a proven old
        // completion in the receipt.
        return noea$allowNativeMigration && key.equals(LegacyQuestContracts.canonical(alias))
                && data.isQuestCompleted(key) && (noea$ownsLegacyContract(alias)
                        && data.isQuestCompleted(alias)
                        || LegacyQuestContracts.isProvenOldCompletion(receipt, alias));
    }

    @Override public void noea$markLegacyCanonicalMirror(String key, String alias)
    {
        // A mirror is recorded only for an owned alias. The mirrors compound is put back into the
        // receipt because a missing one comes back as a new, unattached tag.
        if(!noea$ownsLegacyContract(alias)) return;
        CompoundTag receipt = noea$loadedQuestPayload.m_128469_("NoeaDmzQuestMigration");
        CompoundTag mirrors = receipt.m_128469_("canonicalMirrors");
        mirrors.m_128359_(key, alias);
        receipt.m_128365_("canonicalMirrors", mirrors);
    }

    @Inject(method = "completeQuest", at = @At("RETURN"), require = 1)
    private void noea$completeOriginalContract(String key, CallbackInfo callback)
    {
        LegacyQuestContracts.mirrorCompletion((PlayerQuestData)(Object)this, key);
    }

    @Inject(method = {"acceptQuest", "restartFailedQuest", "restartCompletedQuest"}, at = @At("HEAD"),
            cancellable = true, require = 1)
    private void noea$neverCreateOrReplayArchivedContract(String key, CallbackInfo callback)
    {
        // Refused saves and keys of archived contracts cancel the call before any quest state
        // changes. Otherwise, data whose status was EMPTY gets its migratedFor marker on its first
        // acceptance.
        if(!noea$allowNativeMigration || LegacyQuestContracts.blocksNewAcceptance(
                (PlayerQuestData)(Object)this, key)) callback.cancel();
        else if(noea$createdWithCurrentQuestIds && ((PlayerQuestData)(Object)this).getMigratedFor() == null)
            ((PlayerQuestData)(Object)this).setMigratedFor("2.2.0");
    }

    @Inject(method = {"acceptQuest", "restartFailedQuest", "restartCompletedQuest"}, at = @At("RETURN"),
            require = 1)
    private void noea$currentAcceptanceStartsANewRewardContract(String key, CallbackInfo callback)
    {
        // A fresh acceptance removes the key's mirror entry, so later reward claims for this key
        // are not rejected as a legacy mirror.
        if(noea$allowNativeMigration && ((PlayerQuestData)(Object)this).isQuestAccepted(key))
            noea$loadedQuestPayload.m_128469_("NoeaDmzQuestMigration")
                    .m_128469_("canonicalMirrors").m_128473_(key);
    }
}
