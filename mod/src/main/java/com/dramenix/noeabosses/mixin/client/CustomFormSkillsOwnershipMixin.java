/*
 * Shapes the forms tree of SkillsMenuScreen for the local player. buildFormsTree takes the native
 * ordered forms, removes entries DivineSaiyanPolicy forbids, and trims created forms to the owned
 * tier. renderFormsTree resolves icons through SharedFormIcons and decides unlock state, applying
 * the owned tier to the createdforms skill and PostBuuProgression locks to the other skills. Both
 * paths get the tier from V090ClientState through noeabosses$localOwnedTier, so the listed and
 * unlocked created forms agree.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.DivineSaiyanPolicy;
import com.dramenix.noeabosses.PostBuuProgression;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.SharedFormIcons;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SkillsMenuScreen.class, remap = false)
public abstract class CustomFormSkillsOwnershipMixin {
    /**
     * Every icon location built in renderFormsTree comes from SharedFormIcons.resolve, which is
     * also given the client's m_91098_() value.
     */
    @Redirect(
            method = "renderFormsTree",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/resources/ResourceLocation;fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;"
            ),
            require = 1,
            remap = false
    )
    private ResourceLocation noea$fallbackIcon(String namespace, String path) {
        return SharedFormIcons.resolve(
                Minecraft.m_91087_().m_91098_(),
                namespace,
                path
        );
    }

    @Redirect(
            method = "renderFormsTree",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/skills/Skill;isUnlockedAt(I)Z"
            ),
            remap = false
    )
    private boolean noeabosses$honorForgeOwnership(Skill skill, int requestedLevel) {
        // The createdforms skill ignores its stored level: requested level N counts as unlocked
        // only when N is below the owned tier. For example, tier 1 unlocks level 0 but not level
        // 1.
        if (skill != null && "createdforms".equalsIgnoreCase(skill.getName())) {
            return noeabosses$isOwnedAt(noeabosses$localOwnedTier(), requestedLevel);
        }
        // Other skills are first checked against PostBuuProgression. With no local player that
        // check is skipped, and stats is null when the capability is absent.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && skill != null) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (PostBuuProgression.locked(stats, skill.getName())) return false;
        }
        // A null skill always reads as locked.
        return skill != null && skill.isUnlockedAt(requestedLevel);
    }

    @Redirect(
            method = "buildFormsTree",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/util/TransformationsHelper;getOrderedFormsForRace(Ljava/lang/String;Ljava/util/List;)Ljava/util/List;"
            ),
            remap = false
    )
    private List<TransformationsHelper.OrderedFormEntry> noeabosses$filterForgeForms(
            String race,
            List<String> preferredOrder
    ) {
        // Policy filtering needs a local player, but the owned-tier filter always runs. With no
        // player the tier is 0, which hides both created forms.
        List<TransformationsHelper.OrderedFormEntry> nativeEntries =
                TransformationsHelper.getOrderedFormsForRace(race, preferredOrder);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            nativeEntries = nativeEntries.stream()
                    .filter(entry -> !DivineSaiyanPolicy.forbidden(
                            stats, entry.getGroupName(), entry.getFormData().getName()))
                    .toList();
        }
        return noeabosses$filterForOwnedTier(nativeEntries, noeabosses$localOwnedTier());
    }

    @Unique
    private static int noeabosses$localOwnedTier() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null
                || !V090ClientState.hasOwnerState(minecraft.f_91074_.m_20148_())) {
            return 0;
        }
        V090Data forge = V090ClientState.get(minecraft.f_91074_.m_20148_());
        return Math.max(forge.customFormTier,
                forge.customForm2Created ? 2 : forge.customFormCreated ? 1 : 0);
    }

    @Unique
    private static boolean noeabosses$isOwnedAt(int ownedTier, int requestedLevel) {
        // Levels are zero-based, so tier T owns levels 0 to T−1, and a negative level is never
        // owned.
        return requestedLevel >= 0 && requestedLevel < ownedTier;
    }

    @Unique
    private static List<TransformationsHelper.OrderedFormEntry> noeabosses$filterForOwnedTier(
            List<TransformationsHelper.OrderedFormEntry> entries,
            int ownedTier
    ) {
        // Builds a new list in the input order. Entries outside createdforms always pass, as do
        // createdforms entries not named createdform or createdform2; a null form or name is read
        // as an empty name.
        ArrayList<TransformationsHelper.OrderedFormEntry> result = new ArrayList<>();
        for (TransformationsHelper.OrderedFormEntry entry : entries) {
            if (!"createdforms".equalsIgnoreCase(entry.getGroupName())) {
                result.add(entry);
                continue;
            }
            FormConfig.FormData form = entry.getFormData();
            String formName = form != null && form.getName() != null ? form.getName() : "";
            if (!"createdform".equalsIgnoreCase(formName)
                    && !"createdform2".equalsIgnoreCase(formName)) {
                result.add(entry);
                continue;
            }
            // createdform is level 0 and createdform2 is level 1, so tier 1 shows only the first
            // and tier 2 shows both.
            int requestedLevel = "createdform2".equalsIgnoreCase(formName) ? 1 : 0;
            if (noeabosses$isOwnedAt(ownedTier, requestedLevel)) {
                result.add(entry);
            }
        }
        return result;
    }
}
