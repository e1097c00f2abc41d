/*
 * Queues aura and spark effects for a fusion mob through PlayerEffectQueue, based on the owning
 * player's stats. enqueue reads the player's StatsData and, from aura status, android upgrade
 * state and the active form, decides which effects apply, then queues them against the player's
 * baked model and a fresh PoseStack.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Queues DragonMineZ's native aura and spark effects for a player's fusion mob. */
final class FusionMobNativeAuraBridge {
    /**
     * One shared instance resolves each player's baked geometry for every call.
     */
    private static final DMZPlayerModel MODEL = new DMZPlayerModel("", "");

    /**
     * Queues nothing when entity is null, stats are absent, or either player check m_20145_ or
     * m_5833_ is true.
     */
    static void enqueue(AbstractClientPlayer player, LivingEntity entity, float partialTick, int light) {
        if (entity == null) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || player.m_20145_() || player.m_5833_()) return;
        boolean auraActive = stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura();
        boolean androidUpgrading = stats.getStatus().isAndroidUpgraded()
                && stats.getStatus().isActionCharging()
                && stats.getStatus().getSelectedAction() == ActionMode.FORM;
        boolean hasLightnings = false;
        // The active stack form takes precedence over the active form; a null or false lightning
        // flag counts as no lightnings.
        if (stats.getCharacter().hasActiveStackForm() && stats.getCharacter().getActiveStackFormData() != null) {
            hasLightnings = Boolean.TRUE.equals(stats.getCharacter().getActiveStackFormData().getHasLightnings());
        } else if (stats.getCharacter().hasActiveForm() && stats.getCharacter().getActiveFormData() != null) {
            hasLightnings = Boolean.TRUE.equals(stats.getCharacter().getActiveFormData().getHasLightnings());
        }

        // Upgraded androids only get effects while charging a form or when the form has lightnings.
        if (stats.getStatus().isAndroidUpgraded() && !androidUpgrading && !hasLightnings) return;
        if (!auraActive && !hasLightnings) return;
        BakedGeoModel baked = MODEL.getBakedModel(MODEL.getModelResource(player));
        if (baked == null) return;

        // A new, unmodified PoseStack serves as the anchor for both effects.
        PoseStack anchor = new PoseStack();
        // Example: an upgraded android charging FORM with the aura on gets a spark but no aura,
        // while any player with lightnings and no aura gets only the spark.
        if (auraActive && !androidUpgrading) {
            PlayerEffectQueue.addAura(player, baked, anchor, partialTick, light);
        }
        if (auraActive || hasLightnings) {
            PlayerEffectQueue.addSpark(player, baked, anchor, partialTick, light);
        }
    }

    private FusionMobNativeAuraBridge() {
    }
}
