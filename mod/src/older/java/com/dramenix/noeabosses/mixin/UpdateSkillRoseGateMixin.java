/*
 * Runs at the start of the server-side handler lambda for a skill update packet and may cancel it.
 * A non-toggle mimicforms request at level 0 from a player who has learned the Majin lesson is
 * handled entirely here as a training-point purchase. Other upgrade requests are checked against
 * unlock conditions from a player tag, BioAndroidDataEvents or MajinMimicEvents. Whenever this
 * hook cancels, it first sends a StatsSyncS2C so the client gets the server's current stats.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.BioAndroidDataEvents;
import com.dramenix.noeabosses.MajinMimicEvents;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gates skill purchases (Rose, bio data, Majin mimic forms) behind their unlock requirements. */
@Mixin(value = UpdateSkillC2S.class, remap = false)
public abstract class UpdateSkillRoseGateMixin {
    /**
     * Training-point price of the first mimicforms level, deducted here directly instead of
     * through the normal upgrade handler.
     */
    private static final int SUPER_MAJIN_COST = 240000;

    @Shadow
    @Final
    private String skillName;

    @Shadow
    @Final
    private UpdateSkillC2S.SkillAction action;

    /**
     * Targets the synthetic lambda that receives the player and their stats, so the injection
     * depends on that lambda keeping its generated name and parameter list.
     */
    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$gateRosePurchase(ServerPlayer player, StatsData data, CallbackInfo ci) {
        // Toggle requests are never gated here and always reach the original handler.
        if (action == UpdateSkillC2S.SkillAction.TOGGLE) {
            return;
        }

        // This branch runs for any non-toggle action, not only UPGRADE, and cancels the original
        // handler whether or not the purchase succeeds.
        if ("mimicforms".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("mimicforms") == 0
                && MajinMimicEvents.hasLearned(player)) {
            float currentTp = data.getResources().getTrainingPoints();
            // Example: with 239999.5 TP the purchase is refused and nothing changes; with 300000
            // TP the player keeps 60000 and mimicforms becomes level 1.
            if (currentTp < SUPER_MAJIN_COST) {
                player.m_213846_(Component.m_237113_("Super Majin requires 240000 TP."));
            } else {
                data.getSkills().registerDefaultSkill("mimicforms", 2);
                data.getResources().setTrainingPoints(currentTp - SUPER_MAJIN_COST);
                data.getSkills().setSkillLevel("mimicforms", 1);
                player.m_213846_(Component.m_237113_(
                        "Super Majin unlocked. Power up and select it from Extra Forms."));
            }
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
            return;
        }

        // From here on only UPGRADE requests are checked; any other action falls through to the
        // original handler.
        if (action != UpdateSkillC2S.SkillAction.UPGRADE) {
            return;
        }

        // The else-if chain picks at most one unmet requirement, tested in the order shown.
        Component requirement = null;
        // godforms is blocked only at level 3 while the set returned by m_19880_ lacks
        // rose_wish_unlocked; other levels are not checked here.
        if ("godforms".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("godforms") == 3
                && !player.m_19880_().contains("noeabosses.rose_wish_unlocked")) {
            requirement = Component.m_237115_("message.noeabosses.rose.wish_required");
        } else if ("friezabiodata".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("friezabiodata") == 0
                && !BioAndroidDataEvents.hasFriezaData(player)) {
            requirement = Component.m_237115_("message.noeabosses.bio_data.frieza_wish_required");
        } else if ("piccolobiodata".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("piccolobiodata") == 0
                && !BioAndroidDataEvents.hasPiccoloData(player)) {
            requirement = Component.m_237115_("message.noeabosses.bio_data.piccolo_wish_required");
        } else if ("mimicforms".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("mimicforms") == 0
                && !MajinMimicEvents.hasLearned(player)) {
            // Reached only when the lesson is missing, because level 0 with the lesson was already
            // handled by the purchase branch above.
            requirement = Component.m_237115_("message.noeabosses.majin_mimic.lesson_required");
        } else if ("mimicforms".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("mimicforms") == 1
                && !MajinMimicEvents.hasAdvancedLesson(player)) {
            // Raising mimicforms beyond level 1 also requires the advanced lesson.
            requirement = Component.m_237115_("message.noeabosses.majin_mimic.ssj3_lesson_required");
        }

        // With no unmet requirement the original handler proceeds normally.
        if (requirement == null) {
            return;
        }
        player.m_213846_(requirement);
        // The sync is sent before cancelling, so the client receives the server's unchanged stats.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ci.cancel();
    }
}
