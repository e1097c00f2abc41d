/*
 * Decides combat legality for player actions: whether a player may treat a living entity as a
 * hostile target, whether an entity is shielded from absorption, and whether one player may give a
 * bean to another. Each check is a chain of early returns, so order decides precedence; for
 * example, a scheduled sparring opponent is accepted before any tag, team, PvP or party rule is
 * looked at. All methods are static and keep no state.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dramenix.noeabosses.entity.TrainingDummyEntity;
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
    /**
     * Entity-type tag under the noeabosses namespace; its members come from data, so types can be
     * added to the absorption protection in protectedAbsorptionTarget without touching this code.
     */
    public static final TagKey<EntityType<?>> ABSORPTION_PROTECTED = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("noeabosses", "absorption_protected"));

    public static boolean legalHostile(ServerPlayer attacker, LivingEntity target) {
        // Null, self-targeting and the three target-state calls are rejected first, and nothing
        // later can override them, not even a scheduled sparring match.
        if (attacker == null || target == null || attacker == target || !target.m_6084_() || target.m_20147_() || target.m_5833_()) return false;
        LivingEntity scheduled = SparringMatchService.activeOpponent(attacker);
        // Identity comparison with the attacker's current sparring opponent; a match is legal even
        // if the target carries the sparring tag or would fail the team, PvP or party rules below.
        if (scheduled == target) return true;
        // Entities marked as sparring enemies or spectate fighters are off-limits to everyone
        // except the attacker whose scheduled opponent they are.
        if (target.m_19880_().contains("noeabosses.sparring_enemy") || target.m_19880_().contains("noeabosses.spectate_fighter")) return false;
        if (attacker.m_7307_(target)) return false;
        if (target instanceof ServerPlayer other) {
            // For player targets, m_7099_ must return true or the attack is refused before the
            // party rule is reached.
            if (!attacker.m_7099_(other)) return false;
            // Party members may fight only when both have party PvP enabled; if either has it off
            // the attack is refused. Players in different parties skip this rule.
            if (PartyManager.areInSameParty(attacker, other) && (!PartyManager.isPartyPvpEnabled(attacker) || !PartyManager.isPartyPvpEnabled(other))) return false;
        }
        // Any relation other than FRIENDLY counts as hostile, so neutral relations are attackable.
        return TargetHelper.getRelation(attacker, target) != TargetHelper.Relation.FRIENDLY;
    }

    /**
     * True when any single condition holds: a fixed list of boss and NPC types, membership in the
     * data tag above, or one of four string markers on the entity. There is no null check, so a
     * null target throws.
     */
    public static boolean protectedAbsorptionTarget(LivingEntity target) {
        return target instanceof TrainingDummyEntity
                || target instanceof MastersEntity
                || target instanceof NoeaBossEntity
                || target instanceof RaidBrolyEntity
                || target instanceof EnderDragon
                || target instanceof WitherBoss
                || target.m_6095_().m_204039_(ABSORPTION_PROTECTED)
                || target.m_19880_().contains("noeabosses.tournament_announcer")
                || target.m_19880_().contains("noeabosses.sparring_enemy")
                || target.m_19880_().contains("noeabosses.spectate_fighter")
                || target.m_19880_().contains("noeabosses.story_protected");
    }

    /**
     * Recipient state is checked before the owner, so even giving to oneself fails when the
     * recipient fails these checks. After that, self and same-party recipients are always allowed,
     * and anyone else only when m_7099_ returns true.
     */
    public static boolean legalBeanRecipient(ServerPlayer owner, ServerPlayer recipient) {
        if (recipient == null || !recipient.m_6084_() || recipient.m_5833_() || recipient.m_20147_()) return false;
        if (owner == null) return false;
        if (owner == recipient) return true;
        if (PartyManager.areInSameParty(owner, recipient)) return true;
        return owner.m_7099_(recipient);
    }

    private V090CombatRules() {}
}
