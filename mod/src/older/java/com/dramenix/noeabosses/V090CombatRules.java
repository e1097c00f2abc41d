/*
 * Server-side target rules for combat, absorption and bean giving. legalHostile rejects dead or
 * excluded targets, lets a player's active sparring opponent through before tag, team and party
 * checks, then defers to TargetHelper's relation. protectedAbsorptionTarget marks certain entity
 * classes and tagged entities as off-limits. legalBeanRecipient allows self, party members or
 * players that pass owner.m_7099_.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.quest.PartyManager;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

public final class V090CombatRules {
    public static final TagKey<EntityType<?>> ABSORPTION_PROTECTED = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("noeabosses", "absorption_protected"));

    public static boolean legalHostile(ServerPlayer attacker, LivingEntity target) {
        if (attacker == null || target == null || attacker == target || !target.m_6084_() || target.m_20147_() || target.m_5833_()) {
            return false;
        }
        LivingEntity scheduled = SparringMatchService.activeOpponent(attacker);
        // The scheduled sparring opponent is accepted here, before the sparring tag check below
        // could reject it.
        if (scheduled == target) {
            return true;
        }
        // Other sparring or spectated fighters can be hit only by the player they are scheduled
        // against.
        if (target.m_19880_().contains("noeabosses.sparring_enemy") || target.m_19880_().contains("noeabosses.spectate_fighter")) {
            return false;
        }
        if (attacker.m_7307_(target)) {
            return false;
        }
        if (target instanceof ServerPlayer other) {
            if (!attacker.m_7099_(other)) {
                return false;
            }
            // Same-party players may fight only when both have party PvP enabled.
            if (PartyManager.areInSameParty(attacker, other)
                    && (!PartyManager.isPartyPvpEnabled(attacker) || !PartyManager.isPartyPvpEnabled(other))) {
                return false;
            }
        }
        return TargetHelper.getRelation(attacker, target) != TargetHelper.Relation.FRIENDLY;
    }

    public static boolean protectedAbsorptionTarget(LivingEntity target) {
        // Protection comes from class membership, the noeabosses:absorption_protected entity-type
        // tag, or any of four entity tags.
        return target instanceof MastersEntity
                || target instanceof NoeaBossEntity
                || target instanceof RaidBrolyEntity
                || target instanceof EnderDragon || target instanceof WitherBoss
                || target.m_6095_().m_204039_(ABSORPTION_PROTECTED)
                || target.m_19880_().contains("noeabosses.tournament_announcer")
                || target.m_19880_().contains("noeabosses.sparring_enemy")
                || target.m_19880_().contains("noeabosses.spectate_fighter")
                || target.m_19880_().contains("noeabosses.story_protected");
    }

    public static boolean legalBeanRecipient(ServerPlayer owner, ServerPlayer recipient) {
        if (recipient == null || !recipient.m_6084_() || recipient.m_5833_() || recipient.m_20147_()) {
            return false;
        }
        if (owner == null) {
            return false;
        }
        if (owner == recipient) {
            return true;
        }
        // Party members receive beans without the m_7099_ check that other players must pass.
        if (PartyManager.areInSameParty(owner, recipient)) {
            return true;
        }
        return owner.m_7099_(recipient);
    }

    private V090CombatRules() {
    }
}
