/*
 * Keeps a FusedData technique root that is not a compound tag. fromTag stores a copy of that root
 * on the result and loads a placeholder into the techniques, so the unsupported root is never
 * interpreted. save then writes the stored root back under Techniques, replacing whatever the
 * native save produced there.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.FusedTechniqueRootAdmission;
import com.dragonminez.common.stats.FusedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Retains a non-compound FusedData technique root so it is saved back unchanged. */
@Mixin(value = FusedData.class, remap = false)
public abstract class NativeFusedTechniqueRootShapeMixin implements FusedTechniqueRootAdmission
{
    @Unique private Tag noea$opaqueFusedRoot;

    /**
     * Returns a copy, so callers cannot change the stored tag.
     */
    @Override public Tag noea$opaqueTechniqueRoot()
    { return noea$opaqueFusedRoot == null ? null : noea$opaqueFusedRoot.m_6426_(); }

    @Override public void noea$retainFusedTechniqueRoot(Tag raw)
    { noea$opaqueFusedRoot = raw == null ? null : raw.m_6426_(); }

    @Inject(method = "fromTag(Lnet/minecraft/nbt/CompoundTag;Lcom/dragonminez/common/stats/FusedData;)"
            + "Lcom/dragonminez/common/stats/FusedData;", at = @At("RETURN"), require = 1)
    private static void noea$retainSuppliedRoot(CompoundTag source, FusedData previous,
            CallbackInfoReturnable<FusedData> callback)
    {
        FusedData result = callback.getReturnValue();
        if(result == null) return;
        // Type id 10 is the NBT compound type. A missing or compound Techniques entry passes null,
        // which clears any root stored earlier.
        Tag opaque = source.m_128441_("Techniques") && !source.m_128425_("Techniques", 10)
                ? source.m_128423_("Techniques") : null;
        ((FusedTechniqueRootAdmission)result).noea$retainFusedTechniqueRoot(opaque);
        if(opaque != null)
        {
            CompoundTag blocked = new CompoundTag();
            // The native loader gets a compound whose UnlockedTechniques is a marker string, not
            // the opaque data.
            blocked.m_128359_("UnlockedTechniques", "Unsupported root retained by FusedData admission");
            result.getTechniques().load(blocked);
        }
    }

    @Inject(method = "save", at = @At("RETURN"), require = 1)
    private void noea$saveExactFusedRoot(CallbackInfoReturnable<CompoundTag> callback)
    {
        // Runs after the native save, so the stored root overwrites the Techniques entry the
        // native save wrote.
        if(noea$opaqueFusedRoot != null) callback.getReturnValue().m_128365_("Techniques", noea$opaqueFusedRoot.m_6426_());
    }
}
