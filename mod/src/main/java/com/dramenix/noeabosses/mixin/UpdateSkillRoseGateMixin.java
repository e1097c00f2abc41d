/*
 * Gates the update-skill request before the original handler applies it, and the first matching
 * check wins. The order is: post-Buu locks, the Rosé refusal, a pass for toggles, then Ultra Ego,
 * candy beam, Super Majin and beast forms, and finally upgrade-only checks for wish- and
 * lesson-based skills. Every blocking branch messages the player, sends a StatsSyncS2C with the
 * server's stats, and cancels the original.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.BioAndroidDataEvents;
import com.dramenix.noeabosses.CandyBeamPolicy;
import com.dramenix.noeabosses.DivineSaiyanPolicy;
import com.dramenix.noeabosses.MajinMimicEvents;
import com.dramenix.noeabosses.PostBuuProgression;
import com.dramenix.noeabosses.TrainingPointTransactions;
import com.dramenix.noeabosses.UltraEgoUnlockPolicy;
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

@Mixin(value = UpdateSkillC2S.class, remap = false)
public abstract class UpdateSkillRoseGateMixin {
    /**
     * TP price of Super Majin, which this mixin charges itself instead of going through the normal
     * purchase.
     */
    private static final int SUPER_MAJIN_COST = 240_000;

    @Shadow @Final
    private String skillName;

    @Shadow @Final
    private UpdateSkillC2S.SkillAction action;

    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void noeabosses$gateRosePurchase(ServerPlayer player, StatsData stats,
                                             CallbackInfo callback) {
        // Toggling is never blocked by the post-Buu lock.
        if (action != UpdateSkillC2S.SkillAction.TOGGLE
                && PostBuuProgression.locked(stats, skillName)) {
            PostBuuProgression.explain(player);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            callback.cancel();
        } else if ("divinerose".equalsIgnoreCase(skillName)
                || ("godforms".equalsIgnoreCase(skillName)
                && DivineSaiyanPolicy.special(player))) {
            // divinerose is refused for every action, toggles included. godforms is refused only
            // for players that DivineSaiyanPolicy marks as special.
            player.m_213846_(Component.m_237113_(
                    "This Glind mind unlocks Ros\u00e9 through normal Super Saiyan training. "
                            + "God and Blue are unavailable."));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            callback.cancel();
        } else if (action == UpdateSkillC2S.SkillAction.TOGGLE) {
            // Toggles are never gated beyond this point.
        } else if ("ultraego".equalsIgnoreCase(skillName)
                && stats.getSkills().getSkillLevel("ultraego") < 1
                && !UltraEgoUnlockPolicy.canPurchase(player)) {
            // This is reached only by non-toggle actions and only while Ultra Ego is still below
            // level 1.
            player.m_213846_(Component.m_237113_(
                    "Beerus teaches Ultra Ego only after every Destroyer quest "
                            + "and the Zeno audience are complete."));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            callback.cancel();
        } else if ("candy_beam".equalsIgnoreCase(skillName)
                && stats.getSkills().getSkillLevel("candy_beam") < 1
                && !CandyBeamPolicy.canLearn(stats.getCharacter())) {
            player.m_213846_(Component.m_237115_(
                    "message.noeabosses.candy_beam.majin_required"));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            callback.cancel();
        } else if ("mimicforms".equalsIgnoreCase(skillName)
                && stats.getSkills().getSkillLevel("mimicforms") == 0
                && MajinMimicEvents.hasLearned(player)) {
            // Super Majin is bought here, for any non-toggle action, once the lesson is learned
            // and the skill is at 0. TP is spent, the skill is registered and then set to level 1.
            // If trySpend fails, only the message is sent, and the original is cancelled either
            // way.
            if (!TrainingPointTransactions.trySpend(stats.getResources(), SUPER_MAJIN_COST)) {
                player.m_213846_(Component.m_237113_(
                        "Super Majin requires " + SUPER_MAJIN_COST + " TP."));
            } else {
                stats.getSkills().registerDefaultSkill("mimicforms", 2);
                stats.getSkills().setSkillLevel("mimicforms", 1);
                player.m_213846_(Component.m_237113_(
                        "Super Majin unlocked. Power up and select it from Extra Forms."));
            }
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            callback.cancel();
        } else if ("beastforms".equalsIgnoreCase(skillName)
                && stats.getSkills().getSkillLevel("beastforms") == 0
                && stats.getSkills().getSkillLevel("ultimate") < 1) {
            // Beast forms cannot be started until ultimate reaches level 1.
            player.m_213846_(Component.m_237115_(
                    "message.noeabosses.beast.ultimate_required"));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            callback.cancel();
        } else if (action != UpdateSkillC2S.SkillAction.UPGRADE) {
            // Only upgrades are gated below.
        } else {
            // Only UPGRADE actions not claimed above get here. Each check sets failure, and a null
            // failure lets the original upgrade run.
            Component failure = null;
            // Upgrading godforms past level 3 needs the string noeabosses.rose_wish_unlocked in
            // the m_19880_ collection.
            if ("godforms".equalsIgnoreCase(skillName)
                    && stats.getSkills().getSkillLevel("godforms") == 3
                    && !player.m_19880_().contains("noeabosses.rose_wish_unlocked")) {
                failure = Component.m_237115_("message.noeabosses.rose.wish_required");
            } else if ("friezabiodata".equalsIgnoreCase(skillName)
                    && stats.getSkills().getSkillLevel("friezabiodata") == 0
                    && !BioAndroidDataEvents.hasFriezaData(player)) {
                failure = Component.m_237115_(
                        "message.noeabosses.bio_data.frieza_wish_required");
            } else if ("piccolobiodata".equalsIgnoreCase(skillName)
                    && stats.getSkills().getSkillLevel("piccolobiodata") == 0
                    && !BioAndroidDataEvents.hasPiccoloData(player)) {
                failure = Component.m_237115_(
                        "message.noeabosses.bio_data.piccolo_wish_required");
            } else if ("mimicforms".equalsIgnoreCase(skillName)
                    && stats.getSkills().getSkillLevel("mimicforms") == 0
                    && !MajinMimicEvents.hasLearned(player)) {
                // Super Majin at level 0 with the lesson learned was already handled above, so
                // this case covers only a player without the lesson. At level 1, the next check
                // requires the advanced lesson.
                failure = Component.m_237115_(
                        "message.noeabosses.majin_mimic.lesson_required");
            } else if ("mimicforms".equalsIgnoreCase(skillName)
                    && stats.getSkills().getSkillLevel("mimicforms") == 1
                    && !MajinMimicEvents.hasAdvancedLesson(player)) {
                failure = Component.m_237115_(
                        "message.noeabosses.majin_mimic.ssj3_lesson_required");
            }
            // No failure means none of the wish or lesson checks applied, and the original upgrade
            // proceeds.
            if (failure != null) {
                player.m_213846_(failure);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                callback.cancel();
            }
        }
    }
}
