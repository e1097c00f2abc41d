/*
 * Lets StatsData load and save a Techniques entry that is not a compound tag without losing it. On
 * load, such an entry is kept in noea$opaqueRoot, and native code reads a tag whose Techniques is
 * a placeholder compound. On every save the kept tag is written back over what native produced.
 * copyFrom carries the kept tag across, and TechniqueRootAdmission exposes it to other code.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.TechniqueRootAdmission;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StatsData.class, remap = false)
public abstract class NativeTechniqueRootShapeMixin implements TechniqueRootAdmission {
    /**
     * Null means the last admitted Techniques entry was a compound; non-null holds the tag to
     * write back on save.
     */
    @Unique
    private Tag noea$opaqueRoot;

    @Override
    public Tag noea$opaqueTechniqueRoot() {
        // Returns null when nothing is kept; copyFrom relies on this to clear the field in the
        // target.
        return noea$opaqueRoot == null ? null : noea$opaqueRoot.m_6426_();
    }

    // =========================================================================
    //  Native StatsData reads Techniques as a CompoundTag. If the tag has any
    //  other type, hand native a placeholder compound and keep the original
    //  tag for every later save.
    // =========================================================================
    @ModifyVariable(method = "load", at = @At("HEAD"), argsOnly = true,
            require = 1)
    private CompoundTag noea$admitTechniqueRoot(CompoundTag data) {
        // Data without a Techniques key passes through untouched.
        if (!data.m_128441_("Techniques")) {
            return data;
        }
        // Tag type 10 is a compound
        noea$opaqueRoot = data.m_128425_("Techniques", 10)
                ? null
                : data.m_128423_("Techniques").m_6426_();
        // A compound entry clears the field and returns data unchanged, so native reads it
        // normally.
        if (noea$opaqueRoot == null) {
            return data;
        }

        // Native reads this tag instead of data. Its Techniques is a compound holding only an
        // UnlockedTechniques string marker.
        CompoundTag readable = data.m_6426_();
        CompoundTag empty = new CompoundTag();
        empty.m_128359_("UnlockedTechniques", "Unsupported root retained by StatsData admission");
        readable.m_128365_("Techniques", empty);
        return readable;
    }

    @Inject(method = "save", at = @At("RETURN"), require = 1)
    private void noea$retainExactTechniqueRoot(CallbackInfoReturnable<CompoundTag> callback) {
        if (noea$opaqueRoot != null) {
            // This overwrites the Techniques entry native just wrote, so each save puts back the
            // kept tag whatever native decoded from the placeholder.
            callback.getReturnValue().m_128365_("Techniques", noea$opaqueRoot.m_6426_());
        }
    }

    @Inject(method = "copyFrom", at = @At("RETURN"), require = 1)
    private void noea$copyRootAdmission(StatsData source, CallbackInfo callback) {
        // A source without the interface, or with nothing kept, leaves this object with nothing
        // kept.
        noea$opaqueRoot = source instanceof TechniqueRootAdmission admission
                ? admission.noea$opaqueTechniqueRoot()
                : null;
    }
}
