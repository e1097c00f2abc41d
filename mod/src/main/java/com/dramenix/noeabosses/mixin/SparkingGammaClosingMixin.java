/*
 * Cancels SuperScenes.onDown and onEnded for the Gamma brothers quest while the other Gamma of the
 * same owner is still alive nearby. Each Gamma is recognised by its quest key tag, an objective
 * index of 0 or 1 and its entity type; the sibling carries the opposite index. For onDown, a
 * sibling already marked down no longer holds things back, while onEnded waits for any living
 * sibling.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingCompatibility;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds the Gamma brothers' down and end handling until the matching sibling Gamma is finished too. */
@Pseudo
@Mixin(targets = "com.yami.dmzsparking.story.SuperScenes", remap = false)
public abstract class SparkingGammaClosingMixin {
    private static final String GAMMA_BROTHERS = "dmzsparking_s7_superhero:3";
    /**
     * Persistent-data key checked only for presence; a sibling carrying it counts as already down
     * when downed siblings are excluded.
     */
    private static final String SPARKING_DOWN = "dmzsparking.classicDown";

    @Inject(method = "onDown(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void noea$waitForBothGammasToGoDown(ServerLevel level, LivingEntity enemy,
                                                       ServerPlayer owner, String quest, CallbackInfo callback) {
        // includeDowned is false, so a living sibling already tagged down does not hold this down
        // back.
        if (noea$gammaSiblingRemains(level, enemy, quest, false)) callback.cancel();
    }

    @Inject(method = "onEnded(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void noea$waitForBothGammaHandoffs(ServerLevel level, LivingEntity enemy,
                                                      ServerPlayer owner, String quest, CallbackInfo callback) {
        if (noea$gammaSiblingRemains(level, enemy, quest, true)) callback.cancel();
    }

    private static boolean noea$gammaSiblingRemains(ServerLevel level, LivingEntity enemy,
                                                    String quest, boolean includeDowned) {
        // Any other quest or an unsupported version returns false, and the target method runs
        // normally.
        if (!GAMMA_BROTHERS.equals(quest) || !SparkingCompatibility.supportedVersion()) return false;
        CompoundTag tags = enemy.getPersistentData();
        String owner = tags.m_128461_("dmz_quest_owner");
        // Tag type 3 is an int tag
        if (owner.isEmpty() || !tags.m_128425_("dmz_quest_objective_index", 3)) {
            return false;
        }
        int objective = tags.m_128451_("dmz_quest_objective_index");
        // The enemy itself must pass the same tag and type check as its sibling.
        if (!noea$isTaggedGamma(enemy, objective)) return false;
        String team = tags.m_128461_("dmz_quest_team");
        // Candidates come from level.m_6443_ over the enemy's box after m_82400_(96.0). The method
        // returns true when at least one candidate qualifies.
        return !level.m_6443_(LivingEntity.class, enemy.m_20191_().m_82400_(96.0), sibling -> {
            if (sibling == enemy || !sibling.m_6084_()
                    || (!includeDowned && sibling.getPersistentData().m_128441_(SPARKING_DOWN))
                    || !noea$isTaggedGamma(sibling, 1 - objective)) return false;
            CompoundTag otherTags = sibling.getPersistentData();
            String otherTeam = otherTags.m_128461_("dmz_quest_team");
            // Owners must match exactly. Teams only have to match when both are set, so an empty
            // team on either side is accepted.
            return owner.equals(otherTags.m_128461_("dmz_quest_owner"))
                    && (team.isEmpty() || otherTeam.isEmpty() || team.equals(otherTeam));
        }).isEmpty();
    }

    private static boolean noea$isTaggedGamma(LivingEntity entity, int objective) {
        // Any index other than 0 or 1 fails at once.
        if (objective != 0 && objective != 1) return false;
        CompoundTag tags = entity.getPersistentData();
        if (!GAMMA_BROTHERS.equals(tags.m_128461_("dmz_quest_key"))
                || !tags.m_128425_("dmz_quest_objective_index", 3)
                || tags.m_128451_("dmz_quest_objective_index") != objective) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // An unregistered type gives a null id and fails. Otherwise m_135827_ must be dmzsparking,
        // and m_135815_ must be saga_super_gamma1 for index 0 or saga_super_gamma2 for index 1.
        return id != null && "dmzsparking".equals(id.m_135827_())
                && (objective == 0 ? "saga_super_gamma1" : "saga_super_gamma2").equals(id.m_135815_());
    }
}
