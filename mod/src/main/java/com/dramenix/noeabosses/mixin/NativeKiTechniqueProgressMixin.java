/*
 * Keeps upgrades on predefined ki techniques across loads. After KiAttackData.load it copies any
 * archived source tag, then, for an instance that is not the registry prototype itself, reapplies
 * experience and six upgrade levels from the loaded tag. When no archive existed but a level is
 * above zero, the loaded tag itself becomes the archive, and save writes the archive into every
 * saved tag so the next load finds it.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reapplies saved experience and upgrade levels to predefined techniques
 * after load, and carries the upgraded source tag through later saves.
 */
@Mixin(value = KiAttackData.class, remap = false)
public abstract class NativeKiTechniqueProgressMixin {
    /**
     * Per instance; null means there is nothing to carry into the next save.
     */
    @Unique private CompoundTag noea$priorUpgrades;
    @Unique private static final String NOEA_ARCHIVE = "NoeaPredefinedUpgradeSource";

    @Inject(method = "load", at = @At("RETURN"), require = 1)
    private void noea$retainEarnedProgress(CompoundTag track, CallbackInfo callback) {
        // Set before the prototype check, so even registry prototypes and unregistered ids keep an
        // archive they loaded.
        noea$priorUpgrades = track.m_128425_(NOEA_ARCHIVE, 10)
            ? track.m_128469_(NOEA_ARCHIVE).m_6426_() : null;
        KiAttackData live = (KiAttackData) (Object) this;
        KiAttackData prototype = PredefinedTechniques.REGISTRY.get(live.getId());
        // Nothing is reapplied when the id has no registry entry or when this object is the
        // registry entry itself.
        if (prototype == null || prototype == live) return;

        // Experience is only applied when the tag holds an int for it.
        if (track.m_128425_("Experience", 3)) live.setExperience(track.m_128451_("Experience"));
        live.setDamageLevel(track.m_128451_("DamageLevel"));
        live.setCastTimeLevel(track.m_128451_("CastTimeLevel"));
        live.setCooldownLevel(track.m_128451_("CooldownLevel"));
        live.setSpeedLevel(track.m_128451_("SpeedLevel"));
        live.setSizeLevel(track.m_128451_("SizeLevel"));
        live.setArmorPenLevel(track.m_128451_("ArmorPenLevel"));
        // Example: a tag with DamageLevel 2 and no archive key makes this tag the archive; the
        // next save writes it under NOEA_ARCHIVE, so later loads take it from there instead. A tag
        // whose six levels are all 0 creates no archive.
        if (noea$priorUpgrades == null && (live.getDamageLevel() > 0 || live.getCastTimeLevel() > 0
            || live.getCooldownLevel() > 0 || live.getSpeedLevel() > 0 || live.getSizeLevel() > 0
            || live.getArmorPenLevel() > 0)) noea$priorUpgrades = track.m_6426_();
    }

    @Inject(method = "save", at = @At("RETURN"), require = 1)
    private void noea$savePriorUpgrades(CallbackInfoReturnable<CompoundTag> callback) {
        if (noea$priorUpgrades != null) {
            callback.getReturnValue().m_128365_(NOEA_ARCHIVE, noea$priorUpgrades.m_6426_());
        }
    }
}
