/*
 * Replaces a character's active form with a custom-form projection while a custom tier is active,
 * and overrides its body type and head bone when the design's choices are among the options found
 * for its race and gender. The design comes from client state when the owner's level is client
 * side, and otherwise from the owner's persistent data, whose parsed form is cached per tag
 * object. A player must be bound with noea$bindForgeOwner first, or no design exists and every
 * hook leaves the original values alone. The projection and options are rebuilt only when one of
 * their remembered inputs changes.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.CustomFormCharacterAccess;
import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormOptions;
import com.dramenix.noeabosses.CustomFormProjection;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig.FormData;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.character.Character;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Character.class, remap = false)
public abstract class CustomFormCharacterMixin implements CustomFormCharacterAccess {
    /**
     * Null until the owning StatsData binds a player, so a character read before that has no
     * design.
     */
    @Unique private Player noea$owner;
    /**
     * The tag last parsed; compared by identity, so data is reparsed only when the persistent data
     * hands back a different tag object.
     */
    @Unique private CompoundTag noea$storedTag;
    @Unique private V090Data noea$storedData;
    @Unique private CustomFormDesign noea$lastDesign;
    /**
     * The inputs of the last projection, kept as a cache key so the projection is rebuilt only
     * when one of them differs.
     */
    @Unique private FormData noea$lastBase, noea$lastTemplate, noea$projection;
    @Unique private RaceCharacterConfig noea$lastRace;
    @Unique private String noea$lastGender = "";
    /**
     * Set only inside the getActiveFormData hook, so it stays null until that hook has run with a
     * design.
     */
    @Unique private CustomFormOptions noea$options;

    @Override public void noea$bindForgeOwner(Player player) { noea$owner = player; }
    @Override public CustomFormDesign noea$forgeDesign() {
        Character character = (Character) (Object) this;
        int tier = CustomFormService.activeTier(character);
        // Tier 0 means no custom form is active, so a design is never built then.
        if (tier == 0 || noea$owner == null) return null;
        if (noea$owner.m_9236_().m_5776_()) return V090ClientState.formDesign(noea$owner.m_20148_(), tier);
        CompoundTag tag = noea$owner.getPersistentData().m_128469_("DragonBlockNoeaV090");
        if (tag != noea$storedTag) { noea$storedTag = tag; noea$storedData = V090Data.fromTag(tag); }
        // The stored data must reach the active tier: stored tier 2 with active tier 3 gives null,
        // while stored 3 with active 2 builds the tier 2 design.
        return noea$storedData != null && noea$storedData.customFormTier >= tier ? CustomFormDesign.from(noea$storedData, tier) : null;
    }

    @Inject(method = "getActiveFormData", at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$projectAppearance(CallbackInfoReturnable<FormData> callback) {
        FormData base = callback.getReturnValue(); CustomFormDesign design = noea$forgeDesign(); if (base == null || design == null) return;
        Character character = (Character) (Object) this; String race = character.getRaceName(); RaceCharacterConfig raceConfig = ConfigManager.getRaceCharacter(race);
        // The template id is expected as race/group/name; the limit of 3 keeps any further slashes
        // inside the name part.
        String[] id = design.appearance().template().split("/", 3);
        // No template is looked up for a malformed id, for one of another race, or for the
        // createdforms group; the template only takes part in the cache check below.
        FormData template = id.length != 3 || !id[0].equals(race) || "createdforms".equalsIgnoreCase(id[1]) ? null : ConfigManager.getForm(race, id[1], id[2]);
        // Base, template and race config are compared by identity; design and gender by equals.
        if (!design.equals(noea$lastDesign) || base != noea$lastBase || template != noea$lastTemplate || raceConfig != noea$lastRace || !character.getGender().equals(noea$lastGender)) {
            noea$options = CustomFormOptions.discover(race, character.getGender()); noea$projection = CustomFormProjection.project(base, design, noea$options);
            noea$lastDesign = design; noea$lastBase = base; noea$lastTemplate = template; noea$lastRace = raceConfig; noea$lastGender = character.getGender();
        }
        // Runs on every call with a base and a design, so the cached projection is returned even
        // when nothing was rebuilt.
        callback.setReturnValue(noea$projection);
    }

    @Override public int noea$forgeBodyType(int fallback) {
        // A negative body type means the design picks none, so the caller's fallback is kept.
        CustomFormDesign design = noea$forgeDesign(); if (design == null || design.appearance().bodyType() < 0) return fallback;
        ((Character) (Object) this).getActiveFormData();
        // The getActiveFormData call just before runs the projection hook, which refreshes
        // noea$options for the current race and gender before they are read here.
        return noea$options != null && noea$options.bodies.contains(design.appearance().bodyType()) ? design.appearance().bodyType() : fallback;
    }

    @Inject(method = "getRenderableHeadBone", at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$headTemplate(CallbackInfoReturnable<String> callback) {
        CustomFormDesign design = noea$forgeDesign(); Character character = (Character) (Object) this;
        // With extra head bones disabled, the original head bone is kept even if the design names
        // one.
        if (design == null || !character.areExtraHeadBonesEnabled()) return;
        if (noea$options != null && noea$options.heads.contains(design.appearance().head())) callback.setReturnValue(design.appearance().head());
    }
}
