/*
 * Gives every native Techniques object a NativeTechniquePreservation state for records native code
 * cannot read. On load, native decodes only the readable part while the state keeps the rest. On
 * save, the retained records are merged back into native output. Every native change that could
 * overwrite, remove, select, run or reset a retained technique or its slot is checked at its head
 * against this state, then cancelled or answered with false. TechniquePersistenceAdmission lets
 * other code reach the state from a Techniques instance.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeTechniquePreservation;
import com.dramenix.noeabosses.TechniquePersistenceAdmission;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Techniques.class, remap = false)
public abstract class NativeTechniquePersistenceMixin implements TechniquePersistenceAdmission {
    /**
     * Starts from an empty CompoundTag, so an object that is never loaded still has a non-null
     * state for the guards to query.
     */
    @Unique
    private NativeTechniquePreservation noea$preservation = new NativeTechniquePreservation(new CompoundTag());

    @Override
    public NativeTechniquePreservation noea$techniquePreservation() {
        return noea$preservation;
    }

    // =========================================================================
    //  Native decodes only the readable part. Unrecognized records are kept
    //  aside by the preservation state.
    // =========================================================================
    @ModifyVariable(method = "load", at = @At("HEAD"), argsOnly = true,
            require = 1)
    private CompoundTag noea$decodeOnlyRecognizedTypes(CompoundTag data) {
        // The state is replaced on every load, not updated, so records kept from an earlier load
        // survive only if the new data carries them.
        noea$preservation = NativeTechniquePreservation.forNativeLoad(data);
        return noea$preservation.readable();
    }

    // =========================================================================
    //  Merge the retained records back into the native save output.
    // =========================================================================
    @Inject(method = "save", at = @At("RETURN"), cancellable = true,
            require = 1)
    private void noea$retainOpaqueRecords(CallbackInfoReturnable<CompoundTag> callback) {
        // Runs at every return of save, so whatever tag native builds passes through merge, and
        // callers receive the merged result.
        callback.setReturnValue(noea$preservation.merge(callback.getReturnValue()));
    }

    // =========================================================================
    //  Carry the retained records along when native data is copied.
    // =========================================================================
    @Inject(method = "copyFrom", at = @At("RETURN"), require = 1)
    private void noea$copyAdmissionWithNativeData(Techniques source, CallbackInfo callback) {
        // state(source) may return null. In that case the fallback gives this object a fresh empty
        // state instead of keeping its old one, so a copy never holds records the source lacked.
        NativeTechniquePreservation sourceState = NativeTechniquePreservation.state(source);
        noea$preservation = sourceState == null
                ? new NativeTechniquePreservation(new CompoundTag())
                : sourceState.copy();
    }

    // =========================================================================
    //  Refuse native changes that would replace, remove, select or run a
    //  retained technique or its slot.
    // =========================================================================
    @Inject(method = "unlockTechnique", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noOpaqueReplacement(TechniqueData technique, CallbackInfo callback) {
        // A null technique skips the check and goes straight to native unlockTechnique.
        if (technique != null && noea$preservation.blocksReplacement(technique)) {
            callback.cancel();
        }
    }
    @Inject(method = {"equipTechnique", "equipOrSwapTechnique"}, at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noOpaqueSlotReplacement(int slot, String techniqueId, CallbackInfo callback) {
        // Either a blocked slot or a blocked ID is enough to cancel; both equip methods share this
        // one guard.
        if (noea$preservation.blocksSlot(slot) || noea$preservation.blocksId(techniqueId)) {
            callback.cancel();
        }
    }

    @Inject(method = {"removeTechnique", "startTechniqueCharge"}, at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noOpaqueRemovalOrExecution(String techniqueId, CallbackInfo callback) {
        // The same ID check covers both removing a technique and starting its charge.
        if (noea$preservation.blocksId(techniqueId)) {
            callback.cancel();
        }
    }

    @Inject(method = "selectSlot", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noOpaqueSelection(int slot, CallbackInfo callback) {
        if (noea$preservation.blocksSlot(slot)) {
            callback.cancel();
        }
    }

    @Inject(method = "clearAllTechniques", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noSilentOpaqueReset(CallbackInfo callback) {
        // Any retained record blocks a full clear, whatever the slots hold.
        if (noea$preservation.hasOpaque()) {
            callback.cancel();
        }
    }

    @Inject(method = "applyFormLoadout", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noPartialFormLoadout(String[] ids, CallbackInfoReturnable<Boolean> callback) {
        // When anything is retained, the whole loadout is refused up front and false is returned
        // before any slot is looked at.
        if (noea$preservation.hasOpaque()) {
            callback.setReturnValue(false);
            return;
        }
        // Only the first three IDs are checked. With five IDs, slots 0 to 2 are examined; with
        // two, only 0 and 1.
        for (int slot = 0; slot < Math.min(3, ids.length); slot++) {
            String id = ids[slot];
            TechniqueData loadoutTechnique = PredefinedTechniques.copyOf(id);
            // An entry is refused only when a predefined copy exists, its ID is not yet in
            // getUnlockedTechniques, and that copy would replace a retained record. One such entry
            // returns false for the whole call; IDs with no predefined copy are skipped.
            if (loadoutTechnique != null
                    && !((Techniques) (Object) this).getUnlockedTechniques().containsKey(id)
                    && noea$preservation.blocksReplacement(loadoutTechnique)) {
                callback.setReturnValue(false);
                return;
            }
        }
    }

    @Inject(method = "restoreFormLoadout", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noPartialFormRestore(CallbackInfoReturnable<Boolean> callback) {
        // Restoring is refused outright whenever anything is retained, the same first check the
        // apply guard makes.
        if (noea$preservation.hasOpaque()) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "installRevive", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noOpaqueReviveReplacement(int slot, CallbackInfoReturnable<Boolean> callback) {
        // Besides the target slot, the revive is checked under the fixed ID "worldboss_revive"
        // with type "REVIVE".
        if (noea$preservation.blocksSlot(slot) || noea$preservation.blocksReplacement("worldboss_revive", "REVIVE")) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "uninstallRevive", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$noOpaqueReviveRemoval(CallbackInfoReturnable<Boolean> callback) {
        // Removal checks the same fixed ID, so a retained revive record cannot be uninstalled.
        if (noea$preservation.blocksId("worldboss_revive")) {
            callback.setReturnValue(false);
        }
    }

}
